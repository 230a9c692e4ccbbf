/*
 * A Runnable that shows the item's info with Download.empty(), giving the same result as a failed
 * fetch in StreamCallback.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

/**
 * Shows a track's info without a fetch, for when the fetch could not start.
 */
final class TrackInfoFallback implements Runnable {
  private final Podcast21307 podcast;
  private final AudioItem item;

  TrackInfoFallback(Podcast21307 podcast, AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public void run() {
    // Empty statistics are passed in, so the screen shows the track without waiting for any fetch.
    podcast.showTrackInfo(item, Download.empty());
  }
}
