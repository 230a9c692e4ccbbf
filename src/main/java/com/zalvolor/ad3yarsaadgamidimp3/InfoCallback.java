/*
 * One-method listener that is handed a TrackInfo.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

/**
 * Receives a track's tags.
 */
interface InfoCallback {
  void onInfoLoaded(TrackInfo info);
}
