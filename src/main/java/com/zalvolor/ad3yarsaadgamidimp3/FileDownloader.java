/*
 * Runs HTTP downloads requested by intents. onStartCommand keys each job by its FROM_URI in a
 * concurrent map, starts one thread per new uri and routes CANCEL to the running job. Each job
 * broadcasts DOWNLOADING, then throttled PROGRESS, then DOWNLOADED, CANCELLED or ERROR, all
 * through the local broadcast manager. A finished job removes itself from the map, and the service
 * stops itself once the map is empty.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, each download on its own thread. The data goes to a
 * temp file that is renamed when complete. Every broadcast carries the extras of the request.
 */
public class FileDownloader extends Service {
  private static final String PREFIX = "com.zalvolor.ad3yarsaadgamidimp3.";
  /**
   * Shared by the main thread and the download threads, hence concurrent; it holds only running
   * jobs, keyed by source uri.
   */
  private final Map<String, Download> downloads = new ConcurrentHashMap<>();
  /**
   * Written on the main thread and read by a finishing download thread, which stops the service
   * with the newest start id seen.
   */
  private volatile int lastStartId;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    lastStartId = startId;
    String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
    if (uri != null && uri.length() > 0) {
      if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
        Download download = downloads.get(uri);
        if (download != null)
          download.cancel();
      } else if (!downloads.containsKey(uri)) {
        // Reached only for a uri that is not already running, so a repeated request cannot replace
        // the first request's extras such as TO_PATH.
        Download download = new Download(intent);
        downloads.put(uri, download);
        new Thread(download).start();
      }
    }
    if (downloads.isEmpty())
      stopSelf(startId);
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  private class Download implements Runnable {
    private final Intent request;
    /**
     * Volatile because cancel() runs on the main thread while run() reads these fields on the
     * download thread.
     */
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;

    Download(Intent request) {
      this.request = request;
    }

    // Closing the connection ends a blocked read at once
    void cancel() {
      cancelled = true;
      HttpURLConnection c = connection;
      if (c != null)
        c.disconnect();
    }

    @Override
    public void run() {
      String uri = request.getStringExtra(PREFIX + "extra.FROM_URI");
      String toPath = request.getStringExtra(PREFIX + "extra.TO_PATH");
      // Data goes to a sibling ".tmp" file, so a partial download is never written to TO_PATH
      // itself.
      File tempFile = new File(toPath + ".tmp");
      try {
        broadcast("DOWNLOADING");
        connection = (HttpURLConnection) new URL(uri).openConnection();
        // openConnection has not connected yet; this check catches a cancel that came before
        // connection was set, when disconnect had nothing to close.
        if (cancelled)
          throw new IOException("cancelled");
        String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
        if (accept != null)
          connection.setRequestProperty("Accept", accept);
        int code = connection.getResponseCode();
        // Any status other than 200 ends the job as ERROR, with the code and the response message.
        if (code != HttpURLConnection.HTTP_OK)
          throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
        String type = connection.getContentType();
        ArrayList<String> badTypes = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
        // Parameters are dropped before the check, e.g. "text/html; charset=utf-8" is compared as
        // "text/html".
        if (type != null && badTypes != null && badTypes.contains(type.split(";")[0].trim()))
          throw new IOException("Unacceptable content type " + type + ": " + uri);
        // This is -1 when the server sends no length, and receivers get that value unchanged as
        // TOTAL_BYTES.
        long total = connection.getContentLength();
        long progress = 0;
        long lastReport = 0;
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(tempFile);
        try {
          byte[] buffer = new byte[16384];
          int n;
          while (!cancelled && (n = in.read(buffer)) >= 0) {
            out.write(buffer, 0, n);
            progress += n;
            // Progress is sent at most every 250 ms; because lastReport starts at 0, the first
            // chunk reports at once.
            if (System.currentTimeMillis() - lastReport >= 250) {
              lastReport = System.currentTimeMillis();
              broadcast(new Intent(PREFIX + "FileDownloader.broadcast.PROGRESS")
                  .putExtra(PREFIX + "extra.PROGRESS_BYTES", progress)
                  .putExtra(PREFIX + "extra.TOTAL_BYTES", total));
            }
          }
        } finally {
          out.close();
          in.close();
        }
        // A cancel ends the loop without an exception, so one is thrown here to reach the
        // cancelled branch.
        if (cancelled)
          throw new IOException("cancelled");
        File file = new File(toPath);
        // Any older file at TO_PATH is removed first so that the finished temp file can take its
        // name.
        file.delete();
        if (!tempFile.renameTo(file))
          throw new IOException("Unable to rename " + tempFile + " to " + file);
        broadcast("DOWNLOADED");
      } catch (Exception e) {
        // Any failure, a cancel included, drops the partial temp file; a cancel that broke a
        // blocked read also lands here and reports CANCELLED.
        tempFile.delete();
        if (cancelled)
          broadcast("CANCELLED");
        else
          broadcast(new Intent(PREFIX + "FileDownloader.broadcast.ERROR")
              .putExtra(PREFIX + "extra.ERROR_MESSAGE", String.valueOf(e.getMessage())));
      } finally {
        if (connection != null)
          connection.disconnect();
        // Removing the uri lets a later request for it start a new download.
        downloads.remove(uri);
        if (downloads.isEmpty())
          stopSelf(lastStartId);
      }
    }

    private void broadcast(String event) {
      broadcast(new Intent(PREFIX + "FileDownloader.broadcast." + event));
    }

    private void broadcast(Intent message) {
      // Copies the request's extras, so receivers can match each event to its FROM_URI and
      // TO_PATH.
      message.putExtras(request);
      message.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(message);
    }
  }
}
