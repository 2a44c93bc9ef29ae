package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.Utilities;

import java.text.ParseException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * GColor is a container utility to represent a color.
 * <p>
 * <h3>Color format string</h3>
 * <p>
 * The following forms of valid color parsed by {@link #parseGColor(String)}:
 * <p>
 * <ul>
 * <li>The CSS keyword <code>inherit</code></li>
 * <li>CSS3 color names ("Red", "Blue", etc), case insensitive</li>
 * <li>Hexadecimal value notation with 3 or 6 hex digits ("#F00", "#FF0000",
 *    "#00FF00", "#C0C0C0", etc)</li>
 * <li>rgb function with decimal components values ("rgb(255,0,0)",
 *    "rgb(0,255,0)", "rgb(192,192,192)", etc).
 *   <br>Each component value is between 0 and 255.</li>
 * <li>rgba function with decimal and alpha components values
 *    ("rgba(255,0,0,1)", "rgba(0,255,0,0.25)", "rgba(192,192,192,0.5)", etc).
 *   <br>The Red, Green and Blue components values are between 0 and 255
 *    (decimal notation).
 *   <br>The Alpha component value is between 0.0 and 1.0.</li>
 * </ul>
 * <p>
 * For instance:
 * <code>parseGColor("BLUE");
 * <br>parseGColor("#00A0A0");
 * <br>parseGColor("rgb(255,0,0)");
 * <br>parseGColor("rgb(0,100,0)");
 * <br>parseGColor("rgba(255,192,32,0.25)");</code>
 * <p>
 * <h3>RGB ARGB value</h3>
 * <p>
 * An RGB value is an integer on 24 bits in the format:<br>
 *         00000000RRRRRRRRGGGGGGGGBBBBBBBB<br>
 * In this representation, each component Red, Green and Blue is on 8 bits.
 * <p>
 * An ARGB value is an integer on 32 bits in the format:<br>
 *         AAAAAAAARRRRRRRRGGGGGGGGBBBBBBBB<br>
 * In this representation, the 4 components Alpha, Red, Green and Blue
 * are on 8 bits.
 * <p>
 * The Alpha value zero means that the color is totally transparent whatever
 * its RGB value.
 * <p>
 * <h3>Name</h3>
 * <p>
 * A GColor can resolve its name. The name depend from the way the GColor
 * instance is formed:
 * <p>
 * <ul>
 *   <li> If the GColor has been instantiated using the method
 *        {@link #parseGColor(String)} with a String that is a CSS3 color
 *        name, then method {@link #getName()} return that name (in lower
 *        case).
 *   <li> In all other cases: if the ARGB value is the same as a CSS
 *        <b>color-name</b>, then it return that color-name in lower case.
 * </ul>
 * <p>
 * <h3>Properties Inheritance</h3>
 * <p>
 * A value of type <code>Color</code> can be <b>Inherited</b> by using
 * CSS syntax <code>inherit</code>. The singleton {@linkplain #INHERIT}
 * define the inherited color. When <b>inherited</b>, the
 * {@link #isInherited()} returns true.
 */
public class GColor implements Cloneable {
  /**
   * A Transparent color.
   */
  public static final GColor NONE = new GColor(0, true);

  /**
   * The inherited color.
   */
  public static final GColor INHERIT = new GColor();

  /**
   * Internal color names table
   */
  private static final String [] cssColorNameTable = new String [] {
      "AliceBlueF0F8FF", "AntiqueWhiteFAEBD7", "Aqua00FFFF",
      "Aquamarine7FFFD4", "AzureF0FFFF", "BeigeF5F5DC", "BisqueFFE4C4",
      "Black000000", "BlanchedAlmondFFEBCD", "Blue0000FF", "BlueViolet8A2BE2",
      "BrownA52A2A", "BurlyWoodDEB887", "CadetBlue5F9EA0", "Chartreuse7FFF00",
      "ChocolateD2691E", "CoralFF7F50", "CornflowerBlue6495ED", "CornsilkFFF8DC",
      "CrimsonDC143C", "Cyan00FFFF", "DarkBlue00008B", "DarkCyan008B8B",
      "DarkGoldenrodB8860B", "DarkGrayA9A9A9", "DarkGreen006400",
      "DarkKhakiBDB76B", "DarkMagenta8B008B", "DarkOliveGreen556B2F",
      "DarkOrangeFF8C00", "DarkOrchid9932CC", "DarkRed8B0000", "DarkSalmonE9967A",
      "DarkSeaGreen8FBC8F", "DarkSlateBlue483D8B", "DarkSlateGray2F4F4F",
      "DarkTurquoise00CED1", "DarkViolet9400D3", "DeepPinkFF1493",
      "DeepSkyBlue00BFFF", "DimGray696969", "DodgerBlue1E90FF",
      "FireBrickB22222", "FloralWhiteFFFAF0", "ForestGreen228B22",
      "FuchsiaFF00FF", "GainsboroDCDCDC", "GhostWhiteF8F8FF", "GoldFFD700",
      "GoldenrodDAA520", "Gray808080", "Green008000", "GreenYellowADFF2F",
      "HoneydewF0FFF0", "HotPinkFF69B4", "IndianRedCD5C5C", "Indigo4B0082",
      "IvoryFFFFF0", "KhakiF0E68C", "LavenderE6E6FA", "LavenderBlushFFF0F5",
      "LawnGreen7CFC00", "LemonChiffonFFFACD", "LightBlueADD8E6",
      "LightCoralF08080", "LightCyanE0FFFF", "LightGoldenrodYellowFAFAD2",
      "LightGreen90EE90", "LightGreyD3D3D3", "LightPinkFFB6C1",
      "LightSalmonFFA07A", "LightSeaGreen20B2AA", "LightSkyBlue87CEFA",
      "LightSlateGray778899", "LightSteelBlueB0C4DE", "LightYellowFFFFE0",
      "Lime00FF00", "LimeGreen32CD32", "LinenFAF0E6", "MagentaFF00FF",
      "Maroon800000", "MediumAquamarine66CDAA", "MediumBlue0000CD",
      "MediumOrchidBA55D3", "MediumPurple9370DB", "MediumSeaGreen3CB371",
      "MediumSlateBlue7B68EE", "MediumSpringGreen00FA9A", "MediumTurquoise48D1CC",
      "MediumVioletRedC71585", "MidnightBlue191970", "MintCreamF5FFFA",
      "MistyRoseFFE4E1", "MoccasinFFE4B5", "NavajoWhiteFFDEAD", "Navy000080",
      "OldLaceFDF5E6","Olive808000", "OliveDrab6B8E23", "OrangeFFA500",
      "OrangeRedFF4500", "OrchidDA70D6", "PaleGoldenrodEEE8AA",
      "PaleGreen98FB98", "PaleTurquoiseAFEEEE", "PaleVioletRedDB7093",
      "PapayaWhipFFEFD5", "PeachPuffFFDAB9", "PeruCD853F", "PinkFFC0CB",
      "PlumDDA0DD", "PowderBlueB0E0E6", "Purple800080", "RedFF0000",
      "RosyBrownBC8F8F", "RoyalBlue4169E1", "SaddleBrown8B4513",
      "SalmonFA8072", "SandyBrownF4A460", "SeaGreen2E8B57", "SeashellFFF5EE",
      "SiennaA0522D", "SilverC0C0C0", "SkyBlue87CEEB", "SlateBlue6A5ACD",
      "SlateGray708090", "SnowFFFAFA", "SpringGreen00FF7F", "SteelBlue4682B4",
      "TanD2B48C", "Teal008080", "ThistleD8BFD8", "TomatoFF6347",
      "Turquoise40E0D0", "VioletEE82EE", "WheatF5DEB3", "WhiteFFFFFF",
      "WhiteSmokeF5F5F5", "YellowFFFF00", "YellowGreen9ACD32"
  };

  /**
   * Define Theme color names.
   * <blockquote> <pre>
   * <b>Accent</b>          -- Accent color in all themes and states.
   * <b>WigetBase</b>       -- The Widget Base and the Base text color.
   * <b>WidgetBackground</b> -- The normal pure background of a widget.
   * <b>NormalBackground</b> -- The normal background of any command or decoration elements.
   * <b>NormalText</b>      -- The normal text colors of any command and other elements.
   * <b>HoveredBackground</b>    -- Use an HoveredBackground instead of the WidgetBackground.
   * <b>HoveredText</b>         -- Use an HoveredText background instead of the NormalText.
   * <b>SelectedBackground</b>    -- Uses when passed in selected mode.
   * <b>SelectedText</b>         -- Uses when in selected mode.
   * </pre> </blockquote>
   */
  private static final String [] themeRoleNames = new String [] {
      "Accent", "WigetBase", "WidgetBackground", "NormalBackground",
      "NormalText", "HoveredBackground", "HoveredText", "SelectedBackground",
      "SelectedText"
  };

  /**
   * Maps a lower-case color name to its 24-bit RGB, kept in table order.
   */
  private static final LinkedHashMap<String, Integer> rgbByName;

  /**
   * Color names (array) in the order of the internal color names table
   */
  private static final String [] colorNames;

  /**
   * A Hash list of all color names for their RGB values.
   * <p>
   * The mapping is a color RGB value to the color 'friendly' name. The names
   * are stored in lower case.
   * <p>
   * The first lexicografical names is used.
   */
  public static final HashMap<Integer, String> namesForColors =
      new HashMap<>();

  /**
   * Set only on INHERIT. An inherited color's argb carries no color and is ignored by equals,
   * hashCode and the alpha checks.
   */
  private boolean inherited;

  /**
   * Packed as AAAAAAAARRRRRRRRGGGGGGGGBBBBBBBB, so opaque colors are negative as an int; opaque
   * red is 0xFFFF0000.
   */
  private final int argb;

  static {
    int len;
    String rgbStr;
    rgbByName = new LinkedHashMap<String, Integer>();
    colorNames = new String[cssColorNameTable.length];
    int i = 0;
    // Each entry is a name followed by exactly six hex digits: "AliceBlueF0F8FF" gives the name
    // "aliceblue" and RGB 0xF0F8FF.
    for(String s: cssColorNameTable) {
      len = s.length();
      // len becomes the length of the name part and is reused for the name substring below.
      rgbStr = s.substring(len -= 6);
      int rgb = Integer.parseInt(rgbStr, 16);
      rgbStr = s.substring(0, len).toLowerCase();
      colorNames[i++] = rgbStr;
      rgbByName.put(rgbStr, rgb);
      // Several names share one value; Aqua and Cyan are both 00FFFF. putIfAbsent keeps the first
      // in table order, so 0x00FFFF maps to "aqua".
      namesForColors.putIfAbsent(rgb, rgbStr);
    }
  }

  /**
   * Returns a new array with the CSS3 color names in lower case.
   * <p>
   * @return a copy of the list of color names
   */
  public static String [] getColorNames() {
    // Cloned so callers cannot change the shared array.
    return colorNames.clone();
  }

  /** Convert a CSS3 color name into a RGB integer value.
   * If the color name was not found, the method return -1.
   * <p>
   * @param name one of the CSS3 color names (with upper and or lower cases).
   * @return the RBG value (24 bits) or -1
   */
  public static int getRGBColorFromCSS3Name(String name) {
    // A null name throws NullPointerException from toLowerCase.
    Integer value = rgbByName.get(name.toLowerCase());
    return value != null ? value.intValue() : -1;
  }

  /**
   * Create a GColor from a color property string value.
   * <p>
   * The property string value must be a decimal ARGB value or a hexadecimal
   * ARGB value prefixed by <code>0x</code>.<br>
   * If the name is <b>inherit</b> then the {@linkplain #INHERIT} is returned.
   * <p>
   * @param value the ColorProp value in String format.
   * @return GColor.NONE if the value is null or an empty string or the
   * corresponding GColor representing the string value.
   */
  public static GColor createGColor(String value) {
    // Null and empty give NONE, not INHERIT. Only the exact lower-case "inherit" gives INHERIT,
    // because this path neither trims nor lowercases.
    if(value != null && !value.isEmpty()) {
      return value.equals("inherit") ? INHERIT : new GColor(value);
    }
    return NONE;
  }

  /**
   * Parse a designed String Color specification.
   * <p>
   * The following forms of valid color are parsed:
   * <p>
   * <ul>
   * <li>The CSS keyword <code>inherit</code></li>
   * <li>CSS3 color names ("Red", "Blue", etc), case insensitive</li>
   * <li>Hexadecimal value notation with 3 or 6 hex digits ("#F00", "#FF0000",
   *    "#00FF00", "#C0C0C0", etc)</li>
   * <li>rgb function with decimal components values ("rgb(255,0,0)",
   *    "rgb(0,255,0)", "rgb(192,192,192)", etc).
   *   <br>Each component value is between 0 and 255.</li>
   * <li>rgba function with decimal and alpha components values
   *    ("rgba(255,0,0,1)", "rgba(0,255,0,0.25)", "rgba(192,192,192,0.5)", etc).
   *   <br>The Red, Green and Blue components values are between 0 and 255
   *    (decimal notation).
   *   <br>The Alpha component value is between 0.0 and 1.0.</li>
   * </ul>
   * <p>
   * For instance:
   * <code>parseGColor("BLUE");
   * <br>parseGColor("#00A0A0");
   * <br>parseGColor("rgb(255,0,0)");
   * <br>parseGColor("rgb(0,100,0)");
   * <br>parseGColor("rgba(255,192,32,0.25)");</code>
   * <p>
   * <b>Note CSS string color value "inherit".</b> -- When <code>value</code>
   * contains the CSS <code>inherit</code> value, the GColor
   * {@link #INHERIT} is returned.
   * <p>
   * @param value The CSS color value as a String.
   * <p>
   * @return An instance to the {@link #INHERIT} color is returned if
   * the CSS <code>inherit</code> is found, else a new GColor
   * instance referencing the parsed Color.
   * @throws ParseException in case the input <code>value</code> is not in
   * one of the valid formats.
   */
  public static GColor parseGColor(String value)
      throws ParseException {
    // Trimmed and lower-cased first, so names, hex digits and function names are all case
    // insensitive; a null value throws NullPointerException.
    String str = value.trim().toLowerCase();
    if(str.isEmpty()) {
      throw new ParseException("Empty color string", 0);
    }
    GColor color;
    // Check for inherit keyword
    if(str.equals("inherit")) {
      return INHERIT;
    }
    // Check if its a hexadecimal value
    if(str.charAt(0) == '#') {
      int len = str.length();
      if(len != 4 && len != 7) {
        throw new ParseException(
            "Hexadecimal value for color must be 3 or 6 hex digits", 1);
      }
      String val = str.substring(1);
      // The short form doubles each digit: "#f80" becomes "ff8800".
      if(len == 4) {
        char c = val.charAt(0);
        char c1 = val.charAt(1);
        char c2 = val.charAt(2);
        val = "" + c + c + c1 + c1 + c2 + c2;
      }
      try {
        // A signed value such as "#-12345" parses but is negative. GColor(int) rejects it, and the
        // IllegalArgumentException handler turns that into a ParseException.
        long rgb = Long.parseLong(val, 16);
        color = new GColor((int) rgb);
      } catch(NumberFormatException ex) {
        throw new ParseException("Invalid hexadecimal value", 1);
      } catch(IllegalArgumentException ex) {
        throw new ParseException(ex.getMessage(), 1);
      }
    } else if(str.startsWith("rgb(")) {
      if(!str.endsWith(")")) {
        throw new ParseException("Missing end parenthesis", 4);
      }
      int pos = str.length() - 1;
      str = str.substring(4, pos);
      StringTokenizer tokens = new StringTokenizer(str, ",");
      int n = tokens.countTokens();
      if(n != 3) {
        throw new ParseException("rgb(r,g,b) takes 3 parameters but " +
            n + " are specified", 5);
      }
      // key and val track the component being read, so a number format failure can name it.
      String key = null;
      String val = null;
      // The range ParseExceptions below are checked exceptions, not IllegalArgumentExceptions, so
      // they leave the try unchanged with offset 0.
      try {
        key = "Red";
        val = tokens.nextToken().trim();
        int red = Integer.parseInt(val);
        if(red < 0 || red > 255) {
          throw new ParseException("Invalid Red component value: " + red +
              ", must be 0-255", 0);
        }
        key = "Green";
        val = tokens.nextToken().trim();
        int green = Integer.parseInt(val);
        if(green < 0 || green > 255) {
          throw new ParseException("Invalid Green component value: " + green +
              ", must be 0-255", 0);
        }
        key = "Blue";
        val = tokens.nextToken().trim();
        int blue = Integer.parseInt(val);
        if(blue < 0 || blue > 255) {
          throw new ParseException("Invalid Blue component value: " + blue +
              ", must be 0-255", 0);
        }
        color = new GColor(red, green, blue);
      } catch(NumberFormatException ex) {
        throw new ParseException("Invalid " + key + ": " + val, 1);
      } catch(IllegalArgumentException ex) {
        throw new ParseException(ex.getMessage(), 1);
      }
    } else if(str.startsWith("rgba(")) {
      if(!str.endsWith(")")) {
        throw new ParseException("Missing end parenthesis", 5);
      }
      int pos = str.length() - 1;
      StringTokenizer tokens = new StringTokenizer(str.substring(5, pos), ",");
      int n = tokens.countTokens();
      if(n != 4) {
        throw new ParseException("rgba(r,g,b,a) takes 4 parameters but " +
            n + " are specified", 6);
      }
      String key = null;
      String val = null;
      // Same component order and checks as rgb(), plus a fourth alpha component given as a
      // fraction.
      try {
        key = "Red";
        val = tokens.nextToken().trim();
        int red = Integer.parseInt(val);
        if(red < 0 || red > 255) {
          throw new ParseException("Invalid color \"" + str +
              "\": Red component value: " + red + ", must be 0-255", 0);
        }
        key = "Green";
        val = tokens.nextToken().trim();
        int green = Integer.parseInt(val);
        if(green < 0 || green > 255) {
          throw new ParseException("Invalid color \"" + str +
              "\": Green component value: " + green + ", must be 0-255", 0);
        }
        key = "Blue";
        val = tokens.nextToken().trim();
        int blue = Integer.parseInt(val);
        if(blue < 0 || blue > 255) {
          throw new ParseException("Invalid color \"" + str +
              "\": Blue component value: " + blue + ", must be 0-255", 0);
        }
        key = "Alpha";
        val = tokens.nextToken().trim();
        double alpha = Double.parseDouble(val);
        if(alpha < 0.0 || alpha > 1.0) {
          throw new ParseException("Invalid color \"" + str +
              "\": Alpha component value: " + alpha +
              ", must be decimal value 0.0 to 1.0", 0);
        }
        // Alpha 0.25 becomes Math.round(63.75) = 64 in the top byte.
        color = new GColor(red, green, blue, (int) Math.round(alpha * 255d));
      } catch(NumberFormatException ex) {
        throw new ParseException("Invalid color \"" + str +
            "\": " + key + " component: " + val, 1);
      } catch(IllegalArgumentException ex) {
        throw new ParseException(ex.getMessage(), 1);
      }
    } else {
      // str is already lower case here. Anything that is not hex, rgb( or rgba( must be a CSS3
      // name, whose spelling is kept as the cached name.
      Integer rgbVal = rgbByName.get(str.toLowerCase());
      if(rgbVal != null) {
        color = new GColor(rgbVal.intValue());
        // Keep the parsed color name
        color.cachedName = str;
      } else {
        throw new ParseException("Unknown color format string: \"" + str +
            "\"", 0);
      }
    }
    return color;
  }

  /**
   * Reads what appendColor writes: a boolean inherited flag, then the ARGB value only when the
   * flag is false.
   */
  public static GColor from(ReadTransaction trx) {
    return trx.readBoolean() ? INHERIT : new GColor(trx);
  }

  /**
   * Create a new GColor instance based on its RGB values.
   * <p>
   * The Alpha component is set to 255. Therefore the color
   * has an opaque effect by default.
   * <p>
   * @param red 0-255
   * @param green 0-255
   * @param blue 0-255
   */
  public GColor(int red, int green, int blue) {
    if(red > 255 || red < 0 || green > 255 || green < 0 ||
        blue > 255 || blue < 0) {
      throw new IllegalArgumentException("r,g,b values 0-255");
    }
    // The alpha is always opaque
    argb = 0xFF000000 | (red << 16) | (green << 8) | blue;
  }

  /**
   * Create a GColor based on the RGB values and the Alpha channel.
   * <p>
   * @param r 0-255
   * @param g 0-255
   * @param b 0-255
   * @param a 0-255
   */
  public GColor(int r, int g, int b, int a) {
    if(r > 255 || r < 0 || g > 255 || g < 0 || b > 255 || b < 0||
        a > 255 || a < 0) {
      throw new IllegalArgumentException("a,r,g,b values 0-255");
    }
    // a << 24 sets the sign bit for any alpha of 128 or more; argb is kept as a bit pattern.
    this.argb = (a << 24) | (r << 16) | (g << 8) | b;
  }

  /**
   * Create a GColor based on the RGB values and the Alpha channel.
   * <p>
   * @param r   0-255
   * @param g   0-255
   * @param b   0-255
   * @param a   0.0-1.0
   */
  public GColor(int r, int g, int b, double a) {
    if(r > 255 || r < 0 || g > 255 || g < 0 || b > 255 || b < 0) {
      throw new IllegalArgumentException("r,g,b values 0-255");
    }
    // Alpha 0.5 gives Math.round(127.5) = 128, which is 0x80 in the top byte.
    if(a < 0d || a > 1d) {
      throw new IllegalArgumentException("a range is 0.0-1.0");
    }
    // The alpha is always specified
    this.argb = (((int) Math.round(255d * a)) << 24) |
        (r << 16) | (g << 8) | b;
  }

  /**
   * Create a new opaque color based upon the RGB 24 bits value.
   * <p>
   * Alpha is implicitly 255.<br>
   * An RGB value is an integer on 24 bits in the format:<br>
   *   00000000RRRRRRRRGGGGGGGGBBBBBBBB<br>
   * In this representation, each component Red, Green and Blue is on 8 bits.<br>
   * @param rgb 24 bits 0-0xFFFFFF
   */
  public GColor(int rgb) {
    // 16777215 is 0xFFFFFF, so any alpha bits in rgb are rejected rather than used.
    if(rgb < 0 || rgb > 16777215) {
      throw new IllegalArgumentException("Invalid RGB (0-0xFFFFFF): " + rgb);
    }
    this.argb = 0xFF000000 | rgb;
  }

  /**
   * Create a new color based upon either a 24 bits RGB value or a full
   * 32 bits ARGB value.
   * <p>
   * @param rgb 24 bits 0-0xFFFFFF, or the ARGB value when <code>isARGB</code>
   * is <code>true</code>
   * @param isARGB <code>true</code> to use the value as is as an ARGB value,
   * <code>false</code> to check the RGB value and force the Alpha to be
   * opaque (0xFF).
   */
  public GColor(int rgb, boolean isARGB) {
    // With isARGB the value is taken unchecked, so any int is accepted, including 0, which NONE
    // uses for full transparency.
    if (!isARGB) {
      if(rgb < 0 || rgb > 16777215) {
        throw new IllegalArgumentException("Invalid RGB (0-0xFFFFFF): " + rgb);
      }
      rgb |= 0xFF000000;
    }
    argb = rgb;
  }

  /**
   * Create a GColor representing an inherited property.
   * <p>
   * This builder is private because of the unique static {@link #INHERIT}
   * property which must be used instead.&nbsp;Use {@link #getString()} to
   * check the intiated type.
   */
  private GColor() {
    inherited = true;
    // -1 has the same bits as opaque white; the inherited flag keeps INHERIT apart from it in
    // equals and hashCode.
    argb = -1;
  }

  /**
   * Accepts what paramString writes: "0x" plus hex digits, or a decimal number. The range is 0 to
   * 0xFFFFFFFF, and the cast keeps the bits, so "0xff0000ff" is opaque blue and "4278190080" is
   * opaque black.
   */
  private GColor(String colorStr)
      throws IllegalArgumentException, NumberFormatException {
    long rgb;
    if(colorStr.startsWith("0x")) {
      rgb = Long.parseLong(colorStr.substring(2), 16);
    } else {
      rgb = Long.parseLong(colorStr);
    }
    if(rgb < 0 || rgb > 4294967295L) {
      throw new IllegalArgumentException("Illegal ARGB value: "+colorStr);
    }
    argb = (int) rgb;
  }

  private GColor(ReadTransaction trx) {
    argb = trx.readLong();
  }

  /**
   * The cache name as a suggestion to use for elements that have
   * the same ARGB numeric value.
   */
  private String cachedName;

  /**
   * Return the color name, or the CSS3 color name if exist for its ARGB
   * value.
   * <p>
   * The name of the color is searched for:<br>
   *   1. The case the color has been created using {@link #parseGColor(String)}
   *      with a color name: that name is remembered and returned.<br>
   *   2. For all other case, the color is based on its ARGB value. If a name --
   *      in lower case -- exists, then it is returned.<br>
   *   <p>
   *   If no name has been detected (<i>specific color RGB</i>) the NULL value
   *   is returned.
   * <p>
   * @return the color name or the CSS3 color name or null
   */
  public String getName() {
    // Only opaque colors are looked up, by their low 24 bits. A null result is not cached, so the
    // lookup repeats on every call.
    if(cachedName == null && isOpaque()) {
      cachedName = namesForColors.get(argb & 0xFFFFFF);
    }
    return cachedName;
  }

  /**
   * Return true when the color name has been resolved as a theme-color.
   * <p>
   * @return true when the color is resolved as a theme-color.
   */
  public boolean isThemeColor() {
    return cachedName != null && argb == 0xFFFFFF85;
  }

  /**
   * Append the content of this GColor into the given SendTransaction.
   * <p>
   * @param trx -- the SendTransaction to be appended with the GColor data
   */
  public void appendColor(SendTransaction trx) {
    // Must stay in step with from(ReadTransaction): the flag always comes first, and the value is
    // sent only for non-inherited colors.
    if (inherited) {
      trx.appendBoolean(true);
    } else {
      trx.appendBoolean(false);
      trx.appendLong(argb);
    }
  }

  @Override
  public boolean equals(Object o) {
    return o == this || ((o instanceof GColor) && equals((GColor) o));
  }

  /**
   * Returns true if these two color are equal.
   * <p>
   * @param color a GColor
   * @return true if these two color are equal.
   */
  public boolean equals(GColor color) {
    // INHERIT equals only another inherited color; all others compare by full ARGB, alpha
    // included.
    return color == null ? false : inherited ? color.inherited :
        !color.inherited && color.argb == argb;
  }

  @Override
  public int hashCode() {
    // All inherited colors share one fixed hash, consistent with equals ignoring their argb.
    return inherited ? 0x87654321 : argb;
  }

  /**
   * Returns true if the Color property is inherited from its parent.
   * <p>
   * @return true if the Color property is inherited from its parent.
   */
  public boolean isInherited() {
    return inherited;
  }

  /**
   * Returns true if this is a fully transparent color.
   * <p>
   * @return true if the Alpha channel is 0, otherwise false.
   */
  public boolean isTransparent() {
    // Both alpha checks exclude INHERIT, whose argb of -1 would otherwise read as opaque.
    return !inherited && (argb&0xFF000000) == 0;
  }

  /**
   * Returns true if this is an opaque color.
   * <p>
   * @return true if the Alpha channel is 255, otherwise false
   */
  public boolean isOpaque() {
    return !inherited && (argb&0xFF000000) == 0xFF000000;
  }

  /**
   * Return the ARGB32 integer value of this color.
   * <p>
   * @return the ARGB32 integer value of this color
   */
  public int getColor() {
    return argb;
  }

  /**
   * Return the internal String representation of this color.
   * <p>
   * @return the internal String representation of this color.
   */
  public String getString() {
    return paramString();
  }

  protected String paramString() {
    // Masked to an unsigned 32-bit value so a negative int prints without sign extension: opaque
    // red gives "0xffff0000". The result reads back through createGColor.
    return inherited ? "inherit" : "0x" + Long.toHexString(argb & 0xFFFFFFFFL);
  }

  @Override
  public String toString() {
    return getClass().getName() + "[" + paramString() + "]";
  }

  @SuppressWarnings("boxing")
  public String getCSSValue() {
    // "inherit" reads back as INHERIT through both parseGColor and createGColor.
    if(inherited) {
      return "inherit";
    }
    // Opaque colors use the hexadecimal notation, short form when possible
    if((argb & 0xFF000000) == 0xFF000000) {
      // The short form is used only when both hex digits of every component match. 0xFFAA33CC
      // prints "#A3C", while 0xFFAB33CC prints "#AB33CC".
      if(((argb>>4)&0xF0F0F) != (argb&0xF0F0F)) {
        return String.format(Locale.ENGLISH, "#%06X", argb&0xFFFFFF);
      }
      return String.format(Locale.ENGLISH, "#%X%X%X",
          (argb>>16)&0xF, (argb>>8)&0xF, argb&0xF);
    }
    // Colors that are not opaque are written as rgba() with an opacity taken from the alpha byte.
    int a = (argb >> 24) & 0xff;
    String opValue;
    if(a == 0) {
      opValue = "0";
    } else if(a == 0xff) {
      opValue = "1";
    } else {
      // Opacity rounded to five decimals, without the leading zero
      double opacity = Math.round(100000.0 * a / 255.0)/100000.0d;
      // Alpha 128 gives round(50196.08) / 100000 = 0.50196.
      opValue = Utilities.getShortestDouble(opacity).substring(1);
    }
    return String.format(Locale.ENGLISH, "rgba(%d,%d,%d,%s)",
        (argb>>16)&0xff,(argb>>8)&0xff,argb&0xff,opValue);
  }
}
