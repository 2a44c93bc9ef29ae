package com.galvedor;

/**
 * An interval of time in epoch milliseconds, the start included and the end excluded.
 */
public final class TimeInterval {

  /** An empty array of intervals. */
  public static final TimeInterval[] NO_INTERVALS = new TimeInterval[0];

  private final long startMillis;

  private final long endMillis;

  /**
   * @param startMillis the start time in epoch milliseconds (included)
   * @param endMillis the end time in epoch milliseconds (excluded)
   * @throws IllegalArgumentException if the end is before the start
   */
  public TimeInterval(long startMillis, long endMillis) {
    if (endMillis < startMillis)
      throw new IllegalArgumentException("Interval end " + endMillis + " is before start " + startMillis);
    this.startMillis = startMillis;
    this.endMillis = endMillis;
  }

  /**
   * Checks whether a point in time lies in this interval.
   * @param timeMillis the time in epoch milliseconds
   * @return <code>true</code> if <code>start &lt;= timeMillis &lt; end</code>
   */
  public boolean isIncluded(long timeMillis) {
    return timeMillis >= startMillis && timeMillis < endMillis;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this)
      return true;
    if (!(o instanceof TimeInterval))
      return false;
    TimeInterval t = (TimeInterval) o;
    return startMillis == t.startMillis && endMillis == t.endMillis;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(startMillis) * 31 + Long.hashCode(endMillis);
  }

  @Override
  public String toString() {
    return "TimeInterval[" + startMillis + "," + endMillis + ")";
  }
}
