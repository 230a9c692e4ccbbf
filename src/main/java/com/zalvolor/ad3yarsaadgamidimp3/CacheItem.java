/*
 * Holds the cache record of one uri, and CacheState pairs each state with the resource id of its
 * display label.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

import android.content.Context;

/**
 * One entry of an AudioCacheMap: the cached file of a uri, its state and the playback position.
 */
public class CacheItem {
  /**
   * Each constant carries a string resource id, so adding a state also needs its label resource.
   */
  public enum CacheState {
    NONE(R.string.cache_state_none),
    QUEUED(R.string.cache_state_queued),
    DOWNLOADING(R.string.cache_state_downloading),
    DOWNLOADED(R.string.cache_state_downloaded),
    STREAMING(R.string.cache_state_streaming),
    PLAYING(R.string.cache_state_playing),
    PAUSED(R.string.cache_state_paused),
    STOPPED(R.string.cache_state_stopped),
    READY(R.string.cache_state_ready),
    CANCELLED(R.string.cache_state_cancelled),
    ERROR(R.string.cache_state_error);

    private final int labelId;

    CacheState(int labelId) {
      this.labelId = labelId;
    }

    /**
     * Resolves the label through the given context, so the text matches that context's locale
     * configuration.
     */
    public String getDisplayText(Context context) {
      return context.getString(labelId);
    }
  }

  public String fileName = "";
  /**
   * A new item starts in NONE, with no file name or temp path.
   */
  public CacheState state = CacheState.NONE;
  public boolean pinned; // The file is downloaded
  int progress; // Playback position in ms
  String tempPath = "";

  /**
   * Returns a new instance on every call, so callers may change it freely.
   */
  static CacheItem createEmpty() {
    return new CacheItem();
  }
}
