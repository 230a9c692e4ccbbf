/*
 * Hosts the podcast settings screen: it inflates a layout, fills its content area with
 * PodcastPreferencesFragment, and sets up the toolbar as an action bar whose home button closes
 * the screen. getPlayMode reads the play mode that the fragment's list preference stores in the
 * default shared preferences.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity{



  /**
   * Falls back to STREAM when the key is absent; the stored string must be a PlayerType constant
   * name, since valueOf throws for any other value.
   */
  public static PlayerType getPlayMode(Context context) {
    PlayerType playMode = PlayerType.STREAM;
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    if (preferences != null) {
      String storedMode = preferences.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name());
      playMode = PlayerType.valueOf(storedMode);
    }
    return playMode;
  }

  protected Toolbar toolbar;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.podcast_preferences_layout);
    getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content,
        new PodcastPreferencesFragment()).commit();

    toolbar = findViewById(R.id.toolbar);	//NOT the same as findViewById(R.id.action_bar)!
    if (toolbar != null) {
      setSupportActionBar(toolbar);
    }
    ActionBar bar = getSupportActionBar();
    if (bar != null) {
      bar.show();
      bar.setDisplayShowHomeEnabled(false);
      bar.setDisplayShowTitleEnabled(true);
      bar.setDisplayHomeAsUpEnabled(true);
      bar.setHomeButtonEnabled(true);
      bar.setTitle(R.string.options_menu_preferences);
    }

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    // The up arrow closes this screen instead of navigating to a parent activity.
    if (id == android.R.id.home) {
      finish();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onStop() {
    super.onStop();

    // Runs on every stop of this screen, not only when it finishes.
    AdLoader.onActivityStop(this);
  }

}
