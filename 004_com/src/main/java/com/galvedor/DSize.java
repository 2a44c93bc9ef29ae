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
}
