/*
 * Abstract base for content providers, holding a per-thread batch flag.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
  private final ThreadLocal<Boolean> inBatch = new ThreadLocal<Boolean>();

}
