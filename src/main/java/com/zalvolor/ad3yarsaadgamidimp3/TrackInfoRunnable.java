/*
 * Shows the track-info dialog using only the item's title and description, blanking artist, album,
 * year and shoutcast, and first clears both the running task and any pending info.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

final class TrackInfoRunnable implements Runnable
{
   final Podcast21308 podcast;
   final AudioItem item;

   TrackInfoRunnable(final Podcast21308 podcast, final AudioItem item)
   {
	  this.podcast = podcast;
	  this.item = item;
   }

   @Override
   public final void run()
   {
	  podcast.removeDialog(Podcast21308.GETTING_TRACK_INFO_DIALOG);
	  podcast.trackInfoTask = null;
	  podcast.pendingTrackInfo = null;
	  podcast.trackInfoTitle = item.title;
	  podcast.trackInfoArtist = "";
	  podcast.trackInfoAlbum = "";
	  podcast.trackInfoYear = "";
	  podcast.trackInfoShoutcast = "";
	  podcast.trackInfoDescription = item.description;
	  // The scroll position goes back to the top each time the dialog is shown.
	  podcast.trackInfoScrollY = 0;
	  podcast.showingTrackInfo = true;
	  podcast.showDialog(Podcast21308.TRACK_INFO_DIALOG);
   }
}
