/*
 * Both outcomes of a track-info fetch end in podcast.showTrackInfo for the same item. A failure
 * shows the item with empty statistics instead of an error.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

/**
 * Podcast21307's callback for a file or asset track: its info shows, with statistics when there
 * are any, also when the media could not be read.
 */
final class StreamCallback implements TrackInfoTask.Callback {
  private final Podcast21307 podcast;
  private final AudioItem item;

  StreamCallback(Podcast21307 podcast, AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public void onTrackInfoReady(Download download) {
    podcast.showTrackInfo(item, download);
  }

  @Override
  public void onTrackInfoError(Exception e, String failedSource) {
    // The exception and the failed source are dropped; Download.empty() shows the track without
    // statistics.
    podcast.showTrackInfo(item, Download.empty());
  }
}
