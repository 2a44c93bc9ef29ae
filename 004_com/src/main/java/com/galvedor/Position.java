package com.galvedor;

/**
 * A mutable position in pixels, e.g. the location of an image in a multiple
 * image (sprite) or a point tested with {@link Rect#isInside(Position)}.
 */
public class Position {

  public int x;

  public int y;

  /**
   * @param x the horizontal coordinate
   * @param y the vertical coordinate
   */
  public Position(int x, int y) {
    this.x = x;
    this.y = y;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this)
      return true;
    if (!(o instanceof Position))
      return false;
    Position p = (Position) o;
    return x == p.x && y == p.y;
  }

  @Override
  public int hashCode() {
    return 31 * x + y;
  }

  @Override
  public String toString() {
    return "Position[x=" + x + ",y=" + y + "]";
  }
}
