/*
 * Forwards a track-info result for one item to its owning screen: on success it calls
 * showTrackInfo with the item and the downloaded metadata; on failure it only records the failed
 * source in lastFailedUri and drops the exception.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

final class TrackDownloadListener implements TrackInfoTask.Callback
{
   final Podcast21308 podcast;
   final AudioItem item;

   TrackDownloadListener(final Podcast21308 podcast, final AudioItem item)
   {
	  this.podcast = podcast;
	  this.item = item;
   }

   @Override
   public final void onTrackInfoReady(final Download metadata)
   {
	  podcast.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onTrackInfoError(final Exception e, final String failedSource)
   {
	  podcast.lastFailedUri = failedSource;
   }
}
