/*
 * Downloads three entity definition files, parses each entity declaration into an ordered map from
 * entity name to character code, and writes a Java source file that embeds those pairs as a flat
 * table. The generated class turns that table into two lookup maps in a static initializer. main
 * calls loadEntities once per file and merges the results in call order. Any exception from
 * downloading, parsing or writing is caught once in main, printed, and main then returns normally.
 */
package com.galvedor.text.util;

import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Build HTMLCharacterEntities.java from
 * <ul>
 * <li>http://www.w3.org/TR/xhtml1/DTD/xhtml-lat1.ent</li>
 * <li>http://www.w3.org/TR/xhtml1/DTD/xhtml-symbol.ent</li>
 * <li>http://www.w3.org/TR/xhtml1/DTD/xhtml-special.ent</li>
 * </ul>
 * Creates file "../HTMLCharacterEntities.java".
 */
public class BuildHTMLCharacterEntities
{


/**
 * Constructor.
 */
public BuildHTMLCharacterEntities()
  {}


/**
 * Generates "../HTMLCharacterEntities.java"
 */
public static void main(String [] asArg)
  {
  System.out.println("Creating com.galvedor.text.HTMLCharacterEntities.java...");
  System.out.println("Note: quite slow loading of entity files, be patient...");

  try
    {
    // Load character entities.
    LinkedHashMap<String, Integer> entities=loadEntities("http://www.w3.org/TR/xhtml1/DTD/xhtml-lat1.ent");
    // putAll keeps insertion order, so a name already present keeps its first position but takes
    // the value from the later file.
    entities.putAll(loadEntities("http://www.w3.org/TR/xhtml1/DTD/xhtml-symbol.ent"));
    entities.putAll(loadEntities("http://www.w3.org/TR/xhtml1/DTD/xhtml-special.ent"));

    // Write "../HTMLCharacterEntities.java".
    PrintWriter out=new PrintWriter(new FileWriter("../HTMLCharacterEntities.java"));
    out.println("package com.galvedor.text;");
    out.println();
    out.println("import java.util.HashMap;");
    out.println();
    out.println("/**");
    out.println(" * Table for HTML character entities.");
    out.println(" *");
    // The generated header records the build time and the user.name system property, which
    // defaults to "unknown".
    out.println(" * <p>Built on "+new Date()+" by "+System.getProperty("user.name","unknown")+" from:");
    out.println(" * <br> - http://www.w3.org/TR/xhtml1/DTD/xhtml-lat1.ent");
    out.println(" * <br> - http://www.w3.org/TR/xhtml1/DTD/xhtml-symbol.ent");
    out.println(" * <br> - http://www.w3.org/TR/xhtml1/DTD/xhtml-special.ent");
    out.println(" *");
    out.println(" * @author com.galvedor.text.util.BuildHTMLCharacterEntities");
    out.println(" */");
    out.println("public class HTMLCharacterEntities");
    out.println("{");
    out.println("  /**");
    out.println("   * Table to build the character entities map.");
    out.println("   */");
    out.println("  private static final Object [] table =");
    out.println("    {");

    // The longest name sets the column width, so every value in the generated table starts in the
    // same column.
    int iMax=0;  // Maximum entity name length.

    for ( String s : entities.keySet() )
      iMax=Math.max(iMax,s.length());

    // The key plus its closing quote is padded with spaces and cut to iMax+1 characters. For
    // example, with iMax=6 the key "nbsp" becomes "nbsp" followed by two spaces, and the row
    // prints as "nbsp"  , 160. The padding holds 27 spaces, so no name may be more than 27
    // characters shorter than the longest one, or subSequence throws.
    for ( Map.Entry<String, Integer> entry : entities.entrySet() )
      out.println("    \""+((entry.getKey()+"\"                           ").subSequence(0,iMax+1))+", "+entry.getValue()+",");

    out.println("    };");
    out.println();
    out.println("  /**");
    out.println("   * Character entity map from string to character.");
    out.println("   */");
    out.println("  private static final HashMap<String,Character>stringToChar = new HashMap<>(128);");
    out.println();
    out.println("  /**");
    out.println("   * Character entity map from character to string.");
    out.println("   */");
    out.println("  private static final HashMap<Character,String>charToString = new HashMap<>(128);");
    out.println();
    out.println("  /**");
    out.println("   * Constructs the maps.");
    out.println("   */");
    out.println("  static");
    out.println("    {");
    // The generated initializer reads the table two slots at a time, name then code. Because
    // charToString.put overwrites, a character with two names maps back to the later one.
    out.println("    for ( int ii=0; ii<table.length; )");
    out.println("      {");
    out.println("      String s=(String)table[ii++];");
    out.println("      int v=(Integer)table[ii++];");
    out.println("      char ch=(char)v;");
    out.println("      stringToChar.put(s,ch);");
    out.println("      charToString.put(ch,s);");
    out.println("      }");
    out.println("    }");
    out.println();
    out.println("  /**");
    out.println("   * Maps a String character entity to a char. The string should only contain the actual text,");
    out.println("   * not the surrounding \"&amp;...;\" decoration.");
    out.println("   *");
    out.println("   * @param string  The string without decorations, case sensitive.");
    out.println("   *");
    out.println("   * @return The character corresponding with the entity string, null ('\0') character otherwise.");
    out.println("   */");
    out.println("  public static final char getChar(String string)");
    out.println("    {");
    out.println("    Character ch=stringToChar.get(string);");
    // The generated getChar returns '\0' rather than null for an unknown name, because it returns
    // a primitive char.
    out.println("    return ch!=null? ch: '\0';");
    out.println("    }");
    out.println();
    out.println("  /**");
    out.println("   * Maps a char value to a String character entity.");
    out.println("   *");
    out.println("   * @param ch  The character to map.");
    out.println("   *");
    out.println("   * @return  The String character entity for the character, null if not found.");
    out.println("   */");
    out.println("  public static final String getString(char ch)");
    out.println("    {");
    out.println("    return charToString.get(ch);");
    out.println("    }");
    out.println("}");
    out.close();
    }
  catch ( Exception e )
    {
    // After printing the error, execution falls through to the normal return, so the process does
    // not report the failure through its exit status.
    System.out.println("\nERROR: "+e);
    }

  return;
  }


// HELPERS --------------------------------------------------------------------------------------------------------------------


/**
 * Loads entity names and values.
 *
 * @param uriString  The internet URI to load the entity information.
 *
 * @return A map with the entity names keys and the Unicode decimal values as values.
 *
 * @throws Exception on error.
 */
private static LinkedHashMap<String, Integer> loadEntities(String uriString) throws Exception
  {
  System.out.println(" - loading "+uriString);

  // 1. Load characters.
  StringBuilder builder=new StringBuilder();

  // Each byte is cast straight to a char, so bytes are not decoded by any charset. CR and LF are
  // dropped, so a declaration or comment that spans several lines is searched as one run of text.
  try ( InputStream in = new URI(uriString).toURL().openStream() )
    {
    while ( true )
      {
      int i=in.read();

      if ( i<0 )
        break;

      if ( i!='\r' && i!='\n' )
        builder.append((char)i);
      }

    in.close();
    }

  String text=builder.toString();

  // 2. Get all entries.
  LinkedHashMap<String, Integer> entities=new LinkedHashMap<>();
  int from=0;

  // Each pass finds the next declaration after from. If a comment opens before that declaration,
  // the loop jumps past the comment's end and searches again, so declarations inside comments are
  // never parsed.
  while ( true )
    {
    int to=text.indexOf("<!ENTITY",from);

    if ( to<0 )
      break;

    int iLeft=text.indexOf("<!--",from);

    if ( iLeft>=0 && iLeft<to )
      {
      to=text.indexOf("-->",from);

      if ( to<0 )
        throw new Exception("Comment end not found");

      from=to+3;
      continue;
      }

    int iFrom=to;

    // The text from "<!ENTITY" up to the next '>' is split on spaces and tabs into the keyword,
    // the name and the quoted value.
    to=text.indexOf('>',to);

    StringTokenizer tokens=new StringTokenizer(text.substring(iFrom,to)," \t");

    from=to+1; // Skip >.
    tokens.nextToken();  // Skip <!ENTITY.

    String name=tokens.nextToken();
    int value;

    // amp and lt take fixed values, and their quoted text is not read at all.
    if ( name.equals("amp") )
      value='&';
    else if ( name.equals("lt") )
      value='<';
    else
      {
      String s=tokens.nextToken();

      // A token such as "&#160;" with its quotes keeps the characters between the "&# prefix and
      // the ;" suffix, giving 160. Any other shape aborts the whole load.
      if ( s.startsWith("\"&#") && s.endsWith(";\"") )
        value=Integer.parseInt(s.substring(3,s.length()-2));
      else
        throw new Exception("Unknown quoted value format");
      }

    // A name repeated within one file replaces its earlier value.
    entities.put(name,value);

    System.out.println("    "+name+"\t"+value);
    }

  return entities;
  }


}
