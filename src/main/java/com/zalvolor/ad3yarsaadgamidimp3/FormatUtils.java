/*
 * Turns millisecond and second durations into clock texts, and byte counts into localized size
 * texts or progress-bar units.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for times and download sizes.
 */
final class FormatUtils {
  private FormatUtils() {
  }

  /**
   * Milliseconds as "m:ss", or "h:mm:ss" from one hour on. Negative values show "0:00".
   */
  static String formatTime(int millis) {
    // Integer division drops the remainder, e.g. 3725000 ms is 3725 s and shows "1:02:05", while
    // 59999 ms is 59 s and shows "0:59".
    final int seconds = Math.max(0, millis / 1000);
    if (seconds >= 3600) {
      return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
    return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
  }

  /**
   * A duration in seconds, in the form of formatTime().
   */
  static String formatDuration(int seconds) {
    return formatTime(seconds * 1000);
  }

  /**
   * The format gets the downloaded and the total size, e.g. "1.2 MB" and "30 MB".
   */
  static String formatDownloadProgress(Context context, long bytes, long totalBytes, String format) {
    // formatShortFileSize gives a short, rounded size text for the device locale, and the format
    // takes the two sizes as its arguments in order.
    return String.format(format, Formatter.formatShortFileSize(context, bytes), Formatter.formatShortFileSize(context, totalBytes));
  }

  static String formatDownloadedSize(Context context, long bytes, String format) {
    return String.format(format, Formatter.formatShortFileSize(context, bytes));
  }

  /**
   * Bytes as kilobytes, so a progress bar's max and progress fit an int on the same scale.
   */
  static int toProgressValue(long bytes) {
    // For example, 5242880 bytes gives 5120, and sizes below 1024 bytes give 0.
    return (int) (bytes / 1024);
  }
}
