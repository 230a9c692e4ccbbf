/*
 * Runs one MediaPlayer for the tracks of the current Playlist. Commands arrive as start intents;
 * they are queued until the bind to AudioCacheService connects and then go through handle.
 * playTrack uses the cached file when the cache service reports the uri as downloaded, and
 * prepares the player asynchronously. onPrepared, onCompletion and onError then drive the
 * PlayerState. Every state change goes through setState, which copies the state into the playlist,
 * broadcasts it, restarts the one-second position ticker and updates the foreground notification.
 * A PLAY for another playlist fires that playlist's load PendingIntent and is replayed once
 * takePlaylist has installed the new playlist and PLAYLIST_LOADED arrives.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the items of a {@link Playlist} with a MediaPlayer: the downloaded file when
 * AudioCacheService has it, else the item's URL. Clients bind to it (START) and send it PLAY, PAUSE,
 * STOP, previous and next; it broadcasts its state, position, track, now-playing text and errors
 * through LocalBroadcastManager. The playlist managers reach the running instance through the
 * static onPlaylistLoaded / onPlaylistExpanded hooks.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
  public enum PlayerState {Preparing, Playing, Paused, Stopped}

  private static final String PREFIX = "com.zalvolor.ad3yarsaadgamidimp3.";
  private static final String ACTION_PLAY = PREFIX+"audio.action.PLAY";
  private static final String ACTION_PAUSE = PREFIX+"audio.action.PAUSE";
  private static final String ACTION_STOP = PREFIX+"audio.action.STOP";
  private static final String ACTION_PREVIOUS = PREFIX+"audio.action.PREVIOUS";
  private static final String ACTION_NEXT = PREFIX+"audio.action.NEXT";
  private static final int NOTIFICATION_ID = 1;

  /** The running service, null when none runs. */
  private static volatile AudioService running;

  /** The kind of player its clients drive (they all use 2); PLAY's PLAYER_TYPE also sets it. */
  public int playerType;
  /** Index of the loaded track in the playlist, -1 with none. */
  public int currentTrackIndex = -1;

  /**
   * Replaced on the main thread but volatile for readers on other threads; methods copy it into a
   * local once, so the null check and the later use see the same instance.
   */
  private volatile Playlist playlist;
  private PlayerState state = PlayerState.Stopped;
  private MediaPlayer player;
  /**
   * True from onPrepared until the player is released; position, duration and direct seeking all
   * depend on it.
   */
  private boolean prepared;
  private AudioItem currentItem;
  private String trackTitle;
  private boolean fromCache;
  /**
   * Position in ms that onPrepared applies; -1 or 0 starts the track from the beginning.
   */
  private int seekOnPrepared;
  private boolean notificationEnabled = true;
  private LocalBroadcastManager broadcastManager;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private AudioCacheService cacheService;
  /**
   * Records whether bindService succeeded, so onDestroy unbinds only a binding that exists.
   */
  private boolean cacheBound;
  /** Commands that came before the cache service connected, handled once it has. */
  private List<Intent> waitingForCache;
  /** A PLAY for a playlist the service does not hold, waiting for its manager to load it. */
  private Intent waitingForPlaylist;
  private BroadcastReceiver playlistReceiver;

  private final ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      if (binder instanceof ServiceBinder) {
        // Only a ServiceBinder is accepted; any other binder leaves cacheService null, so tracks
        // play from their URLs.
        cacheService = (AudioCacheService) ((ServiceBinder<?>) binder).serviceRef.get();
      }
      // The queue is cleared before the replay, so onStartCommand stops queuing and any command
      // from now on is handled directly.
      List<Intent> waiting = waitingForCache;
      waitingForCache = null;
      if (waiting != null) {
        for (Intent intent : waiting) {
          handle(intent);
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Later tracks play from their URLs, because playTrack sees no cache service.
      cacheService = null;
    }
  };

  private final Runnable positionTicker = new Runnable() {
    @Override
    public void run() {
      if (state == PlayerState.Playing) {
        broadcastPosition();
        // Reposts itself every second only while Playing; setState removes it on every change.
        handler.postDelayed(this, 1000);
      }
    }
  };

  @Override
  public void onCreate() {
    super.onCreate();
    running = this;
    broadcastManager = LocalBroadcastManager.getInstance(this);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The same channel AudioCacheService creates for its downloads
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
          "audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
    }
    // If binding fails, no queue is created, so commands are handled at once without the cache.
    cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    if (cacheBound) {
      waitingForCache = new ArrayList<>();
    }
  }

  @Override
  public void onDestroy() {
    running = null;
    handler.removeCallbacks(positionTicker);
    releasePlayer();
    stopWaitingForPlaylist();
    if (cacheBound) {
      unbindService(cacheConnection);
    }
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent is ignored; START_NOT_STICKY means a killed service is not restarted just to
    // receive a null intent.
    if (intent != null) {
      if (waitingForCache != null) {
        waitingForCache.add(intent);
      } else {
        handle(intent);
      }
    }
    return START_NOT_STICKY;
  }

  private void handle(Intent intent) {
    String action = intent.getAction();
    if (ACTION_PLAY.equals(action)) {
      // A PLAY without PLAYER_TYPE keeps the current type.
      playerType = intent.getIntExtra(PREFIX+"extra.PLAYER_TYPE", playerType);
      String id = intent.getStringExtra(PREFIX+"extra.PLAYLIST_ID");
      PendingIntent load = intent.getParcelableExtra(PREFIX+"extra.PLAYLIST_LOAD_INTENT");
      Playlist list = playlist;
      // Only a PLAY that names another playlist, with both an id and a load intent, waits for a
      // load; without them it plays the held playlist, and with no playlist held it is dropped.
      if (id != null && load != null && (list == null || !id.equals(list.id))) {
        waitForPlaylist(intent, load);
      } else if (list != null) {
        // TRACK_INDEX defaults to the playlist's current index and SEEK_TO to -1, so a bare PLAY
        // resumes or restarts the current track.
        play(intent.getIntExtra(PREFIX+"extra.TRACK_INDEX", list.getCurrentIndex()), intent.getIntExtra(PREFIX+"extra.SEEK_TO", -1),
            intent.getStringExtra(PREFIX+"extra.TITLE"));
      }
    } else if (ACTION_PAUSE.equals(action)) {
      pause();
    } else if (ACTION_STOP.equals(action)) {
      stop();
    } else if (ACTION_NEXT.equals(action)) {
      Playlist list = playlist;
      // When next reports no track, playback stops; PREVIOUS with no earlier track leaves playback
      // as it is.
      if (list != null && list.next(Playlist.AdvanceReason.MANUAL)) {
        playTrack(list.getCurrentIndex(), -1, null);
      } else {
        stop();
      }
    } else if (ACTION_PREVIOUS.equals(action)) {
      Playlist list = playlist;
      if (list != null && list.previous()) {
        playTrack(list.getCurrentIndex(), -1, null);
      }
    }
  }

  /** Resumes the loaded track at index (seeking when seekTo >= 0), else loads that track. */
  private void play(int index, int seekTo, String title) {
    // Example: paused on track 3, a PLAY with index 3 and seek 5000 seeks and resumes the same
    // player; index 4, or a stopped player, loads track 4 from scratch.
    if (state != PlayerState.Stopped && index == currentTrackIndex) {
      if (seekTo >= 0) {
        seekTo(seekTo);
      }
      if (state == PlayerState.Paused) {
        player.start();
        setState(PlayerState.Playing);
      }
    } else {
      playTrack(index, seekTo, title);
    }
  }

  private void playTrack(int index, int seekTo, String title) {
    Playlist list = playlist;
    AudioItem item = list != null ? list.getItem(index) : null;
    // A missing index or a FEED entry returns early and leaves the current track playing.
    if (item == null || item.isDisabled()) {
      return;
    }
    // The old player is released first, so two players never play at once.
    releasePlayer();
    list.setCurrentIndex(index);
    currentTrackIndex = index;
    currentItem = item;
    trackTitle = title != null ? title : item.title;
    seekOnPrepared = seekTo;
    // Decided once per track: the cached file is used only when the cache service is connected and
    // reports the uri as downloaded.
    fromCache = cacheService != null && cacheService.isDownloaded(item.uri);
    player = new MediaPlayer();
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    // Listeners hear about the new track before preparation, so they can update while the player
    // is still Preparing.
    broadcast(new Intent(PREFIX+"broadcast.TRACK_CHANGED").putExtra(PREFIX+"extra.TRACK_INDEX", index));
    broadcast(new Intent(PREFIX+"broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX+"extra.TITLE", trackTitle));
    try {
      player.setDataSource(fromCache ? cacheService.getFilePath(item.uri) : item.uri);
      // prepareAsync returns at once; playback starts in onPrepared, and a failure arrives through
      // onError.
      player.prepareAsync();
      setState(PlayerState.Preparing);
    } catch (IOException | RuntimeException e) {
      // A bad path or URL fails here, and fail ends playback.
      fail(e.getMessage() != null ? e.getMessage() : e.toString());
    }
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    prepared = true;
    // Only positive positions are sought, so 0 and -1 both start at the beginning.
    if (seekOnPrepared > 0) {
      mp.seekTo(seekOnPrepared);
    }
    mp.start();
    setState(PlayerState.Playing);
  }

  /** The next track by the playlist's repeat and shuffle modes; none stops. */
  @Override
  public void onCompletion(MediaPlayer mp) {
    Playlist list = playlist;
    if (list != null && list.next(Playlist.AdvanceReason.COMPLETED)) {
      playTrack(list.getCurrentIndex(), -1, null);
    } else {
      stop();
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    fail("MediaPlayer error "+what+" ("+extra+")");
    // Returning true marks the error as handled, so MediaPlayer does not go on to call
    // onCompletion, which would advance to the next track.
    return true;
  }

  private void fail(String message) {
    // Listeners receive the message wrapped in R.string.error_message before stop resets the
    // service.
    broadcast(new Intent(PREFIX+"broadcast.ERROR").putExtra(PREFIX+"extra.ERROR_MESSAGE", getString(R.string.error_message, message)));
    stop();
  }

  private void pause() {
    if (state == PlayerState.Playing) {
      player.pause();
      setState(PlayerState.Paused);
      broadcastPosition();
    }
  }

  private void stop() {
    releasePlayer();
    setState(PlayerState.Stopped);
    // currentItem is cleared before the broadcast, so the text sent is R.string.no_track.
    currentItem = null;
    currentTrackIndex = -1;
    broadcast(new Intent(PREFIX+"broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX+"extra.TITLE", getTrackTitle()));
    // stopSelf ends only the started state; a service still bound by clients stays alive until
    // they unbind.
    stopSelf();
  }

  private void releasePlayer() {
    if (player != null) {
      player.release();
      player = null;
    }
    prepared = false;
  }

  /** Sets the state, kept with the playlist too, broadcasts it and shows or removes the notification. */
  private void setState(PlayerState newState) {
    state = newState;
    Playlist list = playlist;
    if (list != null) {
      list.playerState = newState;
    }
    // In stop this runs before currentItem is cleared, so the STATE_CHANGED for Stopped still
    // carries the last track.
    broadcast(new Intent(PREFIX+"broadcast.STATE_CHANGED").putExtra(PREFIX+"extra.STATE", newState.name())
        .putExtra(PREFIX+"extra.PLAYER_TYPE", playerType).putExtra(PREFIX+"extra.CURRENT_ITEM", currentItem));
    // The ticker is always removed first, so at most one is pending; it starts again one second
    // after entering Playing.
    handler.removeCallbacks(positionTicker);
    if (newState == PlayerState.Playing) {
      handler.postDelayed(positionTicker, 1000);
    }
    updateNotification();
  }

  /** A foreground notification while preparing or playing, opening the playlist's episode screen. */
  private void updateNotification() {
    Playlist list = playlist;
    if (!notificationEnabled || list == null || (state != PlayerState.Preparing && state != PlayerState.Playing)) {
      // When Paused, the service leaves the foreground but keeps the notification; when Stopped,
      // or with notifications turned off, the notification is removed.
      stopForeground(state == PlayerState.Stopped || !notificationEnabled);
      return;
    }
    // Expanded playlists have no activityClassName: their screens are named after the ownerTag
    String screen = list.activityClassName != null ? list.activityClassName : PREFIX+list.ownerTag+"_Episode";
    // SINGLE_TOP reuses the episode screen if it is already on top; the index is passed under the
    // plain key "TRACK_INDEX", without the package prefix.
    Intent open = new Intent().setClassName(this, screen).putExtra("TRACK_INDEX", currentTrackIndex)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
        .setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(getTrackTitle()).setContentText(list.title)
        .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
        .setOngoing(true).build());
  }

  private void broadcastPosition() {
    // FILE carries the current uri, or null when there is no track; the position is -1 before the
    // track is prepared.
    broadcast(new Intent(PREFIX+"broadcast.POSITION_CHANGED").putExtra(PREFIX+"extra.SEEK_POSITION", getPosition())
        .putExtra(PREFIX+"extra.FILE", currentItem != null ? currentItem.uri : null));
  }

  private void broadcast(Intent intent) {
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Sends the PLAY's load intent and plays once that manager has loaded the playlist
   * (onPlaylistLoaded gives it to this service, then PLAYLIST_LOADED arrives). Not loaded, or an
   * error, drops the PLAY.
   */
  private void waitForPlaylist(Intent play, PendingIntent load) {
    // Only one PLAY waits at a time; a newer one replaces the older one along with its receiver.
    stopWaitingForPlaylist();
    waitingForPlaylist = play;
    // The actions are the manager's PLAYLIST_MANAGER_PREFIX followed by broadcast.PLAYLIST_LOADED,
    // PLAYLIST_NOT_LOADED or ERROR.
    String prefix = play.getStringExtra(PREFIX+"extra.PLAYLIST_MANAGER_PREFIX")+"broadcast.";
    IntentFilter filter = new IntentFilter(prefix+"PLAYLIST_LOADED");
    filter.addAction(prefix+"PLAYLIST_NOT_LOADED");
    filter.addAction(prefix+"ERROR");
    // An intent that carries CATEGORY_DEFAULT, as the broadcasts in this package do, matches only
    // a filter that lists that category.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    playlistReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        Intent play = waitingForPlaylist;
        stopWaitingForPlaylist();
        Playlist list = playlist;
        // Any of the three actions ends the wait, but the PLAY is replayed only on PLAYLIST_LOADED
        // and only if the held playlist now has the awaited id, so handle plays it instead of
        // waiting again.
        if (intent.getAction().endsWith("PLAYLIST_LOADED") && list != null
            && list.id.equals(play.getStringExtra(PREFIX+"extra.PLAYLIST_ID"))) {
          handle(play);
        }
      }
    };
    broadcastManager.registerReceiver(playlistReceiver, filter);
    try {
      // The receiver is registered before the send, so a quick reply cannot be missed.
      load.send();
    } catch (PendingIntent.CanceledException e) {
      // A cancelled PendingIntent drops the waiting PLAY.
      stopWaitingForPlaylist();
    }
  }

  private void stopWaitingForPlaylist() {
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    waitingForPlaylist = null;
  }

  private boolean isWaitingFor(Playlist list) {
    Intent play = waitingForPlaylist;
    return play != null && list.id != null && list.id.equals(play.getStringExtra(PREFIX+"extra.PLAYLIST_ID"));
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  /** Takes this playlist instance; the loaded track keeps its index in it (-1 when not in it). */
  public void setPlaylist(Playlist playlist) {

    this.playlist = playlist;
    // The index is looked up again because the item may sit elsewhere in the new list; with -1, a
    // later PLAY loads the track instead of resuming, since play compares indexes.
    currentTrackIndex = playlist != null && currentItem != null ? playlist.indexOf(currentItem) : -1;
  }

  public PlayerState getState() {
    return state;
  }

  public boolean isPlaying() {
    return state == PlayerState.Playing;
  }

  public boolean isPaused() {
    return state == PlayerState.Paused;
  }

  public boolean isPreparing() {
    return state == PlayerState.Preparing;
  }

  /** True while the loaded track's duration and position are known (playing or paused). */
  public boolean isPrepared() {
    return prepared;
  }

  public boolean hasTrack() {
    return currentItem != null;
  }

  /** The loaded track, AudioItem.empty() with none. */
  public AudioItem getCurrentItem() {
    return currentItem != null ? currentItem : AudioItem.empty();
  }

  /** The now-playing title, R.string.no_track with no track. */
  public String getTrackTitle() {
    return currentItem != null ? trackTitle : getString(R.string.no_track);
  }

  public boolean isStreaming() {
    return currentItem != null && !fromCache && currentItem.isRemote();
  }

  public boolean isPlayingFromCache() {
    return currentItem != null && fromCache;
  }

  /** Position in ms, -1 with no prepared track. */
  public int getPosition() {
    return prepared ? player.getCurrentPosition() : -1;
  }

  /** Duration in ms, 0 with no prepared track. */
  public int getDuration() {
    return prepared ? player.getDuration() : 0;
  }

  /** Seeks the loaded track, or the one being prepared once it is ready. */
  public void seekTo(int ms) {
    if (prepared) {
      // Seeking a playing or paused track broadcasts the new position at once instead of waiting
      // for the ticker.
      player.seekTo(ms);
      broadcastPosition();
    } else {
      seekOnPrepared = ms;
    }
  }

  public void setRepeatMode(Playlist.RepeatMode repeatMode) {
    Playlist list = playlist;
    if (list != null) {
      // The mode is stored on the playlist; without a playlist the call does nothing.
      list.repeatMode = repeatMode;
    }
  }

  public Playlist.ShuffleMode getShuffleMode() {
    Playlist list = playlist;
    return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  /** Whether a playback notification is shown (the default) while preparing or playing. */
  public void setNotificationEnabled(boolean enabled) {
    notificationEnabled = enabled;
    // Takes effect at once: disabling notifications while playing takes the notification down.
    updateNotification();
  }

  /** An active service is started, so it keeps playing when its clients unbind; an inactive one stops once stopped. */
  public void setActive(boolean active) {
    if (active) {
      // The start intent has no action, so handle ignores it; it only puts the service in the
      // started state.
      startService(new Intent(this, AudioService.class));
    } else if (state == PlayerState.Stopped) {
      // While a track is loaded the service stays; stop calls stopSelf later.
      stopSelf();
    }
  }

  public String getPlayAction() {
    return ACTION_PLAY;
  }

  public String getPauseAction() {
    return ACTION_PAUSE;
  }

  public String getStopAction() {
    return ACTION_STOP;
  }

  public String getPrevAction() {
    return ACTION_PREVIOUS;
  }

  public String getNextAction() {
    return ACTION_NEXT;
  }

  /** Called on a manager's worker thread with the playlist it loaded. */
  static void onPlaylistLoaded(Playlist playlist) {
    takePlaylist(playlist);
  }

  /** Called on a manager's worker thread with the playlist it expanded. */
  static void onPlaylistExpanded(Playlist playlist) {
    takePlaylist(playlist);
  }

  /**
   * The running service takes the playlist, on the main thread, when it plays the same one: it
   * keeps its current track (looked up by item, then by uri) and player state. A playlist a PLAY
   * waits for is taken as it is.
   */
  private static void takePlaylist(final Playlist newPlaylist) {
    final AudioService service = running;
    if (service == null || newPlaylist == null) {
      return;
    }
    // All changes happen on the main thread, where handle and the player callbacks also run, so
    // the service's fields are updated from that one thread.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        Playlist old = service.playlist;
        // A playlist that a PLAY is waiting for, and that is not the held one, is taken as it is;
        // the PLAYLIST_LOADED receiver then replays the PLAY.
        if (service.isWaitingFor(newPlaylist) && !newPlaylist.isSamePlaylist(old)) {
          service.setPlaylist(newPlaylist);
          return;
        }
        // A different playlist, or the very same instance, is ignored; only a new instance of the
        // held playlist is merged.
        if (!newPlaylist.isSamePlaylist(old) || old == newPlaylist) {
          return;
        }
        AudioItem current = old.getCurrentItem();
        if (current != null) {
          int index = newPlaylist.indexOf(current);
          // Falls back to a lookup by uri when the item is not found as it is.
          if (index == -1) {
            index = newPlaylist.indexOf(current.uri);
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The player state is carried over so the new playlist reports what the player is doing;
        // setPlaylist then recomputes currentTrackIndex.
        newPlaylist.playerState = old.playerState;
        service.setPlaylist(newPlaylist);
      }
    });
  }
}
