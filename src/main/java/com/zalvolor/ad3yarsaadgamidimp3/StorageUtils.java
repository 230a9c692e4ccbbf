/*
 * Checks that external storage is mounted, which gates the download cache.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

import android.os.Environment;

/**
 * The download cache lives on external storage.
 */
public class StorageUtils {
  public static boolean isStorageAvailable() {
    // Only the fully mounted state counts, so read-only and removed storage both report false.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Downloads are written to the cache, so they need writable storage.
   */
  public static boolean isDownloadAllowed() {
    // Downloads are allowed exactly when storage is available; there is no other condition.
    return isStorageAvailable();
  }
}
