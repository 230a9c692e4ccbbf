/*
 * When track info has loaded, it closes the progress dialog, clears the running task, fills the
 * screen's track-info fields from the item and the metadata, then opens the track-info dialog.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

final class TrackInfoLoadedCallback implements InfoCallback
{

   final Podcast21308 podcast;
   final AudioItem item;

   TrackInfoLoadedCallback(final Podcast21308 podcast, final AudioItem item)
   {
	  this.podcast = podcast;
	  this.item = item;
   }

   @Override
   public final void onInfoLoaded(TrackInfo metadata)
   {
	  podcast.removeDialog(Podcast21308.GETTING_TRACK_INFO_DIALOG);
	  podcast.trackInfoTask = null;
	  podcast.trackInfoTitle = item.title;
	  // Null metadata still shows the dialog, with artist, album and year left blank; the
	  // shoutcast field is always blanked.
	  if (metadata != null)
	  {
		 podcast.trackInfoArtist = metadata.artist;
		 podcast.trackInfoAlbum = metadata.album;
		 podcast.trackInfoYear = metadata.year;
	  }
	  else
	  {
		 podcast.trackInfoArtist = "";
		 podcast.trackInfoAlbum = "";
		 podcast.trackInfoYear = "";
	  }
	  podcast.trackInfoShoutcast = "";
	  podcast.trackInfoDescription = item.description;
	  podcast.trackInfoScrollY = 0;
	  podcast.showingTrackInfo = true;
	  podcast.pendingTrackInfo = null;
	  podcast.showDialog(Podcast21308.TRACK_INFO_DIALOG);
   }

}
