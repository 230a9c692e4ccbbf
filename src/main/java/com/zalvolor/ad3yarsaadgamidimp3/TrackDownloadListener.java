package com.zalvolor.ad3yarsaadgamidimp3;

final class TrackDownloadListener implements TrackInfoDownloader.DownloadListener
{
   final Podcast21308 podcast;
   final AudioItem item;

   TrackDownloadListener(final Podcast21308 podcast, final AudioItem item)
   {
	  this.podcast = podcast;
	  this.item = item;
   }

   @Override
   public final void onComplete(final TrackMetadata metadata)
   {
	  Podcast21308.access$2700(this.podcast, this.item, metadata);
   }

   @Override
   public final void onError(final String html, final int reason)
   {
	  // The html is kept only for reasons -3 and -1. Other reasons leave lastBadHtml unchanged.
	  if (reason == -3 || reason == -1)
	  {
		 podcast.lastBadHtml = html;
	  }
   }
}
