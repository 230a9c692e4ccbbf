/*
 * Exercises the launcher screen, Podcast21307, end to end under Robolectric, with AppServices
 * providing the app, the audio service and a feed host. setUp builds the activity from the
 * package's launch intent and calls services.run() before the list is read. Every later action
 * whose work goes through the services is also followed by services.run() before its effects are
 * checked. tearDown calls services.stop() after each test.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Podcast21307Test {
  private AppServices services;
  private ActivityController<Podcast21307> controller;
  private Podcast21307 activity;
  private RecyclerView list;

  /** The launcher intent opens Podcast21307, whose first start fetches the feed. */
  @Before
  public void setUp() throws Exception {
    services = new AppServices();
    final Intent launch = services.app.getPackageManager().getLaunchIntentForPackage(services.app.getPackageName());
    // If the manifest's launcher pointed anywhere else, every test here would open the wrong
    // screen, so this is checked first.
    assertEquals(Podcast21307.class.getName(), launch.getComponent().getClassName());
    // setup() takes the activity through create, start, resume and visible, so its first start has
    // already asked for the feed.
    controller = Robolectric.buildActivity(Podcast21307.class, launch).setup();
    activity = controller.get();
    services.run();
    list = (RecyclerView) activity.findViewById(R.id.recycler);
  }

  @After
  public void tearDown() {
    services.stop();
  }

  private String rowTitle(int position) {
    // findViewHolderForAdapterPosition gives null for a row that is not laid out, so this helper
    // only works for rows on screen.
    return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_title)).getText().toString();
  }

  private Menu menu() {
    return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
  }

  @Test
  public void listsTheFeedsEpisodesAndSavesThePlaylist() {
    assertEquals("Podcast 21307", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
    assertEquals(3, list.getAdapter().getItemCount());
    for (int i = 0; i < 3; i++) {
      assertEquals("Podcast 21307, episode " + (i + 1), ((PlaylistAdapter) list.getAdapter()).getItem(i).title);
    }
    assertEquals("Podcast 21307, episode 1", rowTitle(0));
    // The first start saves the playlist under the screen's own prefix, the same naming
    // PlaylistManagerTest uses for Podcast21308.
    assertTrue(activity.getFileStreamPath("Podcast21307_playlist.json").exists());
  }

  @Test
  public void drawerAndRowsStartTheirScreens() {
    ((ListView) activity.findViewById(R.id.navdrawer_list)).performItemClick(null, 1, 1);
    // Drawer position 1 opens Podcast21308. The class is compared by its literal name.
    assertEquals("com.zalvolor.ad3yarsaadgamidimp3.Podcast21308", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

    // A row tap opens the episode screen with the row's adapter position as TRACK_INDEX. The
    // default of -1 makes a missing extra fail the check.
    list.findViewHolderForAdapterPosition(1).itemView.performClick();
    final Intent episode = shadowOf(activity).getNextStartedActivity();
    assertEquals(Podcast21307_Episode.class.getName(), episode.getComponent().getClassName());
    assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));

    activity.onOptionsItemSelected(menu().findItem(R.id.preferences));
    assertEquals(PodcastPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void streamFromTheContextMenuPlaysThatEpisode() throws Exception {
    // Dialog entries are matched by exact text. If no entry reads "Stream", nothing is clicked and
    // the playback check fails.
    list.findViewHolderForAdapterPosition(1).itemView.performLongClick();
    final ListView contextMenu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    for (int i = 0; i < contextMenu.getCount(); i++) {
      if ("Stream".equals(contextMenu.getItemAtPosition(i).toString())) {
        contextMenu.performItemClick(null, i, i);
      }
    }
    services.run();
    // The service plays the long-pressed row's URI, so the menu acts on that row rather than on
    // the playlist's current index.
    assertTrue(services.audio.isPlaying());
    assertEquals(((PlaylistAdapter) list.getAdapter()).getItem(1).uri, services.audio.getCurrentItem().uri);
  }

  /** Refresh fetches the feed again; a feed that can't be fetched ends the refresh progress too. */
  @Test
  public void refreshFetchesTheFeedAgain() throws Exception {
    // The old first item is kept so identity can be compared: a refresh must put new item objects
    // in the adapter even when the feed content is unchanged.
    final AudioItem before = ((PlaylistAdapter) list.getAdapter()).getItem(0);
    activity.onOptionsItemSelected(menu().findItem(R.id.refresh));
    // During a refresh the item's action view is expanded as a progress indicator, and it must
    // collapse once the fetch ends.
    assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
    services.run();
    assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
    assertNotSame(before, ((PlaylistAdapter) list.getAdapter()).getItem(0));
    assertEquals(3, list.getAdapter().getItemCount());

    // With the host stopped the fetch fails. The progress indicator must still collapse, and the
    // three episodes already listed stay.
    services.host.stop();
    activity.onOptionsItemSelected(menu().findItem(R.id.refresh));
    services.run();
    assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
    assertEquals(3, list.getAdapter().getItemCount());
  }

  /** The control bar and the options menu act on the service playing this list. */
  @Test
  public void controlsAndMenuDrivePlayback() throws Exception {
    activity.findViewById(R.id.play).performClick();
    services.run();
    assertTrue(services.audio.isPlaying());
    activity.findViewById(R.id.next).performClick();
    services.run();
    // Play started at index 0, so next must leave the service's own playlist at index 1.
    assertEquals(1, services.audio.getPlaylist().getCurrentIndex());
    activity.findViewById(R.id.pause).performClick();
    services.run();
    assertTrue(services.audio.isPaused());

    // The menu sets the repeat mode on the playlist object the service holds.
    activity.onOptionsItemSelected(menu().findItem(R.id.repeat_mode_all));
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, services.audio.getPlaylist().repeatMode);
    activity.onOptionsItemSelected(menu().findItem(R.id.goto_current_track));
    // Opens the episode screen at the service's current index, which is 1 after the next above.
    assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
    activity.onOptionsItemSelected(menu().findItem(R.id.stop));
    services.run();
    // After stop the service must be neither playing nor paused.
    assertFalse(services.audio.isPlaying() || services.audio.isPaused());
  }

  /** The repeat indicator cycles one track, all tracks, off; the shuffle indicator toggles. */
  @Test
  public void indicatorsCycleRepeatAndToggleShuffle() {
    // Called here without starting playback first, unlike the Podcast21308 version of this test.
    AppServices.tapIndicators(activity, services.audio.getPlaylist());
  }

  /**
   * The user comes back to the screen and leaves again while its cache syncs still run (on
   * AsyncTask's serial executor, held here on the cache map's lock): they end without failing.
   */
  @Test
  public void cacheSyncStillRunningWhenTheScreenStops() throws Exception {
    final List<Throwable> failures = new CopyOnWriteArrayList<>();
    final Thread[] worker = new Thread[1];
    // A single-thread executor runs AsyncTask work in order, like AsyncTask's serial executor. The
    // thread factory records the worker so its state can be read below.
    final ExecutorService serial = Executors.newSingleThreadExecutor(task -> worker[0] = new Thread(task));
    // Exceptions thrown on the worker would otherwise be lost, so they are collected and printed
    // by the final assertion.
    ShadowPausedAsyncTask.overrideExecutor(task -> serial.execute(() -> {
      try {
        task.run();
      } catch (Throwable e) {
        failures.add(e);
      }
    }));
    controller.pause().stop();
    // Holding this map's monitor blocks the sync started by the restart, which relies on getMap
    // returning the very object the sync locks.
    synchronized (AudioCacheService.getMap("Podcast21307_cache.dat")) {
      controller.restart().resume();
      shadowOf(Looper.getMainLooper()).idle();
      // Polls for up to 500 × 10 ms = 5 s until the worker exists and is BLOCKED on that monitor.
      for (int i = 0; i < 500 && (worker[0] == null || worker[0].getState() != Thread.State.BLOCKED); i++) {
        Thread.sleep(10);
      }
      assertEquals(Thread.State.BLOCKED, worker[0].getState());
      // The screen stops while the sync is still blocked. Leaving the synchronized block only then
      // lets the sync run after the stop, which is the case under test.
      controller.pause().stop();
    }
    serial.shutdown();
    // shutdown() still runs every queued task, and they get ten seconds to finish before the
    // failures are read.
    assertTrue(serial.awaitTermination(10, TimeUnit.SECONDS));
    assertTrue(failures.toString(), failures.isEmpty());
  }

  @Test
  public void nextWithoutAPlaylistSaysSo() throws Exception {
    // With the host stopped and the saved file deleted, a new Podcast21307 has no feed and no file
    // to build a playlist from.
    services.host.stop();
    activity.deleteFile("Podcast21307_playlist.json");
    // Built without the launch intent. The activity from setUp still exists alongside it.
    final Podcast21307 empty = Robolectric.buildActivity(Podcast21307.class).setup().get();
    services.run();
    empty.findViewById(R.id.next).performClick();
    assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
  }
}
