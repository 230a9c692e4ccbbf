/*
 * Shows the settings from the podcast_preferences XML and keeps each list preference's summary
 * equal to its chosen entry. The play-mode summary is set on every resume, and while the fragment
 * is resumed it listens to the default shared preferences to refresh any list whose value changes.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
  private ListPreference playModePreference;

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    addPreferencesFromResource(R.xml.podcast_preferences);

    playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
  }

  @Override
  public void onPause() {
    super.onPause();
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (preferences != null) {
      preferences.unregisterOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Set here as well as in the listener, because changes made while the listener is unregistered
    // are not reported.
    playModePreference.setSummary(playModePreference.getEntry().toString());

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (preferences != null) {
      preferences.registerOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
    // A key with no preference on this screen gives null, which fails the instanceof test and is
    // ignored.
    Preference preference = findPreference(key);
    if (preference instanceof ListPreference) {
      ListPreference listPreference = (ListPreference) preference;
      listPreference.setSummary(listPreference.getEntry());
    }
  }
}
