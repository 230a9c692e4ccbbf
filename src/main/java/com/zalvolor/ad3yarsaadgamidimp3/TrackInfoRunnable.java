package com.zalvolor.ad3yarsaadgamidimp3;

final class TrackInfoRunnable implements Runnable
{
   // define some local final vars to provide visibility to enclosing object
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
	  // Sets the same fields as TrackInfoLoadedCallback but has no metadata, so artist, album,
	  // year and shoutcast are always empty.
	  podcast.removeDialog(3);
	  Podcast21308.access$4700(this.podcast);
	  Podcast21308.access$4900(this.podcast);
	  podcast.trackInfoTitle = item.title;
	  podcast.trackInfoArtist = "";
	  podcast.trackInfoAlbum = "";
	  podcast.trackInfoYear = "";
	  podcast.trackInfoShoutcast = "";
	  podcast.trackInfoDescription = item.description;
	  Podcast21308.access$4500(podcast);
	  podcast.showingTrackInfo = true;
	  podcast.showDialog(2);
   }
}
