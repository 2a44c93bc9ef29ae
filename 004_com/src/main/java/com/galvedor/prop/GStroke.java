package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

import java.awt.BasicStroke;
import java.util.StringTokenizer;

/**
 * Provides an immutable line style: {@code cap}, {@code join}, {@code miterLimit}, {@code width},
 * {@code style} and {@code color}.
 */
public class GStroke
implements Cloneable {

  /** The default stroke: butt cap, miter join, miter limit 4, width 1, solid. */
  public static final GStroke DEFAULT = new GStroke(Cap.BUTT, Join.MITER, 4, 1, Style.SOLID, new GColor(0));

  /** The line cap. */
  public final Cap cap;

  /** The type of joins i.e. Bevel, Miter or Round. */
  public final Join join;

  /** The line width. */
  public final float width;

  /** The color, see {@link GColor}. */
  public final GColor color;

  /** The miter limit if the {@code join} is {@link Join#MITER}. */
  public final float miterLimit;

  /** The stroke style. */
  public final Style style;

  /**
   * Constructor.
   * @param cap The {@link Cap} style.
   * @param join The join style. i.e. Bevel, Miter or Round
   * @param miterLimit The miter limit (if the {@code join} style is {@link Join#MITER}).
   * @param width The line width.
   * @param style The {@link Style line style}.
   * @param color The {@link GColor}.
   */
  public GStroke(Cap cap, Join join, float miterLimit, float width, Style style, GColor color) {
    if (cap == null) {
      throw new NullPointerException("cap is null");
    }
    if (join == null) {
      throw new NullPointerException("join is null");
    }
    if (style == null) {
      throw new NullPointerException("style is null");
    }
    if (color == null) {
      throw new NullPointerException("color is null");
    }
    // Non-miter joins store 0, so the limit cannot differ between strokes that equals, hashCode
    // and write all treat alike.
    if (join != Join.MITER) {
      miterLimit = 0f;
    } else if (miterLimit < 1) {
      throw new IllegalArgumentException("miterLimit must be at least 1");
    }
    // BasicStroke rejects negative widths. Zero is refused here as well.
    if (width <= 0) {
      throw new IllegalArgumentException("width must be greater than zero");
    }
    this.cap = cap;
    this.join = join;
    this.miterLimit = miterLimit;
    this.style = style;
    this.width = width;
    this.color = color;
  }

  /**
   * Constructor, created from a string of the form
   * {@code cap,join,miterLimit,width,style,color}.
   * 
   * @param s The string.
   * @throws IllegalArgumentException If parsing failed.
   * @throws NumberFormatException If parsing failed
   */
  GStroke(String s) throws IllegalArgumentException, NumberFormatException {
    StringTokenizer tokens = new StringTokenizer(s, ",");
    cap = Cap.valueOf(tokens.nextToken());
    join = Join.valueOf(tokens.nextToken());
    miterLimit = Float.parseFloat(tokens.nextToken());
    width = Float.parseFloat(tokens.nextToken());
    style = Style.valueOf(tokens.nextToken());
    color = GColor.createGColor(tokens.nextToken());
  }

  /**
   * Constructor, reading from the next stream transaction.
   * @param in The {@link ReadTransaction}.
   */
  GStroke(ReadTransaction in) {
    // Packed byte: bits 0-1 cap, bits 2-3 join, bits 4+ style.
    int i = in.readByte();
    // Only three caps and three joins exist, so a two-bit field of 3 throws
    // ArrayIndexOutOfBoundsException.
    cap = Cap.values()[i & 3];
    join = Join.values()[i >> 2 & 3];
    width = Float.parseFloat(in.readString());
    style = Style.values()[i >> 4];
    color = GColor.from(in);
    // Read order is packed byte, width, color, then the miter limit for MITER only. It must mirror
    // write.
    miterLimit = join == Join.MITER ? Float.parseFloat(in.readString()) : 0;
  }

  /** @return The Java {@link BasicStroke}. */
  public BasicStroke getStroke() {
    // Cap and Join ordinals match BasicStroke's CAP_ and JOIN_ constants, so reordering either
    // enum changes the drawing and the wire format. Null dashes give a solid line. Dash phase is
    // 0.
    return new BasicStroke(width, cap.ordinal(), join.ordinal(), miterLimit, style.dashes, 0);
  }

  /**
   * Append this stroke to the next {@link SendTransaction}.
   * @param out The next {@link SendTransaction}.
   */
  void write(SendTransaction out) {
    // Example: ROUND cap (1), BEVEL join (2) and DASH style (7) give 1 | 8 | 112 = 121. The
    // largest style ordinal, 11, shifts to 176.
    out.appendByte(cap.ordinal() |
        join.ordinal() << 2 |
        style.ordinal() << 4);
    // Whole values drop the fraction: 2f is sent as "2" and 1.5f as "1.5". Float.parseFloat reads
    // both.
    out.appendString(
        width == (long) width ? Long.toString((long) width) : Float.toString(width));
    color.appendColor(out);
    if (join == Join.MITER) {
      out.appendString(
          miterLimit == (long) miterLimit ? Long.toString((long) miterLimit) : Float.toString(miterLimit));
    }
  }

  @Override
  public boolean equals(Object o) {
    return (o == this) || o instanceof GStroke && equals((GStroke) o);
  }

  @Override
  public int hashCode() {
    int h = cap.ordinal();
    h = h * 31 + join.ordinal();
    h = h * 31 + style.ordinal();
    // Zero maps to 0 because floatToIntBits tells -0f from 0f, while equals uses == and does not.
    h = h * 31 + (width == 0 ? 0 : Float.floatToIntBits(width));
    if (join == Join.MITER) {
      h = h * 31 + (miterLimit == 0 ? 0 : Float.floatToIntBits(miterLimit));
    }
    return h;
  }

  /**
   * Returns if this object is equal to another {@link GStroke}.
   * @param o The other {@link GStroke}.
   * @return {@code true} if the stroke form is the same.
   * @remarks The {@code miterLimit} will be compared only if the {@code join} type is
   * {@link Join#MITER}.
   */
  public boolean equals(GStroke o) {
    return o != null &&
      cap == o.cap &&
      join == o.join &&
      style == o.style &&
      width == o.width &&
      (join != Join.MITER || miterLimit == o.miterLimit) &&
      color.equals(o.color);
  }

  /**
   * Returns the simple comma separated string description for this stroke.
   * <p>
   * The string is made up of cap, join, miter limit, width, style name and color.
   * <p>
   * @return The string format {@code "cap,join,miterLimit,width,style,color"}.
   */
  public String getString() {
    return describe();
  }

  /** @return The String serialised form. */
  String describe() {
    StringBuilder sb = new StringBuilder();
    sb.append(cap.toString());
    sb.append(',');
    sb.append(join.toString());
    sb.append(',');
    // Floats print as e.g. "4.0", which the string constructor reads back with Float.parseFloat.
    sb.append(miterLimit);
    sb.append(',');
    sb.append(width);
    sb.append(',');
    sb.append(style.toString());
    sb.append(',');
    sb.append(color.getString());
    return sb.toString();
  }

  @Override
  public String toString() {
    return getClass().getName() + "[" + describe() + "]";
  }

  /** The line cap from Java. */
  public enum Cap {
    /** Cut short at end of line. */
    BUTT,
    /** Extends half the thickness of the line. */
    ROUND,
    /** Line extended by half thickness after end point. */
    SQUARE,
  }

  /** The Join style from Java. i.e. Bevel, Miter and Round. */
  public enum Join {
    /** Mitered join. */
    MITER,
    /** Rounded join. */
    ROUND,
    /** Bevelled join. */
    BEVEL
  }

  /** The dashed lines style; {@code null} dashes for no pattern. */
  public enum Style {
    NONE,
    SOLID,
    /**
     * Values alternate drawn and skipped lengths in user-space units.
     */
    SHORT_DASH(4, 1),
    SHORT_DOT(1, 1),
    SHORT_DASH_DOT(4, 1, 1, 1),
    SHORT_DASH_DOT_DOT(4, 1, 1, 1, 1, 1),
    DOT(1, 3),
    DASH(4, 3),
    LONG_DASH(8, 3),
    DASH_DOT(4, 3, 1, 3),
    LONG_DASH_DOT(8, 3, 1, 3),
    LONG_DASH_DOT_DOT(8, 3, 1, 3, 1, 3);

    private final float[] dashes;

    private Style(float... dashes) {
      // An empty list stores null, which BasicStroke draws as a solid line.
      this.dashes = dashes.length > 0 ? dashes : null;
    }
  }

}
