package com.galvedor.prop;

import com.galvedor.DSize;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.Size;

import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * Provides a size with getters for {@code cx} (width) and {@code cy} (height).
 */
public class GSize
implements Serializable, Cloneable {

  private static final long serialVersionUID = -7767829960454232531L;

  /**
   * Shared empty array, so callers needing a zero-length result need not allocate one.
   */
  public static final GSize[] EMPTY_ARRAY = new GSize[0];
  public static final GSize ZERO = new GSize();

  private int cx, cy;

  /** Constructor. Sets {@code cx} and {@code cy} to zero. */
  public GSize() {
    cx = cy = 0;
  }

  /**
   * Constructor
   * 
   * @param s String of two integers separated by a single comma.
   *          <p>
   *          Examples: {@code "123,345", "0,10"}
   */
  public GSize(String s) {
    try {
      // Empty tokens are skipped, so "1,,2" reads as 1 and 2, and tokens after the second are
      // ignored. A missing token or non-integer text ends in IllegalArgumentException with the
      // cause attached.
      StringTokenizer tokens = new StringTokenizer(s, ",");
      cx = Integer.parseInt(tokens.nextToken());
      cy = Integer.parseInt(tokens.nextToken());
    } catch (Exception e) {
      throw new IllegalArgumentException("Invalid GSize string: " + s, e);
    }
  }

  /**
   * Constructs a new GSize.
   * 
   * @param in
   *          The next ReadTransaction.
   */
  public GSize(final ReadTransaction in) {
    // Read order cx then cy must match append.
    cx = in.readSigned();
    cy = in.readSigned();
  }

  /**
   * Constructor
   * 
   * @param cx
   *          The width.
   * @param cy
   *          The height.
   */
  public GSize(int cx, int cy) {
    this.cx = cx;
    this.cy = cy;
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof GSize) {
      GSize p = (GSize) o;
      return cx == p.cx && cy == p.cy;
    }
    // A Size or DSize with the same width and height also counts as equal.
    if (o instanceof Size) {
      Size s = (Size) o;
      return cx == s.width && cy == s.height;
    }
    if (o instanceof DSize) {
      DSize d = (DSize) o;
      return cx == d.width && cy == d.height;
    }
    return false;
  }

  @Override
  public GSize clone() {
    return this;
  }

  @Override
  public int hashCode() {
    // Example: cx 2, cy 3 gives (31 + 2) * 31 + 3 = 1026.
    return (31 + cx) * 31 + cy;
  }

  @Override
  public String toString() {
    // Output has the "cx,cy" form the string constructor parses, e.g. "123,345".
    StringBuilder b = new StringBuilder(48);
    b.append(cx);
    b.append(',');
    b.append(cy);
    return b.toString();
  }

  /**
   * Writes this {@link GSize} to the next {@link SendTransaction}.
   * 
   * @param out
   *          The next SendTransaction.
   */
  public void append(SendTransaction out) {
    out.appendSigned(cx);
    out.appendSigned(cy);
  }

  /** @return The {@code cx} (width). */
  public int getCX() {
    return cx;
  }

  /** @return The {@code cy} (height). */
  public int getCY() {
    return cy;
  }

  /** @return The {@code cx} (width). */
  public int getWidth() {
    return cx;
  }

  /** @return The {@code cy} (height). */
  public int getHeight() {
    return cy;
  }

}
