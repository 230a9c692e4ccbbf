/*
 * Feeds a bundled asset to a MediaMetadataRetriever through the asset's file descriptor, start
 * offset and length, then always releases the retriever and closes the descriptor, even when
 * setDataSource throws.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * StreamTask for a bundled asset, opened through its file descriptor, which it closes.
 */
final class AssetTask extends TrackInfoTask<AssetFileDescriptor> {
  AssetTask(Callback callback) {
    super(callback);
  }

  @Override
  Download load(AssetFileDescriptor afd) throws Exception {
    final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      return Download.empty();
    } finally {
      retriever.release();
      afd.close();
    }
  }
}
