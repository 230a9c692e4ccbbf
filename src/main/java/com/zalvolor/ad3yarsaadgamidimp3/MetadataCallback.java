/*
 * Both outcomes end in Podcast21307.showTrackInfo for the same item, so the info always shows and
 * only the Download passed differs.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

/**
 * Podcast21307's callback for a live stream's statistics. A failed uri is kept in lastFailedUri, so
 * the next request for it skips the fetch; the info then shows without statistics.
 */
final class MetadataCallback implements TrackInfoTask.Callback {
  private final Podcast21307 podcast;
  private final AudioItem item;

  MetadataCallback(Podcast21307 podcast, AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public void onTrackInfoReady(Download download) {
    podcast.showTrackInfo(item, download);
  }

  @Override
  public void onTrackInfoError(Exception e, String failedSource) {
    podcast.lastFailedUri = failedSource;
    // Passes the shared empty instance, which the receiver can tell apart by identity.
    podcast.showTrackInfo(item, Download.empty());
  }
}
