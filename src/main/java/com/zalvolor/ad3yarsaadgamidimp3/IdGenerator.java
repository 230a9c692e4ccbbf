/*
 * Returns 1, 2, 3 and so on from an atomic counter, so concurrent callers each get their own id.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that differ on every call within the process, for PendingIntent request codes.
 */
final class IdGenerator {
  private static final AtomicInteger lastId = new AtomicInteger();

  private IdGenerator() {
  }

  static int nextId() {
    return lastId.incrementAndGet();
  }
}
