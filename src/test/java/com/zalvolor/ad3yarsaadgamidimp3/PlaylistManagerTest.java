/*
 * Drives the Podcast21308 playlist manager service under Robolectric. It sends EXPAND, LOAD and
 * CANCEL requests and records every local broadcast the manager sends back. setUp registers one
 * receiver for the five broadcast actions and seeds the manager's static current playlist before
 * the service is created. handle() clears the record, runs one request on the test thread, drains
 * the main looper so queued broadcasts arrive, and turns them into a short string the tests
 * compare. Tests that need a feed start a PodcastHost on its default port, and tearDown stops it
 * so the port is free for the next test.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.zalvolor.ad3yarsaadgamidimp3.stubs.PodcastHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * Requests use PREFIX plus "action.X" and replies use PREFIX plus "broadcast.X". Extras use
   * EXTRA, which has no Podcast21308 segment, so the two prefixes are not interchangeable.
   */
  private static final String PREFIX = "com.zalvolor.ad3yarsaadgamidimp3.Podcast21308.PlaylistManager.";
  private static final String EXTRA = "com.zalvolor.ad3yarsaadgamidimp3.PlaylistManager.extra.";
  private static final String FILE = "Podcast21308_playlist.json";
  /**
   * One day in milliseconds, the maximum age that every LOAD request built by load() allows.
   */
  private static final long DAY = 86400000L;
  private final Application context = RuntimeEnvironment.getApplication();
  /**
   * The receiver fills this on the main looper, and handle() clears it first, so it only ever
   * holds the broadcasts of one request.
   */
  private final List<Intent> received = new ArrayList<>();
  private Podcast21308_PlaylistManager manager;
  private PodcastHost host;

  @Before
  public void setUp() {
    IntentFilter filter = new IntentFilter();
    for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
      filter.addAction(PREFIX+"broadcast."+b);
    }
    // A filter category does not narrow matching: an intent that carries no categories still
    // matches, so the manager's broadcasts are received either way.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        received.add(intent);
      }
    }, filter);
    // The manager's current playlist is static and is also read by Podcast21307's test and by
    // AudioService. Every test therefore starts from this seed with a fixed id, not from what an
    // earlier test left behind.
    Playlist.Builder seed = new Playlist.Builder(context);
    seed.id = "Podcast21308/podcast_playlist_1";
    Podcast21308_PlaylistManager.setCurrentPlaylist(seed.build());
    // Only onCreate runs here. Requests are passed straight to onHandleIntent on the test thread,
    // so each one has finished before handle() reads the broadcasts.
    manager = Robolectric.buildService(Podcast21308_PlaylistManager.class).create().get();
  }

  @After
  public void tearDown() {
    if (host != null) {
      host.stop();
    }
  }

  private void startHost(String... podcasts) throws Exception {
    // With no podcast names the host serves both feeds. The expanded URIs asserted below carry
    // this port, e.g. localhost:8097.
    host = new PodcastHost(PodcastHost.DEFAULT_PORT, podcasts);
    host.start();
  }

  /**
   * Builds an EXPAND request from the four parallel resource arrays of Podcast21308.
   * SAVE_AFTER_EXPANDING and FILENAME are what the first test relies on for the PLAYLIST_SAVED
   * broadcast and for the file it loads afterwards.
   */
  private Intent expand() {
    Intent intent = new Intent(PREFIX+"action.EXPAND");
    intent.putExtra(EXTRA+"FILES_RES_ID", R.array.Podcast21308_track_files);
    intent.putExtra(EXTRA+"TITLES_RES_ID", R.array.Podcast21308_track_titles);
    intent.putExtra(EXTRA+"DESCRIPTIONS_RES_ID", R.array.Podcast21308_track_descriptions);
    intent.putExtra(EXTRA+"TRACK_TYPES_RES_ID", R.array.Podcast21308_track_types);
    intent.putExtra(EXTRA+"FILENAME", FILE);
    return intent.putExtra(EXTRA+"SAVE_AFTER_EXPANDING", true);
  }

  /** Podcast21307's manager hands its expanded playlist to the service playing the list too. */
  @Test
  public void podcast21307ExpandReachesTheService() throws Exception {
    // The host serves both podcasts, so the Podcast21307 feed is reachable. This request has no
    // FILENAME or save extra.
    startHost();
    Playlist.Builder seed = new Playlist.Builder(context);
    seed.id = "Podcast21307/podcast_playlist_0";
    Podcast21307_PlaylistManager.setCurrentPlaylist(seed.build());
    ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
    // The service receives the playlist before expansion. The assertSame below then shows the
    // manager hands the new playlist instance to the service, since the service still holding its
    // old reference would fail.
    audio.get().setPlaylist(Podcast21307_PlaylistManager.getCurrentPlaylist());
    Intent expand = new Intent("com.zalvolor.ad3yarsaadgamidimp3.Podcast21307.PlaylistManager.action.EXPAND");
    expand.putExtra(EXTRA+"FILES_RES_ID", R.array.Podcast21307_track_files);
    expand.putExtra(EXTRA+"TITLES_RES_ID", R.array.Podcast21307_track_titles);
    expand.putExtra(EXTRA+"DESCRIPTIONS_RES_ID", R.array.Podcast21307_track_descriptions);
    expand.putExtra(EXTRA+"TRACK_TYPES_RES_ID", R.array.Podcast21307_track_types);
    // Podcast21307 has its own manager class and action prefix, but it reads the same EXTRA keys
    // as Podcast21308's manager.
    Robolectric.buildService(Podcast21307_PlaylistManager.class).create().get().onHandleIntent(expand);
    // Runs anything the manager posted to the main looper before the playlist is checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(3, Podcast21307_PlaylistManager.getCurrentPlaylist().size());
    assertSame(Podcast21307_PlaylistManager.getCurrentPlaylist(), audio.get().getPlaylist());
    audio.destroy();
  }

  private Intent load(String filename) {
    // A LOAD that accepts a saved playlist up to one day old; an older file is reported as STALE
    // instead of being loaded.
    return new Intent(PREFIX+"action.LOAD").putExtra(EXTRA+"FILENAME", filename).putExtra(EXTRA+"MAX_AGE_MILLISECS", DAY);
  }

  /** Handles one request and returns its broadcasts, as "NAME" or "NAME:STATUS". */
  private String handle(Intent intent) {
    received.clear();
    manager.onHandleIntent(intent);
    shadowOf(Looper.getMainLooper()).idle();
    StringBuilder text = new StringBuilder();
    for (Intent b : received) {
      // Strips PREFIX and "broadcast." from the action: PREFIX+"broadcast.PLAYLIST_NOT_LOADED"
      // with STATUS "STALE" becomes "PLAYLIST_NOT_LOADED:STALE". Names are joined by spaces in
      // arrival order, so every assertion also checks the order.
      text.append(' ').append(b.getAction().substring(PREFIX.length()+"broadcast.".length()));
      if (b.hasExtra(EXTRA+"STATUS")) {
        text.append(':').append(b.getStringExtra(EXTRA+"STATUS"));
      }
    }
    return text.toString().trim();
  }

  @Test
  public void expandFetchesTheFeedSavesItAndLoadsItBackUntilStale() throws Exception {
    startHost();
    // If these arrays did not describe an expandable list, the EXPAND below would not exercise the
    // feed fetch at all.
    assertTrue(Playlist.isExpandable(context, R.array.Podcast21308_track_types, R.array.Podcast21308_track_files));
    ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
    audio.get().setPlaylist(Podcast21308_PlaylistManager.getCurrentPlaylist());

    assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", handle(expand()));
    Playlist expanded = Podcast21308_PlaylistManager.getCurrentPlaylist();
    assertEquals(3, expanded.size());
    for (int i = 0; i < 3; i++) {
      AudioItem item = expanded.getItem(i);
      assertEquals("Podcast 21308, episode "+(i+1), item.title);
      assertEquals("http://localhost:8097/podcast21308/episode"+(i+1)+".wav", item.uri);
      // The duration comes from the feed's itunes:duration, which PodcastHost writes as 0:0i for
      // episode i. Episode 2, for example, reads 0:02 and gives 2.
      assertEquals(i+1, item.duration);
      assertTrue(item.isRemote() && item.description.contains("Episode "+(i+1)));
      // The date text is kept as the feed gave it and is used as the failure message. DateParser
      // must parse every episode's date, including the numeric-zone form this feed uses.
      assertNotNull(item.pubDate, DateParser.parse(item.pubDate));
    }
    assertSame(expanded, audio.get().getPlaylist());
    audio.destroy();
    assertTrue(context.getFileStreamPath(FILE).exists());

    // The file was just saved, so it is younger than DAY and loads as FRESH. The loaded playlist
    // equals the expanded one by content through isEqualTo, not by identity.
    assertEquals("PLAYLIST_LOADED", handle(load(FILE)));
    assertEquals(ExpandStatus.FRESH, Podcast21308_PlaylistManager.getStatus(context));
    assertTrue(Podcast21308_PlaylistManager.getCurrentPlaylist().isEqualTo(expanded));

    // Backdates the saved playlist by one day plus one hour and saves it again. Against load()'s
    // one-day limit, a 25-hour-old file makes the same LOAD end as NOT_LOADED with status STALE.
    expanded.lastModifiedMillis -= DAY+3600000L;
    new Playlist.PlaylistFile(expanded).save(context, FILE);
    assertEquals("PLAYLIST_NOT_LOADED:STALE", handle(load(FILE)));
  }

  @Test
  public void missingFileOrFeedIsReported() throws Exception {
    // No host is needed because a missing file is detected before any network use.
    assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", handle(load("none.json")));

    // Only podcast21307 is served, so the Podcast21308 feed gets a 404. Expansion ends in a single
    // ERROR broadcast and, although saving was requested, no file is written.
    startHost("podcast21307");
    assertEquals("ERROR:ERROR_EXPANDING", handle(expand()));
    assertFalse(context.getFileStreamPath(FILE).exists());
  }

  @Test
  public void cancelStopsAnExpansion() throws Exception {
    // The OS completes the TCP connection into this socket's backlog, but nothing ever reads or
    // replies. The feed request therefore hangs until cancel() ends it.
    try (ServerSocket silent = new ServerSocket(0)) {
      final Playlist.Expander expander = new Playlist.Expander("id", "title");
      final String feed = "http://localhost:"+silent.getLocalPort()+"/feed.xml";
      Thread worker = new Thread(new Runnable() {
        @Override
        public void run() {
          // The "feed" track type makes the expander fetch the URL as a feed. The other arrays
          // need one entry each to stay parallel with the files array.
          expander.addTracks(new String[] {feed}, new String[] {""}, new String[] {""}, new String[] {"feed"});
        }
      });
      worker.start();
      // Gives the worker 300 ms to connect and block. isExpanding() must be true at that point, or
      // the cancel below would prove nothing.
      Thread.sleep(300);
      assertTrue(expander.isExpanding());
      expander.cancel();
      // cancel() must free the hung read within five seconds, and a cancelled expander builds null
      // rather than a partial playlist.
      worker.join(5000);
      assertFalse(worker.isAlive());
      assertNull(expander.build());
    }

    // A valid file is saved first so that this LOAD would succeed but for the cancel.
    new Playlist.PlaylistFile(Podcast21308_PlaylistManager.getCurrentPlaylist()).save(context, FILE);
    // The cancel goes through onStartCommand rather than onHandleIntent. The LOAD handled next
    // then ends as ERROR with CANCELLED_LOADING, so the cancel still applies to a request that
    // arrives after it.
    manager.onStartCommand(new Intent(PREFIX+"action.CANCEL"), 0, 1);
    assertEquals("ERROR:CANCELLED_LOADING", handle(load(FILE)));
  }
}
