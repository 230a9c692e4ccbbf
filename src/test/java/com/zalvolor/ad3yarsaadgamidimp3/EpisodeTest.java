/*
 * Robolectric tests that drive the list and episode screens of both podcasts end to end against an
 * AppServices fixture, which is built fresh for each test and stopped afterwards. The fixture
 * supplies the app, the audio and cache services and a stub host. open() builds a list screen,
 * taps its second row and builds the episode screen from the intent that tap started, calling
 * services.run() after each step so the services process pending work. Each test loops over
 * SCREENS to check the same behaviour for both podcasts. The DEFAULT_PLAY_MODE preference chooses
 * between streaming and download mode, and runUntil polls for results that arrive from download
 * threads.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EpisodeTest {
  private AppServices services;

  @Before
  public void setUp() throws Exception {
    // Set before AppServices is constructed, so the services see mounted storage from the start.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    services = new AppServices();
  }

  @After
  public void tearDown() {
    services.stop();
  }

  /**
   * Each row pairs a list screen with its episode screen; index 0 is podcast 21307 and index 1 is
   * podcast 21308.
   */
  private static final Class<?>[][] SCREENS = {{Podcast21307.class, Podcast21307_Episode.class},
      {Podcast21308.class, Podcast21308_Episode.class}};

  /** Opens the list screen, taps its second row and opens the episode screen that starts. */
  @SuppressWarnings("unchecked")
  private ActivityController<Activity> open(Class<?>[] screens) throws Exception {
    // setup() takes the activity through create, start and resume; the services.run() that follows
    // lets the list fill before row 1 is looked up.
    Activity listScreen = Robolectric.buildActivity((Class<Activity>) screens[0]).setup().get();
    services.run();
    ((RecyclerView) listScreen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
    // The intent the row click started carries that row's extras, so the episode screen opens on
    // the episode that was tapped.
    return open((Class<Activity>) screens[1], shadowOf(listScreen).getNextStartedActivity());
  }

  private <T extends Activity> ActivityController<T> open(Class<T> episode, Intent intent) throws Exception {
    ActivityController<T> controller = Robolectric.buildActivity(episode, intent).setup();
    // Lets the new screen's service connections and broadcasts be delivered before the caller
    // inspects it.
    services.run();
    return controller;
  }

  private static String text(Activity screen, int id) {
    // Assumes the view with this id is a TextView; any other view type throws ClassCastException.
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private static boolean shown(Activity screen, int id) {
    // Only VISIBLE counts, so INVISIBLE and GONE both give false.
    return screen.findViewById(id).getVisibility() == View.VISIBLE;
  }

  private void runUntil(BooleanSupplier done) throws Exception {
    // Checks the condition, then runs the services and sleeps 10 ms, and repeats for up to 10 s of
    // wall-clock time before failing with "timed out".
    for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      services.run();
    }
  }

  /** The context menu the screen builds on a long press of its controls. */
  private static ContextMenuBuilder contextMenu(Activity screen) {
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    // The tests look items up by numeric id (13 and 19), so those ids must match what the screen
    // adds here.
    screen.onCreateContextMenu(menu, screen.findViewById(R.id.play), null);
    return menu;
  }

  private void playMode(PlayerType mode) {
    // commit() writes synchronously, so the mode is stored before the next screen or service reads
    // it.
    PreferenceManager.getDefaultSharedPreferences(services.app).edit().putString("DEFAULT_PLAY_MODE", mode.name()).commit();
  }

  @Test
  public void showsTheEpisodeOfTheRowTapped() throws Exception {
    Activity e7 = open(SCREENS[0]).get();
    assertEquals("Podcast 21307, episode 2", text(e7, R.id.title_text));
    // Row 1 is the second of three episodes; its 2 s length shows as "0:02".
    assertEquals("2 of 3", text(e7, R.id.track_text));
    assertTrue(text(e7, R.id.date_text).startsWith("Feb 28"));
    assertTrue(text(e7, R.id.description_text).contains("Episode 2 of Podcast 21307."));
    assertEquals("0:02", text(e7, R.id.time_total));

    Activity e8 = open(SCREENS[1]).get();
    assertEquals("Podcast 21308, episode 2", text(e8, R.id.title_text));
    assertTrue(text(e8, R.id.date_text).startsWith("Mar 3"));
    assertEquals("0:02", text(e8, R.id.time_total));
  }

  @Test
  public void playStreamsTheEpisodeAndPausePauses() throws Exception {
    for (Class<?>[] screens : SCREENS) {
      Activity screen = open(screens).get();
      // No play-mode preference is set in this test, so the screen streams.
      screen.findViewById(R.id.play).performClick();
      services.run();
      assertTrue(services.audio.isPlaying());
      assertTrue(services.audio.getCurrentItem().uri.endsWith("/episode2.wav"));
      assertTrue(shown(screen, R.id.pause));
      assertFalse(shown(screen, R.id.play));

      screen.findViewById(R.id.pause).performClick();
      services.run();
      assertTrue(services.audio.isPaused());
      assertTrue(shown(screen, R.id.play));
    }
  }

  /** A position set on the seek bar is kept for the episode, shown again and played from. */
  @Test
  public void positionIsKeptWhenTheScreenIsLeft() throws Exception {
    for (Class<?>[] screens : SCREENS) {
      ActivityController<Activity> first = open(screens);
      SeekBar bar = (SeekBar) first.get().findViewById(R.id.seekbar);
      // Reported with fromUser true, as a drag would be, so the screen takes it as the user's
      // chosen position.
      shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
      // The screen is destroyed before it is reopened with the same intent, so the 1500 ms seen
      // next must come from stored state rather than the old view.
      first.pause().stop().destroy();

      Activity again = open(first.get().getClass(), first.getIntent()).get();
      assertEquals(1500, ((SeekBar) again.findViewById(R.id.seekbar)).getProgress());
      // 1500 ms is shown truncated to whole seconds, as "0:01".
      assertEquals("0:01", text(again, R.id.time_current));
      again.findViewById(R.id.play).performClick();
      services.run();
      assertTrue(services.audio.isPlaying());
      // Playback starts from the kept position instead of from zero.
      assertTrue(services.audio.getPosition() >= 1500);
    }
  }

  /** In download mode Play downloads first, showing progress, then plays the file; Delete removes it. */
  @Test
  public void downloadModePlaysTheDownloadedFileAndDeleteRemovesIt() throws Exception {
    playMode(PlayerType.DOWNLOAD);
    for (Class<?>[] screens : SCREENS) {
      Activity screen = open(screens).get();
      final List<String> progress = new ArrayList<>();
      // Registered after the screen's own receiver, so it sees the status the screen has just shown
      IntentFilter filter = new IntentFilter("com.zalvolor.ad3yarsaadgamidimp3.FileDownloader.broadcast.PROGRESS");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(services.app).registerReceiver(new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          // Records the status line as it stands at each progress broadcast.
          progress.add(text(screen, R.id.status_text));
        }
      }, filter);

      screen.findViewById(R.id.play).performClick();
      // The download runs on another thread and playback starts only when it ends, so the test
      // polls instead of calling run() once.
      runUntil(() -> services.audio.isPlaying());
      String uri = services.audio.getCurrentItem().uri;
      assertTrue(uri.endsWith("/episode2.wav"));
      // The first recorded status must read like "Downloading… X of Y".
      assertTrue(progress.get(0), progress.get(0).matches("Downloading… .+ of .+"));
      assertTrue(services.cache.isDownloaded(uri));
      assertTrue(services.audio.isPlayingFromCache());
      assertTrue(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete).isVisible());

      // Stopping through the toolbar menu item must leave the service not playing.
      screen.onOptionsItemSelected(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.stop));
      services.run();
      assertFalse(services.audio.isPlaying());

      // Item 19 leads to the "Deleted" status; once the file is gone the menu no longer offers it.
      assertTrue(screen.onContextItemSelected(contextMenu(screen).findItem(19)));
      runUntil(() -> "Deleted".equals(text(screen, R.id.status_text)));
      assertFalse(new File(services.cache.getFilePath(uri)).exists());
      assertFalse(services.cache.isDownloaded(uri));
      assertNull(contextMenu(screen).findItem(19));
    }
  }

  @Test
  public void cancelStopsARunningDownload() throws Exception {
    // The stub host's files come at once; this one comes slowly, 1000 bytes per 50 ms
    HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // The response declares 200000 bytes and sends 200 chunks of 1000 bytes, 50 ms apart, so a
    // full download takes about 10 s, far longer than the test needs to cancel it.
    slow.createContext("/", exchange -> {
      exchange.sendResponseHeaders(200, 200000);
      try (OutputStream out = exchange.getResponseBody()) {
        for (int i = 0; i < 200; i++, Thread.sleep(50)) {
          out.write(new byte[1000]);
        }
      } catch (Exception e) {
        // the client went away
      }
    });
    // Requests run on pool threads, so a slow response does not hold the server's dispatch thread.
    slow.setExecutor(Executors.newCachedThreadPool());
    slow.start();
    // Port 0 made the system pick a free port, which is read back here.
    final String uri = "http://localhost:" + slow.getAddress().getPort() + "/slow.wav";
    playMode(PlayerType.DOWNLOAD);
    Podcast21307_PlaylistManager.setCurrentPlaylist(new Playlist("Podcast21307", "Podcast 21307",
        Arrays.asList(new AudioItem(uri + "?1", "Slow", "", AudioItem.Type.FILE))));
    Podcast21308_PlaylistManager.setCurrentPlaylist(new Playlist("Podcast21308", "Podcast 21308",
        Arrays.asList(new AudioItem(uri + "?2", "Slow", "", AudioItem.Type.FILE))));
    for (Class<?>[] screens : SCREENS) {
      String episode = uri + (screens == SCREENS[0] ? "?1" : "?2");
      @SuppressWarnings("unchecked")
      Activity screen = open((Class<Activity>) screens[1], new Intent(services.app, screens[1]).putExtra("TRACK_INDEX", 0)).get();
      screen.findViewById(R.id.play).performClick();
      runUntil(() -> text(screen, R.id.status_text).startsWith("Downloading… "));
      assertTrue(shown(screen, R.id.download_progress));

      // Item 13 cancels the running download.
      assertTrue(screen.onContextItemSelected(contextMenu(screen).findItem(13)));
      runUntil(() -> !shown(screen, R.id.download_progress));
      // A cancelled download shows the CANCELLED text, leaves no partial file and never starts
      // playback.
      assertEquals(CacheItem.CacheState.CANCELLED.getDisplayText(screen), text(screen, R.id.status_text));
      assertEquals(CacheItem.CacheState.CANCELLED, services.cache.getStatus(episode));
      assertFalse(new File(services.cache.getFilePath(episode)).exists());
      assertFalse(services.audio.isPlaying());
    }
    slow.stop(0);
  }

  /** In download mode a live stream is streamed; a local file plays though the cache service has not connected yet. */
  @Test
  public void playStreamsALiveStreamAndPlaysALocalFileAtOnce() throws Exception {
    playMode(PlayerType.DOWNLOAD);
    for (Class<?>[] screens : SCREENS) {
      String name = screens[0].getSimpleName();
      String live = "http://localhost:" + services.host.getPort() + "/" + name.toLowerCase() + "/episode1.wav";
      // Index 0 is a local file and index 1 is a live stream on the stub host.
      Playlist playlist = new Playlist(name, name, Arrays.asList(new AudioItem("/sdcard/" + name + ".wav", "Local", "", AudioItem.Type.LOCAL),
          new AudioItem(live, "Live", "", AudioItem.Type.LIVE)));
      // Both managers get the same playlist, so either screen loads it.
      Podcast21307_PlaylistManager.setCurrentPlaylist(playlist);
      Podcast21308_PlaylistManager.setCurrentPlaylist(playlist);
      @SuppressWarnings("unchecked")
      Class<Activity> episode = (Class<Activity>) screens[1];
      open(episode, new Intent(services.app, episode).putExtra("TRACK_INDEX", 1)).get().findViewById(R.id.play).performClick();
      services.run();
      assertEquals(live, services.audio.getCurrentItem().uri);
      assertTrue(services.audio.isPlaying() && services.audio.isStreaming());
      // Even in download mode, a live item is streamed and never cached.
      assertFalse(services.cache.isDownloaded(live));

      // Resumed, with no looper turn yet to deliver the service connections; Play then binds with its PLAY intent
      Intent play = new Intent("com.zalvolor.ad3yarsaadgamidimp3.audio.action.PLAY", null, services.app, AudioService.class);
      // Binding with the PLAY intent returns the already running audio service's binder.
      shadowOf(services.app).setComponentNameAndServiceForBindServiceForIntent(play, play.getComponent(), services.audio.onBind(null));
      // Built without setup() and with no services.run() before the click, so Play must work
      // before any connection has been delivered.
      Robolectric.buildActivity(episode, new Intent(services.app, episode).putExtra("TRACK_INDEX", 0)).create().start().resume().get()
          .findViewById(R.id.play).performClick();
      services.run();
      // The local item at index 0 plays without a download.
      assertEquals("/sdcard/" + name + ".wav", services.audio.getCurrentItem().uri);
      assertTrue(services.audio.isPlaying());
    }
  }

  /** A download that ends while the service plays another episode keeps the position set for this one. */
  @Test
  public void downloadEndingWhileAnotherEpisodePlaysKeepsItsPosition() throws Exception {
    playMode(PlayerType.DOWNLOAD);
    for (Class<?>[] screens : SCREENS) {
      Class<? extends Activity> episode = open(screens).get().getClass();
      // Track 0 is started first, so the later download of track 1 ends while another episode is
      // playing.
      open(episode, new Intent(services.app, episode).putExtra("TRACK_INDEX", 0)).get().findViewById(R.id.play).performClick();
      runUntil(() -> services.audio.isPlaying() && services.audio.currentTrackIndex == 0);

      Activity screen = open(episode, new Intent(services.app, episode).putExtra("TRACK_INDEX", 1)).get();
      ((SeekBar) screen.findViewById(R.id.seekbar)).setProgress(1500);
      // In download mode this starts downloading track 1 while track 0 keeps playing.
      screen.findViewById(R.id.play).performClick();
      String uri = "http://localhost:" + services.host.getPort() + "/" + screens[0].getSimpleName().toLowerCase() + "/episode2.wav";
      runUntil(() -> services.cache.isDownloaded(uri));
      // The cache entry keeps the 1500 ms set on the seek bar, even though the service was busy
      // with track 0 when the download ended.
      assertEquals(1500, services.cache.getProgress(uri));
    }
  }

  /** The service going on to the next track moves the screen of its podcast along; the other one keeps its episode and position. */
  @Test
  public void nextTrackOfAnotherPodcastLeavesTheScreenOnItsEpisode() throws Exception {
    // With i = 0 the 21307 screen keeps still while 21308 plays; with i = 1 the roles swap.
    for (int i = 0; i < 2; i++) {
      Activity other = open(SCREENS[i]).get();
      SeekBar bar = (SeekBar) other.findViewById(R.id.seekbar);
      bar.setProgress(1500);
      // setProgress alone does not report a user change, so the listener is called with fromUser
      // true to store the position.
      shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
      Activity playing = open(SCREENS[1 - i]).get();
      playing.findViewById(R.id.play).performClick();
      // The service finishes the 2 s episode 2 and moves to episode 3, and the playing screen
      // follows it.
      runUntil(() -> text(playing, R.id.title_text).endsWith("episode 3"));
      assertTrue(text(other, R.id.title_text).endsWith("episode 2"));
      // The other podcast's screen keeps both its episode title and the 1500 ms position.
      assertEquals(1500, bar.getProgress());
    }
  }
}
