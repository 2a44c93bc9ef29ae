package com.galvedor;

/**
 * A mutable size in pixels.
 */
public class Size {

  public int width;

  public int height;

  /**
   * @param width the width
   * @param height the height
   */
  public Size(int width, int height) {
    this.width = width;
    this.height = height;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this)
      return true;
    if (!(o instanceof Size))
      return false;
    Size s = (Size) o;
    return width == s.width && height == s.height;
  }

  @Override
  public int hashCode() {
    return 31 * width + height;
  }

  @Override
  public String toString() {
    return "Size[width=" + width + ",height=" + height + "]";
  }
}
