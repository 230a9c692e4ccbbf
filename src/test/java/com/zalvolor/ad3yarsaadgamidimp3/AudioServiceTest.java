/*
 * Robolectric tests that drive AudioService by calling onStartCommand with action intents and then
 * advancing the main looper by fixed amounts, so the shadow media player's prepare delay and
 * playback time pass. The resulting state is read back from the service getters and from local
 * broadcasts that a receiver collects in arrival order. setUp registers the stub media and the
 * receiver. Each test must call startService before anything else, because tearDown destroys the
 * controller it sets.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  /**
   * Prefix for every action, broadcast and extra name the service uses; for example,
   * P+"broadcast.ERROR" is the error broadcast.
   */
  private static final String P = "com.zalvolor.ad3yarsaadgamidimp3.";
  private static final String URL = "http://localhost:8097/podcast21308/episode";
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<Intent> received = new ArrayList<>();
  private ServiceController<AudioService> controller;
  private AudioService service;
  private Playlist playlist;

  @Before
  public void setUp() {
    // The stub host's episodes: 1 s and 2 s long, ready 100 ms after prepareAsync
    for (int i = 1; i <= 2; i++) {
      // Media info is keyed by data source, so these durations apply only when the service sets
      // exactly this URL string.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL+i+".wav"), new ShadowMediaPlayer.MediaInfo(i*1000, 100));
    }
    IntentFilter filter = new IntentFilter();
    for (String b : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
      filter.addAction(P+"broadcast."+b);
    }
    // An IntentFilter without categories rejects intents that carry any category, so the default
    // category is added in case the broadcasts include it.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Kept in arrival order; states() depends on that order, and last() picks the latest
        // match.
        received.add(intent);
      }
    }, filter);
    // Track index 0 is episode1 (1 s) and index 1 is episode2 (2 s).
    playlist = new Playlist("Podcast21308/podcast_playlist_1", "Podcast 21308", Arrays.asList(
        new AudioItem(URL+"1.wav", "Episode 1", "", AudioItem.Type.FILE),
        new AudioItem(URL+"2.wav", "Episode 2", "", AudioItem.Type.FILE)));
  }

  @After
  public void tearDown() {
    // controller is set only in startService, so a test that never calls it fails here with a
    // NullPointerException.
    controller.destroy();
  }

  private void startService(Playlist list) {
    controller = Robolectric.buildService(AudioService.class).create();
    service = controller.get();
    service.setPlaylist(list);
    // Zero-length idle runs the tasks already posted to the main looper without moving the clock.
    idle(0);
  }

  private void send(String action, int trackIndex) {
    Intent intent = new Intent(P+"audio.action."+action, null, app, AudioService.class);
    // A negative index sends the action with no extras, as PAUSE and NEXT need; PLAYER_TYPE 2 is
    // echoed back in the STATE_CHANGED broadcast.
    if (trackIndex >= 0) {
      intent.putExtra(P+"extra.TRACK_INDEX", trackIndex).putExtra(P+"extra.PLAYER_TYPE", 2);
    }
    // Called directly so the intent is handled at once; the 200 ms idle that follows covers the
    // 100 ms prepare delay, so a PLAY has reached Playing before the caller asserts.
    service.onStartCommand(intent, 0, 1);
    idle(200);
  }

  private void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  private List<String> states() {
    List<String> states = new ArrayList<>();
    for (Intent intent : received) {
      if (intent.getAction().equals(P+"broadcast.STATE_CHANGED")) {
        states.add(intent.getStringExtra(P+"extra.STATE"));
      }
    }
    return states;
  }

  private Intent last(String broadcast) {
    Intent found = null;
    for (Intent intent : received) {
      if (intent.getAction().equals(P+"broadcast."+broadcast)) {
        found = intent;
      }
    }
    // Fails with the broadcast name as the message when no such broadcast arrived.
    assertNotNull(broadcast, found);
    return found;
  }

  private DataSource mediaSource() {
    // Reads the service's private field named "player" by reflection, so renaming that field
    // breaks this helper.
    ShadowMediaPlayer player = Shadow.extract(ReflectionHelpers.getField(service, "player"));
    return player.getDataSource();
  }

  @Test
  public void playReachesPlayingAndPauseResumesAtTheSamePosition() {
    startService(playlist);
    send("PLAY", 1);

    // Exactly two states, so any extra transition during prepare would fail this.
    assertEquals(Arrays.asList("Preparing", "Playing"), states());
    Intent playing = last("STATE_CHANGED");
    assertEquals(2, playing.getIntExtra(P+"extra.PLAYER_TYPE", 0));
    assertEquals(URL+"2.wav", ((AudioItem) playing.getParcelableExtra(P+"extra.CURRENT_ITEM")).uri);
    assertEquals(1, service.currentTrackIndex);
    assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
    assertEquals("Episode 2", service.getTrackTitle());
    assertTrue(service.isStreaming());
    // The notification opens the playlist's episode screen at the track
    Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
    assertEquals(P+"Podcast21308_Episode", open.getComponent().getClassName());
    assertEquals(1, open.getIntExtra("TRACK_INDEX", -1));

    // Playback runs 500 ms more, so the paused position is at least 500.
    idle(500);
    send("PAUSE", -1);
    int position = service.getPosition();
    assertTrue(position >= 500);
    assertEquals(position, last("POSITION_CHANGED").getIntExtra(P+"extra.SEEK_POSITION", -1));
    assertTrue(service.isPaused());
    // A full second of looper time passes while paused, and the position must not move.
    idle(1000);
    assertEquals(position, service.getPosition());

    send("PLAY", 1);
    assertTrue(service.isPlaying());
    assertTrue(service.getPosition() >= position);
    // The upper bound allows for the 200 ms idle inside send; a restart from zero would fail the
    // lower bound.
    assertTrue(service.getPosition() < position+500);
  }

  @Test
  public void nextAndCompletionFollowTheRepeatMode() {
    startService(playlist);
    send("PLAY", 0);
    // Track 0 is 1000 ms long, so 200 ms in send plus 1000 ms here carries it past completion into
    // track 1.
    idle(1000);
    // Completion moves to the next track
    assertEquals(1, service.currentTrackIndex);
    assertTrue(service.isPlaying());
    assertEquals(1, last("TRACK_CHANGED").getIntExtra(P+"extra.TRACK_INDEX", -1));

    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    // From the last index (1), ALL_TRACKS wraps NEXT around to index 0.
    send("NEXT", -1);
    assertEquals(0, service.currentTrackIndex);
    assertEquals(DataSource.toDataSource(URL+"1.wav"), mediaSource());

    service.setRepeatMode(Playlist.RepeatMode.OFF);
    // With repeat OFF, the first NEXT goes from 0 to 1 and the second runs past the end, so the
    // service stops and leaves the foreground.
    send("NEXT", -1);
    send("NEXT", -1);
    assertEquals(AudioService.PlayerState.Stopped, service.getState());
    assertFalse(service.hasTrack());
    assertEquals(-1, service.getPosition());
    assertEquals(app.getString(R.string.no_track), service.getTrackTitle());
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void failingDataSourceGivesError() {
    // setDataSource on episode1 now throws, and the service reports the exception message prefixed
    // with "Error: ".
    ShadowMediaPlayer.addException(DataSource.toDataSource(URL+"1.wav"), new IOException("Connection refused"));
    startService(playlist);
    send("PLAY", 0);

    assertEquals("Error: Connection refused", last("ERROR").getStringExtra(P+"extra.ERROR_MESSAGE"));
    assertEquals(AudioService.PlayerState.Stopped, service.getState());
  }

  @Test
  public void downloadedFilePlaysFromTheCache() {
    AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    cache.setAvailable(URL+"1.wav", true);
    String path = cache.getFilePath(URL+"1.wav");
    // The cached file path is a different data source, so it needs its own media info, here with
    // no prepare delay.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
    // Binding to AudioCacheService now yields this instance's binder, so the audio service sees
    // the file marked available.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    startService(playlist);
    send("PLAY", 0);

    assertEquals(DataSource.toDataSource(path), mediaSource());
    assertTrue(service.isPlayingFromCache());
    assertFalse(service.isStreaming());
  }

  @Test
  public void playOfAPlaylistNotHeldWaitsForItsManagerToLoadIt() throws IOException {
    new Playlist.PlaylistFile(playlist).save(app, "Podcast21308_playlist.json");
    // A null playlist leaves the service holding none, which forces the load path below.
    startService(null);
    // Cleared so that the next started service is the one fired by the load PendingIntent.
    shadowOf(app).clearStartedServices();
    Intent load = Podcast21308_PlaylistManager.createLoadIntent(app, "Podcast21308_playlist.json");
    service.onStartCommand(new Intent(P+"audio.action.PLAY", null, app, AudioService.class)
        .putExtra(P+"extra.TRACK_INDEX", 1).putExtra(P+"extra.PLAYLIST_ID", playlist.id)
        .putExtra(P+"extra.PLAYLIST_MANAGER_PREFIX", Podcast21308_PlaylistManager.getActionPrefix())
        .putExtra(P+"extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)), 0, 1);
    // Nothing is playable until the playlist manager has loaded the file.
    assertFalse(service.hasTrack());

    Intent sent = shadowOf(app).getNextStartedService();
    assertEquals(load.getAction(), sent.getAction());
    // Running the manager's handler on the intent it was sent loads the saved file; the idle then
    // lets the service receive the playlist and start track 1.
    Robolectric.buildService(Podcast21308_PlaylistManager.class).create().get().onHandleIntent(sent);
    idle(200);
    assertTrue(playlist.isEqualTo(service.getPlaylist()));
    assertEquals(1, service.currentTrackIndex);
    assertTrue(service.isPlaying());
  }
}
