package com.welnolia.healthok.smartring;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Bounded in-memory queue of upload entries, each holding a session id, a command and a digest.
 * Offers beyond the capacity are rejected.
 */
public final class TemporaryUploadQueue {
  private static final int MAX_ENTRIES = 128;
  private final Queue<Entry> entries = new ArrayDeque<>();

  public synchronized boolean offer(Entry entry) {
    // Holds at most 128 entries. When the queue is full, the new entry is refused and returns
    // false, and older entries are kept.
    if (entries.size() >= MAX_ENTRIES) return false;
    return entries.offer(entry);
  }

  public synchronized void clear() {
    entries.clear();
  }

  public synchronized int size() {
    return entries.size();
  }

  /**
   * The fields are fixed at construction and are not checked, so null values are stored as given.
   */
  public static final class Entry {
    public final String sessionId;
    public final String command;
    public final String digest;

    public Entry(String sessionId, String command, String digest) {
      this.sessionId = sessionId;
      this.command = command;
      this.digest = digest;
    }
  }
}
