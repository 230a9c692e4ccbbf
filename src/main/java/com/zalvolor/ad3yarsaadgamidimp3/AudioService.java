package com.zalvolor.ad3yarsaadgamidimp3;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Plays the items of a {@link Playlist}. The playlist managers reach the running instance through
 * the static onPlaylistLoaded / onPlaylistExpanded hooks.
 */
public class AudioService extends Service {
  public enum PlayerState {Preparing, Playing, Paused, Stopped}

  /** The running service, null when none runs. */
  private static volatile AudioService running;

  private volatile Playlist playlist;

  @Override
  public void onCreate() {
    super.onCreate();
    running = this;
  }

  @Override
  public void onDestroy() {
    running = null;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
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
   * keeps its current track (looked up by item, then by uri) and player state.
   */
  private static void takePlaylist(final Playlist newPlaylist) {
    final AudioService service = running;
    if (service == null || newPlaylist == null) {
      return;
    }
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        Playlist old = service.playlist;
        if (!newPlaylist.isSamePlaylist(old) || old == newPlaylist) {
          return;
        }
        AudioItem current = old.getCurrentItem();
        if (current != null) {
          int index = newPlaylist.indexOf(current);
          if (index == -1) {
            index = newPlaylist.indexOf(current.uri);
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playerState = old.playerState;
        service.setPlaylist(newPlaylist);
      }
    });
  }
}
