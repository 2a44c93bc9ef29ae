package com.galvedor;

import java.util.Arrays;

/**
 * A growable list of primitive {@code int} values, without boxing.
 */
public class IntArrayList {

  private int[] values;

  private int size;

  /** Creates an empty list. */
  public IntArrayList() {
    values = new int[10];
  }

  /**
   * Appends a value to the end of the list.
   *
   * @param value the value
   */
  public void add(int value) {
    if (size == values.length)
      values = Arrays.copyOf(values, size + (size >> 1) + 1);
    values[size++] = value;
  }

  /** @return the number of values in the list */
  public int size() {
    return size;
  }

  /** @return a new array with the values of the list, in order */
  public int[] toArray() {
    return Arrays.copyOf(values, size);
  }
}
