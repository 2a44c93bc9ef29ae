package com.galvedor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * String cache shared by the {@link SendTransaction}s of one end point and mirrored by the receiver's string table
 * (see {@link ReadTransaction#readString()}). A string sent the first time is sent with a cache index, and later
 * on as that index only. The cache holds at most <code>count</code> strings; when it is full, the index of the
 * least recently used string is reused for the new one (the receiver then replaces its entry).
 * <p>
 * The receiver decodes the transactions in the order they are sent, while several transactions may be built at the
 * same time. Therefore the transactions register themselves while they are open, and:
 * <ul>
 * <li>while a single transaction is open, it may use all cached strings and add new ones;</li>
 * <li>while several transactions are open, they only use the strings added before all open transactions started
 * ("committed"), and add no new ones: a string added by another open transaction may reach the receiver after
 * them.</li>
 * </ul>
 * The strings added while transactions are open are committed when no transaction is open any more.
 */
public final class WriteCache {

  /** A cached string with its index in the receiver's table. */
  private static final class Entry {
    final String string;
    final int index;
    boolean committed;

    Entry(String string, int index) {
      this.string = string;
      this.index = index;
    }
  }

  private final int count;

  private final int minLength;

  private final int maxLength;

  /** Cached strings, least recently used first. */
  private final LinkedHashMap<String, Entry> entries;

  /** Entries added since the last time no transaction was open. */
  private final ArrayList<Entry> uncommitted = new ArrayList<>();

  /** Number of open (registered) transactions. */
  private int openTransactions;

  /**
   * @param count maximum number of cached strings, 0 disables the cache
   * @param minLength minimum length (in characters) of a string to be cached
   * @param maxLength maximum length (in characters) of a string to be cached
   * @throws IllegalArgumentException for a negative count
   */
  public WriteCache(int count, int minLength, int maxLength) {
    if (count < 0)
      throw new IllegalArgumentException("Negative cache count: " + count);
    this.count = count;
    this.minLength = minLength;
    this.maxLength = maxLength;
    this.entries = new LinkedHashMap<>(count > 0 ? count * 4 / 3 + 1 : 1, 0.75f, true);
  }

  /**
   * Registers an open transaction using this cache (called when the transaction is created).
   * @param transaction the transaction
   */
  public synchronized void register(SendTransaction transaction) {
    openTransactions++;
  }

  /**
   * Unregisters a transaction closed for further appending (called once per transaction).
   * @param transaction the transaction
   */
  public synchronized void unregister(SendTransaction transaction) {
    if (openTransactions > 0 && --openTransactions == 0) {
      for (Entry entry : uncommitted)
        entry.committed = true;
      uncommitted.clear();
    }
  }

  /**
   * Checks whether a string of the given length is to be added to the cache now.
   * @param length the length of the string in characters
   * @return <code>true</code> if a string of this length is cached and new strings may be added now
   */
  public synchronized boolean acceptsLength(int length) {
    return count > 0 && openTransactions <= 1 && length >= minLength && length <= maxLength;
  }

  /**
   * Checks whether a string is cached and may be sent as its index now.
   * @param string the string
   * @return <code>true</code> if the string may be sent as {@link #stringIndex(String)}
   */
  public synchronized boolean containsString(String string) {
    if (count == 0)
      return false;
    Entry entry = entries.get(string);
    return entry != null && (entry.committed || openTransactions <= 1);
  }

  /**
   * Gets the index of a cached string, adding the string to the cache if it is not present (the caller then
   * sends the string with this index).
   * @param string the string
   * @return the index of the string in the receiver's table, 0 to count-1
   * @throws IllegalStateException if the cache is disabled
   */
  public synchronized int stringIndex(String string) {
    Entry entry = entries.get(string); // also marks the entry as most recently used
    if (entry != null)
      return entry.index;
    if (count == 0)
      throw new IllegalStateException("String cache is disabled");
    int index;
    if (entries.size() < count) {
      index = entries.size();
    } else {
      Iterator<Entry> eldest = entries.values().iterator();
      Entry removed = eldest.next();
      eldest.remove();
      if (!removed.committed)
        uncommitted.remove(removed);
      index = removed.index;
    }
    entry = new Entry(string, index);
    entries.put(string, entry);
    if (openTransactions > 0)
      uncommitted.add(entry);
    else
      entry.committed = true;
    return index;
  }

  @Override
  public synchronized String toString() {
    StringBuilder b = new StringBuilder("WriteCache[count=").append(count)
        .append(",minLength=").append(minLength)
        .append(",maxLength=").append(maxLength)
        .append(",openTransactions=").append(openTransactions)
        .append(",size=").append(entries.size()).append(']');
    for (Map.Entry<String, Entry> e : entries.entrySet()) {
      Entry entry = e.getValue();
      b.append("\n  ").append(entry.index).append(entry.committed ? " = \"" : " (uncommitted) = \"")
          .append(entry.string).append('"');
    }
    return b.toString();
  }
}
