package com.zalvolor.ad3yarsaadgamidimp3;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
  private ListPreference playModePreference;

  @Override
  public final void a() {
    // Throws if called before super.onCreate has run.
    if (a == null) {
      throw new RuntimeException("This should be called after super.onCreate.");
    }
    PreferenceScreen preferenceScreen = this.a.a(d_3, b());

    android.support.v7.preference.d preferenceManager = this.a;
    boolean changed = true;
    // When the new screen is the one already installed, nothing is replaced and no message is
    // posted.
    if (preferenceScreen == preferenceManager.c) {
      changed = false;
    } else {
      if (preferenceManager.c != null) {
        preferenceManager.c.l();
      }
      preferenceManager.c = preferenceScreen;
    }

    if (changed && preferenceScreen != null) {
      b = true;
      // The hasMessages check keeps repeated calls from queuing more than one message of type 1.
      if (c && !e.hasMessages(1)) {
        e.obtainMessage(1).sendToTarget();
      }
    }

    // Uses the same key that PodcastPreferences.getPlayMode reads.
    playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
  }

  @Override
  public void onPause() {
    super.onPause();
    SharedPreferences preferences = android.support.v7.preference.d.a(getActivity());
    if (preferences != null) {
      // The listener is registered only while the fragment is resumed, so a paused fragment gets
      // no change callbacks.
      preferences.unregisterOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    playModePreference.a((CharSequence) playModePreference.f().toString());

    SharedPreferences preferences = android.support.v7.preference.d.a(getActivity());
    if (preferences != null) {
      preferences.registerOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
    Preference preference = a(key);
    // Only list preferences are refreshed; changes to other keys are ignored.
    if (preference instanceof ListPreference) {
      ListPreference listPreference = (ListPreference) preference;
      listPreference.a(listPreference.f());
    }
  }
}
