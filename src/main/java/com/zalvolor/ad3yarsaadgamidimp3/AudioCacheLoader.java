/*
 * Runs on the IntentService worker thread, one request at a time. It reads a saved cache file from
 * the app's private files directory into a new AudioCacheMap sized by AudioCacheService.cacheSize.
 * It then hands that map to AudioCacheService.registerMap, so the map is registered before any
 * receiver hears LOADED. Finally it reports the outcome in a local broadcast whose action ends
 * with the result.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the cache file FILENAME into a new map and registers it with AudioCacheService before it
 * broadcasts LOADED. Broadcasts FILE_NOT_FOUND or ERROR otherwise. MERGE_AND_DELETE is echoed.
 */
public class AudioCacheLoader extends IntentService {
  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FILENAME");
    String result = "LOADED";
    if (!getFileStreamPath(fileName).exists()) {
      result = "FILE_NOT_FOUND";
    } else try {
      // Any failure while reading, such as an unknown state name or a bad position number in a
      // line, gives ERROR and registers nothing.
      AudioCacheService.registerMap(fileName, load(this, fileName));
    } catch (Exception e) {
      result = "ERROR";
    }
    Intent message = new Intent("com.zalvolor.ad3yarsaadgamidimp3.AudioCacheLoader.broadcast." + result);
    message.addCategory(Intent.CATEGORY_DEFAULT);
    message.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FILENAME", fileName);
    message.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.MERGE_AND_DELETE",
        intent.getBooleanExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.MERGE_AND_DELETE", false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(message);
  }

  static AudioCacheMap load(Context context, String fileName) throws IOException {
    // There is no delete callback, so a file that trim drops while a long file is being read is
    // deleted without notice.
    AudioCacheMap map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
    InputStream in = new FileInputStream(context.getFileStreamPath(fileName));
    try {
      map.readFrom(in);
    } finally {
      in.close();
    }
    return map;
  }
}
