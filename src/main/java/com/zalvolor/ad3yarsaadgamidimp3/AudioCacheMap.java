/*
 * Keeps download bookkeeping for each uri (file name, CacheState, downloaded flag, playback
 * position) in an access-ordered LinkedHashMap, so iteration runs from least to most recently
 * used. Writers go through obtain, which creates an entry on first use and trims the map back to
 * size. Readers go through getItem, which returns a detached empty item for unknown uris. writeTo
 * and readFrom share one tab-separated line format, which AudioCacheSaver and AudioCacheLoader
 * store in the app's files.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, by uri. Holds at most size items: adding one more drops the
 * least recently used item and deletes its file. Its methods may be called from worker threads.
 */
public class AudioCacheMap {
  public interface FileDeleteListener {
    void onFileDeleted(String uri, String fullPath, boolean result);
  }

  static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

  FileDeleteListener deleteCallback;
  PlaylistHolder.AudioCacheListener listener;
  private final int size;
  /**
   * With accessOrder true, a get or a put of an existing key moves that key to the end, so the
   * first entry is always the eldest for trim; getItem counts as a use, containsKey does not.
   */
  private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

  AudioCacheMap(int size, FileDeleteListener deleteCallback) {
    this.size = size;
    this.deleteCallback = deleteCallback;
  }

  synchronized boolean isTracked(String uri) {
    return uri != null && items.containsKey(uri);
  }

  synchronized CacheItem getItem(String uri) {
    CacheItem item = uri != null ? items.get(uri) : null;
    // An untracked uri gets a new empty item on each call; changes made to that item are not kept.
    return item != null ? item : CacheItem.createEmpty();
  }

  void setStatus(String uri, CacheItem.CacheState status) {
    synchronized (this) {
      obtain(uri).state = status;
    }
    // The listener is called after the lock is released, so the map's lock is not held while the
    // callback runs.
    if (listener != null)
      listener.onStatusChanged(uri, status);
  }

  synchronized CacheItem.CacheState getStatus(String uri) {
    return getItem(uri).state;
  }

  synchronized void setAvailable(String uri, boolean available) {
    obtain(uri).pinned = available;
  }

  synchronized boolean isDownloaded(String uri) {
    return getItem(uri).pinned;
  }

  /** The progress slot holds the playback position of the item in ms. */
  synchronized void setProgress(String uri, int progress) {
    obtain(uri).progress = progress;
  }

  void setProgress(String uri, int progress, CacheItem.CacheState status) {
    setProgress(uri, progress);
    setStatus(uri, status);
  }

  /** Returns -1 for an untracked uri. */
  synchronized int getProgress(String uri) {
    return isTracked(uri) ? items.get(uri).progress : -1;
  }

  String getCacheDirectory() {
    return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsolutePath();
  }

  synchronized String getFileName(String uri) {
    return getItem(uri).fileName;
  }

  synchronized String getFilePath(String uri) {
    String fileName = getFileName(uri);
    // A file name such as "1a2b3c4d_ep.mp3" becomes the Podcasts directory path plus
    // "/1a2b3c4d_ep.mp3"; an empty file name gives an empty path rather than the bare directory.
    return fileName.length() > 0 ? getCacheDirectory() + "/" + fileName : "";
  }

  synchronized String getTempPath(String uri) {
    String path = getFilePath(uri);
    return path.length() > 0 ? path + ".tmp" : "";
  }

  synchronized void setTempPath(String uri, String tempPath) {
    obtain(uri).tempPath = tempPath;
  }

  /** Takes in the items of other; they replace items of the same uri. */
  void mergeFrom(AudioCacheMap other) {
    Map<String, CacheItem> copy;
    synchronized (other) {
      // other is copied under its own lock and merged under this map's lock, so the two locks are
      // never held together; only the map is copied, and the CacheItem objects are shared by both
      // maps.
      copy = new LinkedHashMap<>(other.items);
    }
    synchronized (this) {
      items.putAll(copy);
      trim();
    }
  }

  /** Writes one line per item: uri, file name, state, downloaded flag and position, tab separated. */
  synchronized void writeTo(OutputStream out) throws IOException {
    Writer writer = new OutputStreamWriter(out, "UTF-8");
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      CacheItem item = entry.getValue();
      writer.write(entry.getKey() + "\t" + item.fileName + "\t" + item.state.name() + "\t" + item.pinned + "\t" + item.progress + "\n");
    }
    // The writer is flushed but not closed, because closing it would close out, which belongs to
    // the caller.
    writer.flush();
  }

  synchronized void readFrom(InputStream in) throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
    String line;
    while ((line = reader.readLine()) != null) {
      String[] fields = line.split("\t");
      // split drops trailing empty fields, so a line whose last field is empty, like any other
      // malformed line, has fewer than five fields and is skipped; a bad state name or number
      // throws instead.
      if (fields.length == 5) {
        // obtain may trim, so a file with more lines than size keeps only its last entries; a
        // later line for the same uri overwrites an earlier one.
        CacheItem item = obtain(fields[0]);
        item.fileName = fields[1];
        item.state = CacheItem.CacheState.valueOf(fields[2]);
        item.pinned = Boolean.parseBoolean(fields[3]);
        item.progress = Integer.parseInt(fields[4]);
      }
    }
  }

  private CacheItem obtain(String uri) {
    CacheItem item = items.get(uri);
    if (item == null) {
      item = new CacheItem();
      item.fileName = fileNameFor(uri);
      items.put(uri, item);
      // The map is trimmed after the put; with size 0, as in EMPTY_MAP, the new item is removed at
      // once and the returned item is not kept.
      trim();
    }
    return item;
  }

  // The last path segment, made safe, after a hash of the uri so equal names from two hosts differ
  private static String fileNameFor(String uri) {
    String name = uri.substring(uri.lastIndexOf('/') + 1);
    int query = name.indexOf('?');
    if (query >= 0)
      name = name.substring(0, query);
    return String.format("%08x_", uri.hashCode()) + name.replaceAll("[^A-Za-z0-9._-]", "_");
  }

  private void trim() {
    Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
    // Walks from the eldest entry and removes entries until at most size remain.
    while (items.size() > size && eldest.hasNext()) {
      Map.Entry<String, CacheItem> entry = eldest.next();
      eldest.remove();
      // Only items marked as downloaded have a file to delete; deleteCallback is told the result
      // of each attempt while the map is still locked.
      if (entry.getValue().pinned) {
        String fullPath = getCacheDirectory() + "/" + entry.getValue().fileName;
        boolean result = new File(fullPath).delete();
        if (deleteCallback != null)
          deleteCallback.onFileDeleted(entry.getKey(), fullPath, result);
      }
    }
  }
}
