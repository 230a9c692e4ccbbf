/*
 * Per-uri lookup of a track's stored position and cache state, read by list rows. Its
 * AudioCacheListener callback reports each state change with the uri it belongs to.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

/**
 * Gives a playlist view the cache state and stored position of its items.
 */
public interface PlaylistHolder {
  int getProgress(String uri);

  CacheItem.CacheState getStatus(String uri);

  interface AudioCacheListener {
    void onStatusChanged(String uri, CacheItem.CacheState status);
  }
}
