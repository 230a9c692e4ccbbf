/*
 * Writes a cache map that AudioCacheService holds in memory back to its file in the app's private
 * files directory. It runs on the IntentService worker thread. It reports SAVED, CANCELLED or
 * ERROR in a local broadcast that carries FILENAME.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves the map registered with AudioCacheService under FILENAME to that file. Broadcasts SAVED,
 * CANCELLED when no map is registered under the name, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Started with startForegroundService, on the channel AudioCacheService creates
    startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
        .setSmallIcon(android.R.drawable.stat_notify_sync).setContentTitle(getString(R.string.app_name)).build());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FILENAME");
    // Only a map registered in memory is saved; when there is none, the file is left untouched and
    // the request ends as CANCELLED.
    AudioCacheMap map = AudioCacheService.getMap(fileName);
    String result = "SAVED";
    if (map == null) {
      result = "CANCELLED";
    } else try {
      save(this, fileName, map);
    } catch (Exception e) {
      result = "ERROR";
    }
    Intent message = new Intent("com.zalvolor.ad3yarsaadgamidimp3.AudioCacheSaver.broadcast." + result);
    message.addCategory(Intent.CATEGORY_DEFAULT);
    message.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FILENAME", fileName);
    LocalBroadcastManager.getInstance(this).sendBroadcast(message);
  }

  static void save(Context context, String fileName, AudioCacheMap map) throws IOException {
    // Opening the stream truncates the file before writeTo adds its lines; the stream is closed
    // even when writing throws.
    OutputStream out = new FileOutputStream(context.getFileStreamPath(fileName));
    try {
      map.writeTo(out);
    } finally {
      out.close();
    }
  }
}
