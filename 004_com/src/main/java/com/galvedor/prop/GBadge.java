package com.galvedor.prop;

import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;

import org.w3c.dom.Element;

/**
 * An original simple badge rendering for buttons and other components.
 * <p>
 * A Simple plain-text badge value that float at a corner of the display.
 */
public final class GBadge implements Cloneable {
  /**
   * Default font size for a badge
   */
  public static final int DEFAULT_FONT_SIZE = 16;

  /**
   * The color of the badge circle background.
   * <p>
   * The default value is <code>Red</code>
   */
  public enum Color {
    /** Type Red */
    RED("Red"),
    /** Type Blue */
    BLUE("Blue"),
    /** Type Green */
    GREEN("Green");

    public final String description;

    Color(String description) {
      this.description = description;
    }
  };

  /**
   * Location of the Badge inside the given parent Component
   */
  public enum Location {
    /** Top trailing */
    TOP_TRAILING("Top trailing"),
    /** Top leading */
    TOP_LEADING("Top leading"),
    /** Bottom trailing */
    BOTTOM_TRAILING("Bottom trailing"),
    /** Bottom leading */
    BOTTOM_LEADING("Bottom leading");

    public final String description;

    private Location(String description) {
      this.description = description;
    }
  };

  /**
   * The text of the badge.
   */
  public final KString text;

  /**
   * The color of the badge drop
   */
  public final Color color;

  /**
   * The location of the badge inside the parent container 
   */
  public final Location location;

  /**
   * The font size for counter badges
   */
  public final int fontSize;

  public GBadge(String text) {
    this(KString.newPlainKString(text), Color.RED,
        Location.TOP_TRAILING, 0);
  }

  public GBadge(KString text) {
    this(text, Color.RED, Location.TOP_TRAILING, 0);
  }

  public GBadge(KString text, Color color) {
    this(text, color, Location.TOP_TRAILING, 0);
  }

  public GBadge(KString text, Location pos) {
    this(text, Color.RED, pos, 0);
  }

  public GBadge(KString text, Color color, Location pos) {
    this(text, color, pos, 0);
  }

  public GBadge(KString text, GBadge than) {
    this(text, than.color, than.location, than.fontSize);
  }

  /**
   * Null color and location fall back to RED and TOP_TRAILING, so those public fields are never
   * null; a null text is rejected.
   */
  public GBadge(KString text, Color color, Location pos, int size) {
    if(text == null) {
      throw new NullPointerException("text is null");
    }
    // Zero means no font size is set. A positive size must be 6 to 255, which also keeps it within
    // the single byte writeTo sends.
    if(size > 0 && (size < 6 || size > 255)) {
      throw new IllegalArgumentException("fontSize range (6-255): "+size);
    }
    this.text = text;
    this.color = color == null ? Color.RED : color;
    this.location = pos == null ? Location.TOP_TRAILING: pos;
    this.fontSize = size;
  }

  /**
   * Reads the form writeToElement produces. The color attribute is required, while a missing
   * location or fontSize falls back to TOP_TRAILING or 0, the values the writer leaves out.
   */
  GBadge(Element eleValue) throws IllegalArgumentException,
      NumberFormatException, KStringException {
    color = Color.valueOf(eleValue.getAttribute("color"));
    String pos = eleValue.getAttribute("location");
    location = pos.isEmpty() ? Location.TOP_TRAILING : Location.valueOf(pos);
    pos = eleValue.getAttribute("fontSize");
    fontSize = pos.isEmpty() ? 0 : Integer.parseInt(pos);
    text = KString.createKString(eleValue);
  }

  GBadge(ReadTransaction trx) throws KStringException {
    // The flags byte holds the color ordinal above the two low bits that carry the location
    // ordinal; see writeTo.
    int flags = trx.readByte();
    color = Color.values()[flags >>> 2];
    location = Location.values()[flags & 3];
    fontSize = trx.readByte();
    // The text is always transferred as HTML
    text = new KString(KString.Type.HTML, trx.readString(), false);
  }

  @Override
  public GBadge clone() {
    // The text is cloned too, rather than shared with this badge.
    return new GBadge(text.clone(), color, location, fontSize);
  }

  /**
   * Disposes the badge text KString.
   */
  public void dispose() {
    text.dispose();
  }

  @Override
  @SuppressWarnings("deprecation")
  protected void finalize() throws Throwable {
    // A failing dispose is only logged, so super.finalize still runs.
    try {
      text.dispose();
    } catch(Throwable t) {
      ILog.SEVERE(getClass(), "Failed finalize", t);
    }
    super.finalize();
  }

  void writeTo(SendTransaction trx, PropMgr propMgr) {
    // Packs the color ordinal shifted left by 2 with the location ordinal. BLUE with
    // BOTTOM_LEADING gives (1 << 2) | 3 = 7, read back as 7 >>> 2 = 1 and 7 & 3 = 3. Reordering
    // either enum changes the transferred values, and two bits hold only four Location constants.
    trx.appendByte((color.ordinal() << 2)|location.ordinal());
    trx.appendByte(fontSize);
    trx.appendString(text.getHTMLString(propMgr.getProvider()));
  }

  void writeToElement(Element eleValue) {
    eleValue.setAttribute("color", color.name());
    if(location != Location.TOP_TRAILING) {
      eleValue.setAttribute("location", location.name());
    }
    if(fontSize > 0) {
      eleValue.setAttribute("fontSize",  Integer.toString(fontSize));
    }
    text.toElement(eleValue);
  }

  @Override
  public boolean equals(Object o) {
    if(o == this) {
      return true;
    }
    if(o instanceof GBadge) {
      GBadge badge = (GBadge) o;
      return badge.fontSize == fontSize && badge.color == color &&
          badge.location == location && badge.text.equals(text);
    }
    return false;
  }

  /**
   * Built from the same four fields that equals compares.
   */
  @Override
  public int hashCode() {
    return color.hashCode() ^ Integer.rotateLeft(location.hashCode(), 8) ^
        fontSize ^ text.hashCode();
  }

  /**
   * Returns true if the two GBadge are equal but suppress the check of
   * referencing un-refreshed KString.
   * <p>
   * @param badge the GBadge to be compared.
   * @return true if the two GBadge are equal but suppress the check of
   * referencing un-refreshed KString.
   */
  public boolean equalsOmitReferenceRefreshCheck(GBadge badge) {
    return badge != null && badge.fontSize == fontSize &&
        badge.color == color && badge.location == location &&
        badge.text.equalsOmitReferenceRefreshCheck(text);
  }

  @Override
  public String toString() {
    return getClass().getName()+"["+color+","+location+","+fontSize+","+text+"]";
  }
}
