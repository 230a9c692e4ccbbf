/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each result to local broadcast receivers. onHandleIntent routes by action:
 * loading reads a playlist file and checks its age, expansion builds a new playlist from the
 * current one plus four string-array resources, and saving writes a playlist to a named file. Each
 * step records an ExpandStatus both in a field and in private shared preferences, so the static
 * is* queries can read it without a service instance. The static currentPlaylist links the steps:
 * a load or expansion replaces it, and expand and save read it. Cancel requests skip the queue
 * through onStartCommand.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving Podcast21308 playlists in a background service.
 */

public class Podcast21308_PlaylistManager extends IntentService {
  /**
   * Shared root for every action and broadcast name below; receivers must build the same strings
   * to match the broadcasts this service sends.
   */
  public static String getActionPrefix() {
    return "com.zalvolor.ad3yarsaadgamidimp3.Podcast21308.PlaylistManager.";
  }

  private static final String ACTION_LOAD = getActionPrefix()+"action.LOAD";
  private static final String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";
  private static final String ACTION_SAVE = getActionPrefix()+"action.SAVE";
  private static final String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";
  /**
   * Name of the private preferences file that holds the last status under SP_KEY_STATUS, which
   * getStatus reads back.
   */
  private static final String SP_PREFIX = "com.zalvolor.ad3yarsaadgamidimp3.Podcast21308.PlaylistManager";
  private static final String SP_KEY_STATUS = "STATUS";
  private static final String BROADCAST_PREFIX = getActionPrefix()+"broadcast.";
  private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";
  private static final String EXTRA_PREFIX = "com.zalvolor.ad3yarsaadgamidimp3.PlaylistManager.extra.";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
  /**
   * One day, 86,400,000 ms; used only when a load intent carries no max-age extra, since
   * createLoadIntent always puts 0.
   */
  static final long DEFAULT_MAX_AGE_MILLISECS = AlarmManager.INTERVAL_DAY;

  /**Status of the last operation; it is also stored in the shared preferences.*/
  private volatile ExpandStatus status = ExpandStatus.UNKNOWN;

  private LocalBroadcastManager broadcastManager;

  /**
   * Reads the status the service last committed, so callers can check progress without a service
   * instance; returns UNKNOWN when nothing has been stored yet.
   */
  static ExpandStatus getStatus(ContextWrapper context) {
    ExpandStatus status = ExpandStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences(SP_PREFIX, Context.MODE_PRIVATE);
    if (preferences != null && preferences.contains(SP_KEY_STATUS)) {
      // The stored text is an ExpandStatus name written by saveStatusPref, and valueOf turns it
      // back into the constant.
      status = ExpandStatus.valueOf(preferences.getString(SP_KEY_STATUS, ExpandStatus.UNKNOWN.name()));
    }

    return status;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    ExpandStatus status = getStatus(context);
    return status == ExpandStatus.LOADING || status == ExpandStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == ExpandStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    ExpandStatus status = getStatus(context);
    return status == ExpandStatus.SAVING || status == ExpandStatus.EXPANDING;
  }

  /**Playlist most recently loaded, expanded or set.*/
  private static Playlist currentPlaylist;

  /**
   * Set on the main thread by a cancel intent and read on the worker thread, hence volatile; the
   * expand path checks it before building.
   */
  private volatile boolean cancelled;

  private volatile Playlist.PlaylistFile file;//Used to load and save a playlist in a background thread so we can cancel it if requested.

  private volatile Playlist.Expander expander;//Used to expand a playlist in a background thread so we can cancel it if requested.

  /**
   * Builds an explicit intent for this service; the load it requests never reports STALE.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Podcast21308_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);//0 means never stale
    return intent;
  }

  /**Loads a {@link Playlist} if one exists at {@code filename} and is not older than {@code maxAgeMillisecs}.
   * @param filename Name of the playlist file.
   * @param maxAgeMillisecs If 0 or negative, will load the file, no matter how old it is.
   * @return The loaded {@link Playlist}, or null if it was not loaded.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;

    // Kept in the field rather than a local so onStartCommand and onDestroy can mark this load
    // cancelled while it runs.
    file = new Playlist.PlaylistFile();
    if (file != null) {
      try {
        // Taken before loading, so the time spent reading is not counted in the file's age.
        long currentTimeMillis = System.currentTimeMillis();
        file.load(this, filename);
        if (!file.isCancelled() && !file.hasFailed()) {
          long fileAgeMillis = currentTimeMillis-file.lastModifiedMillis;
          // Example: with a max age of one day (86,400,000) a file modified 90,000,000 ms ago is
          // STALE; a negative age, from a modification time in the future, is also STALE; a max
          // age of 0 or less skips the test.
          if (maxAgeMillisecs > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillisecs)) {
            setStatus(ExpandStatus.STALE);
          } else {
            // Only a file that passed the age test becomes a Playlist, and AudioService hears of
            // it before the caller broadcasts it.
            playlist = file.createPlaylist(this);
            setStatus(ExpandStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException e) {
        // Status only; nothing is broadcast here, and onHandleIntent sends this status with its
        // not-loaded broadcast.
        setStatus(ExpandStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(ExpandStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  public Podcast21308_PlaylistManager() {
    super("Podcast21308_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Fetched once per service instance; every send method relies on it being set before
    // onHandleIntent runs.
    broadcastManager = LocalBroadcastManager.getInstance(this);

  }

  @Override
  public void onDestroy() {
    if (status != ExpandStatus.SAVING &&//Don't cancel from file save...user must explicitly cancel that!
        file != null && (file.isLoading() || file.isSaving())) {
      file.state = Playlist.PlaylistFile.FileState.CANCELLED;
    }

    // A finished expander is left alone; only a queued or running expansion is cancelled on
    // shutdown.
    if (expander != null && (expander.isQueued() || expander.isExpanding())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // Handled here on the main thread because onHandleIntent runs queued intents one at a time,
      // so a cancel placed in that queue would wait until the running operation had finished.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (file != null) {file.state = Playlist.PlaylistFile.FileState.CANCELLED;}//cancel file operation
        if (expander != null) {expander.cancel();}//cancel expansion operation
        stopSelf();
      }
    }

    // The cancel intent is still passed on and queued, where onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Set before any work so getStatus and isLoadingOrExpanding report progress to other
        // components straight away.
        setStatus(ExpandStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        Playlist playlist = null;

        if (filename == null || "".equals(filename)) {
          setStatus(ExpandStatus.ERROR_LOADING);
          sendError(filename, null);
        } else {
          playlist = loadPlaylist(filename, maxAgeMilliSecs);
          // Any cancel source counts: the service flag, the file, or an expander left from an
          // earlier expansion by this instance.
          if (cancelled
              || (file != null && file.isCancelled())
              || (expander != null && expander.isCancelled())) {
            setStatus(ExpandStatus.CANCELLED_LOADING);
            sendError(filename, null);//no playlist ID is sent on cancel
            return;
          }

          if (playlist != null) {
            sendPlaylistLoaded(filename, playlist);
          } else {
            // The status carried here tells receivers why nothing loaded, such as STALE or
            // NOT_FOUND.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(ExpandStatus.EXPANDING);
        // Expansion always starts from the static current playlist, so a load or
        // setCurrentPlaylist must come first; with none, the final else branch reports
        // ERROR_EXPANDING with no ID.
        final Playlist playlist = currentPlaylist;
        if (playlist != null) {
          final String playlistID = playlist.id;
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A missing filename is null, which passes this empty-string test; savePlaylist then
          // rejects it and reports ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filename) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

          Playlist expandedPlaylist = null;
          if (cancelled) {
            setStatus(ExpandStatus.CANCELLED_EXPANDING);
            sendError(null, playlist.id);
            return;
          } else {
            Resources res = getResources();
            if (res != null) {
              expander = new Playlist.Expander(playlist.id, playlist.title);
              if (expander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                // Metadata is copied from the current playlist so the expanded one keeps its
                // description, image, author and category.
                Playlist.Expander playlistExpander = expander;
                playlistExpander.description = playlist.description;
                playlistExpander.imageUrl = playlist.imageUrl;
                playlistExpander.author = playlist.author;
                playlistExpander.category = playlist.category;
                // While this runs, a cancel from onStartCommand or onDestroy reaches the expander
                // through its field.
                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // A cancelled expander wins over a result, so any playlist it built is discarded.
          if (expander != null && expander.isCancelled()) {
            setStatus(ExpandStatus.CANCELLED_EXPANDING);
            sendError(null, playlistID);
          } else if (expandedPlaylist != null) {
            // Order matters: status, then AudioService, then the broadcast that makes the expanded
            // playlist current, then the optional save, whose statuses replace EXPANDED.
            setStatus(ExpandStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            sendPlaylistExpanded(expandedPlaylist);
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(ExpandStatus.ERROR_EXPANDING);
            sendError(null, playlistID);
          }
        } else {
          setStatus(ExpandStatus.ERROR_EXPANDING);
          sendError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(ExpandStatus.SAVING);
        // Saves whatever playlist is current when this queued intent runs, not when it was sent.
        final Playlist playlist = currentPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        //cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Every status change goes to both the volatile field, used by this instance and its broadcasts,
   * and shared preferences, used by the static queries.
   */
  private void setStatus(ExpandStatus status) {
    this.status = status;
    saveStatusPref(SP_KEY_STATUS, status);
  }

  /**
   * A null playlist or a null or empty filename ends in ERROR_SAVING; so does an IOException,
   * after its stack trace is printed.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    boolean success = false;

    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(ExpandStatus.SAVING);
      try {
        // Held in the field so an explicit cancel can reach the save; onDestroy leaves it alone
        // while the status is SAVING.
        file = new Playlist.PlaylistFile(playlist);
        file.save(this, filename);
        success = true;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    if (success) {
      setStatus(ExpandStatus.SAVED);
      sendPlaylistSaved(filename);
    } else {
      setStatus(ExpandStatus.ERROR_SAVING);
      sendError(filename, null);
    }
  }

  private void sendPlaylistLoaded(String filename, Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Made current before broadcasting so receivers that call getCurrentPlaylist see the new
      // playlist.
      currentPlaylist = playlist;
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Lets other components supply the playlist that later expand and save requests work on.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  private void sendPlaylistExpanded(Playlist expandedPlaylist) {
    if (expandedPlaylist != null) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      currentPlaylist = expandedPlaylist;
      intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void sendPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void saveStatusPref(String key, ExpandStatus value) {
    SharedPreferences preferences = getSharedPreferences(SP_PREFIX, Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously, so the status is stored before the broadcast that follows
        // it is sent.
        editor.commit();
      }
    }
  }

  private void sendError(String filename, String playlistID) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Receivers tell failures apart by this status; filename and playlist ID are added only when
    // known.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistID != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    }

    broadcastManager.sendBroadcast(intent);
  }

}
