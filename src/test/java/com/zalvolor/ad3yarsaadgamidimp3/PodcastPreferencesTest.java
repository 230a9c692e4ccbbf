/*
 * Checks the play-mode preference. With nothing stored, getPlayMode gives STREAM. After the second
 * list entry is chosen on the real preference screen, getPlayMode gives DOWNLOAD and the summary
 * shows that entry, so getPlayMode reads what the ListPreference writes.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

import static org.junit.Assert.assertEquals;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
  @Test
  public void playModeDefaultsToStreamAndFollowsTheList() {
    assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayMode(RuntimeEnvironment.getApplication()));

    PodcastPreferences activity = Robolectric.setupActivity(PodcastPreferences.class);
    PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
        .findFragmentById(R.id.podcast_pref_content);
    ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
    assertEquals("Stream", playMode.getSummary().toString());

    // Index 1 is the entry shown as "Download first", and setValueIndex stores its value in the
    // preferences that getPlayMode reads.
    playMode.setValueIndex(1);

    assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getPlayMode(activity));
    assertEquals("Download first", playMode.getSummary().toString());
  }
}
