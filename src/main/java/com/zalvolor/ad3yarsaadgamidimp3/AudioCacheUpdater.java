/*
 * Marks one uri as downloaded in a named cache file, on the IntentService worker thread. It uses
 * the map AudioCacheService has registered for that file if there is one. Otherwise it loads the
 * file through AudioCacheLoader.load, or starts an empty map when the file is missing. It then
 * sets the item's downloaded flag and DOWNLOADED state and writes the map back through
 * AudioCacheSaver.save.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * SET_DOWNLOADED records a finished download (KEY) in the cache file AUDIO_CACHE_FILENAME, which
 * is not the current one: in its registered map if there is one, else in the file's own content.
 * The file is saved. Broadcasts SAVED or ERROR with the extras of the request.
 */
public class AudioCacheUpdater extends IntentService {
  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Started with startForegroundService, on the channel AudioCacheService creates
    startForeground(3, new NotificationCompat.Builder(this, "audio_cache")
        .setSmallIcon(android.R.drawable.stat_notify_sync).setContentTitle(getString(R.string.app_name)).build());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Any other action is ignored and no broadcast is sent.
    if (!"com.zalvolor.ad3yarsaadgamidimp3.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
      return;
    String fileName = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.AUDIO_CACHE_FILENAME");
    String uri = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.KEY");
    String result = "SAVED";
    try {
      AudioCacheMap map = AudioCacheService.getMap(fileName);
      if (map == null)
        map = getFileStreamPath(fileName).exists() ? AudioCacheLoader.load(this, fileName)
            : new AudioCacheMap(AudioCacheService.cacheSize(), null);
      // setAvailable creates the entry if needed; setStatus then notifies the map's listener,
      // which a map loaded or created here does not have.
      map.setAvailable(uri, true);
      map.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
      AudioCacheSaver.save(this, fileName, map);
    } catch (Exception e) {
      result = "ERROR";
    }
    Intent message = new Intent("com.zalvolor.ad3yarsaadgamidimp3.AudioCacheUpdater.broadcast." + result);
    message.addCategory(Intent.CATEGORY_DEFAULT);
    // All the request's extras are copied, so receivers get KEY and AUDIO_CACHE_FILENAME back with
    // the result.
    message.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(message);
  }
}
