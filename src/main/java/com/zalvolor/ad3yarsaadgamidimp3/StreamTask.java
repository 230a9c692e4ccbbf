/*
 * Opens the uri with MediaMetadataRetriever only to prove it is readable. Success yields
 * Download.empty(), and a source that cannot be opened throws, which TrackInfoTask turns into
 * onTrackInfoError.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Checks that a track's uri (a URL or a file path) opens as media. Such tracks have no server
 * statistics, so success reports Download.empty().
 */
final class StreamTask extends TrackInfoTask<String> {
  StreamTask(Callback callback) {
    super(callback);
  }

  @Override
  Download load(String uri) throws Exception {
    final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // The prefix test also matches "https". Such uris go through the overload that takes a
      // header map, here an empty one.
      if (uri.startsWith("http")) {
        retriever.setDataSource(uri, new HashMap<String, String>());
      } else {
        retriever.setDataSource(uri);
      }
      // Nothing is read from the retriever; reaching this line is the whole check.
      return Download.empty();
    } finally {
      // Released in the finally block, so the retriever's native resources are freed on failure
      // too.
      retriever.release();
    }
  }
}
