/*
 * Tests the second podcast screen, Podcast21308, reached the way a user reaches it.
 * startFromDrawer launches Podcast21307, clicks the drawer's second entry, builds Podcast21308
 * from the intent that click started, and then runs the services. contextMenu long-presses a row,
 * clicks an entry by its text and runs the services so the command's effect is visible. Each test
 * gets fresh AppServices, which tearDown stops.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Podcast21308Test {
  private AppServices services;

  @Before
  public void setUp() throws Exception {
    // Each test builds its own activities, so setUp only creates the services.
    services = new AppServices();
  }

  @After
  public void tearDown() {
    services.stop();
  }

  /** Opens Podcast21308 the way the user does: the launcher screen's drawer, second entry. */
  private Podcast21308 startFromDrawer() throws Exception {
    final Intent launch = services.app.getPackageManager().getLaunchIntentForPackage(services.app.getPackageName());
    final Podcast21307 first = Robolectric.buildActivity(Podcast21307.class, launch).setup().get();
    ((ListView) first.findViewById(R.id.navdrawer_list)).performItemClick(null, 1, 1);
    // Building from the intent the drawer started keeps whatever the launcher screen put in it,
    // which a plain buildActivity would not have.
    final Podcast21308 activity = Robolectric.buildActivity(Podcast21308.class, shadowOf(first).getNextStartedActivity()).setup().get();
    services.run();
    return activity;
  }

  private static RecyclerView list(Podcast21308 activity) {
    return (RecyclerView) activity.findViewById(R.id.recycler);
  }

  private void contextMenu(Podcast21308 activity, int row, String command) throws Exception {
    list(activity).findViewHolderForAdapterPosition(row).itemView.performLongClick();
    final ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    for (int i = 0; i < menu.getCount(); i++) {
      // Entries are matched by exact text, so an absent command clicks nothing and the caller's
      // assertions then fail.
      if (command.equals(menu.getItemAtPosition(i).toString())) {
        menu.performItemClick(null, i, i);
      }
    }
    services.run();
  }

  @Test
  public void listsItsOwnFeedAndOpensTheTappedEpisode() throws Exception {
    final Podcast21308 activity = startFromDrawer();
    final PlaylistAdapter adapter = (PlaylistAdapter) list(activity).getAdapter();
    assertEquals(3, adapter.getItemCount());
    for (int i = 0; i < 3; i++) {
      assertEquals("Podcast 21308, episode " + (i + 1), adapter.getItem(i).title);
    }
    // The file name differs from Podcast21307's, so the two screens' saved playlists are kept
    // apart.
    assertTrue(activity.getFileStreamPath("Podcast21308_playlist.json").exists());

    list(activity).findViewHolderForAdapterPosition(1).itemView.performClick();
    final Intent episode = shadowOf(activity).getNextStartedActivity();
    assertEquals(Podcast21308_Episode.class.getName(), episode.getComponent().getClassName());
    assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
  }

  @Test
  public void contextMenuPlaysAndStopsARow() throws Exception {
    final Podcast21308 activity = startFromDrawer();
    contextMenu(activity, 1, "Stream");
    assertTrue(services.audio.isPlaying());
    assertEquals(((PlaylistAdapter) list(activity).getAdapter()).getItem(1).uri, services.audio.getCurrentItem().uri);

    // Stop on the same row must leave the service in PlayerState.Stopped, which is stricter than
    // not playing.
    contextMenu(activity, 1, "Stop");
    assertFalse(services.audio.isPlaying());
    assertEquals(AudioService.PlayerState.Stopped, services.audio.getState());
  }

  @Test
  public void firstStartWithTheHostDownEndsInErrorExpanding() throws Exception {
    // The host is stopped before the screen exists, and the screen is built without the drawer's
    // intent, so its first feed fetch fails.
    services.host.stop();
    final Podcast21308 activity = Robolectric.buildActivity(Podcast21308.class).setup().get();
    services.run();
    // A failed first fetch gives ERROR_EXPANDING, collapses the progress indicator and leaves the
    // screen open with no playlist.
    assertEquals(ExpandStatus.ERROR_EXPANDING, Podcast21308_PlaylistManager.getStatus(activity));
    assertFalse(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).isActionViewExpanded());
    assertFalse(activity.isFinishing());
    activity.findViewById(R.id.next).performClick();
    assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
  }

  /** The control bar and the options menu act on the service playing this list. */
  @Test
  public void controlsAndMenuDrivePlayback() throws Exception {
    final Podcast21308 activity = startFromDrawer();
    activity.findViewById(R.id.play).performClick();
    services.run();
    assertTrue(services.audio.isPlaying());
    activity.findViewById(R.id.next).performClick();
    services.run();
    assertEquals(1, services.audio.getPlaylist().getCurrentIndex());
    activity.findViewById(R.id.pause).performClick();
    services.run();
    assertTrue(services.audio.isPaused());

    final Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    // repeat_mode_single maps to ONE_TRACK on the service's playlist.
    activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
    assertEquals(Playlist.RepeatMode.ONE_TRACK, services.audio.getPlaylist().repeatMode);
    activity.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
    assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
    activity.onOptionsItemSelected(menu.findItem(R.id.stop));
    services.run();
    // Checks the state enum instead of isPlaying, so a paused service would fail here.
    assertEquals(AudioService.PlayerState.Stopped, services.audio.getState());
  }

  /** The repeat indicator cycles one track, all tracks, off; the shuffle indicator toggles. */
  @Test
  public void indicatorsCycleRepeatAndToggleShuffle() throws Exception {
    final Podcast21308 activity = startFromDrawer();
    // Playing first gives the service this screen's playlist, which is the one passed to the
    // helper.
    activity.findViewById(R.id.play).performClick();
    services.run();
    AppServices.tapIndicators(activity, services.audio.getPlaylist());
  }
}
