package com.galvedor;

/**
 * A mutable size whose width and height are doubles, e.g. a size in CSS pixels
 * that may be fractional.
 */
public class DSize {

  public double width;

  public double height;

  /**
   * @param width the width
   * @param height the height
   */
  public DSize(double width, double height) {
    this.width = width;
    this.height = height;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this)
      return true;
    if (!(o instanceof DSize))
      return false;
    DSize s = (DSize) o;
    return Double.compare(width, s.width) == 0 && Double.compare(height, s.height) == 0;
  }

  @Override
  public int hashCode() {
    return 31 * Double.hashCode(width) + Double.hashCode(height);
  }

  @Override
  public String toString() {
    return "DSize[width=" + width + ",height=" + height + "]";
  }
}
