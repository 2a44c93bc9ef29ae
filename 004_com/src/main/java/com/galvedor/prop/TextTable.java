package com.galvedor.prop;

import com.galvedor.text.KString;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A text table of an application: a property file of the text module holding the texts (entries) of the
 * application as {@link KStringProp}s, in the language of the table. A text table for another language is
 * derived from the default table: it extends it (Extends Framework) and overrides its entries with their
 * translations. A text table tag of a KString (<code>{tt="table/key"}</code>) refers to an entry.
 */
public class TextTable extends PropCnr {

  /** No text tables. */
  public static final TextTable[] EMPTY_ARRAY = new TextTable[0];

  private static final Class<?>[] EXTENDS_CLASSES = { TextTable.class };

  public TextTable() {
  }

  @Override
  public TextTable clone() throws CloneNotSupportedException {
    return (TextTable) super.clone();
  }

  /**
   * @return the language code of the texts of the table, e.g. <code>"en"</code> or <code>"fr-CA"</code>,
   *         <code>null</code> if not specified
   */
  public String getLanguageCode() {
    String code = getString(Atom.LANG);
    return (code != null && !code.isBlank()) ? code.trim() : null;
  }

  /**
   * A text table extends a text table (the table it is derived from).
   */
  @Override
  public Class<?>[] getExtendsPossibleClasses() {
    return EXTENDS_CLASSES;
  }

  @Override
  public boolean isExtendsPropertyValid(GProp<?> candidate) {
    return candidate instanceof TextTable && candidate != this;
  }

  /**
   * @return the text table this table is derived from (the table its extends name refers to, also when no
   *         Extends Framework implementation is present), <code>null</code> if none
   */
  public TextTable getBaseTextTable() {
    PropCnr base = getExtendsContainer();
    String extendsName = getExtendsName();
    if (base == null && extendsName != null) {
      base = getPropFromReference(extendsName) instanceof PropCnr cnr ? cnr : null;
    }
    return (base instanceof TextTable) ? (TextTable) base : null;
  }

  /**
   * Gets the text tables directly derived from this table (tables for other languages), searched in the
   * property tree of this table.
   *
   * @return the derived tables, {@link #EMPTY_ARRAY} if none
   */
  public TextTable[] getDerivedTextTables() {
    PropCnr root = getRootParent();
    if (root == null) {
      return EMPTY_ARRAY;
    }
    ArrayList<TextTable> derived = new ArrayList<>();
    for (TextTable table : root.getAllProps(TextTable.class)) {
      if (table != this && table.getBaseTextTable() == this) {
        derived.add(table);
      }
    }
    return derived.isEmpty() ? EMPTY_ARRAY : derived.toArray(new TextTable[derived.size()]);
  }

  /**
   * Gets the text table for a language: this table or a table derived from it, directly or not. A table of
   * the exact language code is preferred (e.g. <code>"fr-CA"</code>), else a table of its language
   * (<code>"fr"</code>).
   *
   * @param languageCode the language code
   * @return the text table, <code>null</code> if none is for the language
   */
  public TextTable getDerivedTextTableRecursive(String languageCode) {
    if (languageCode == null) {
      return null;
    }
    String code = languageCode.replace('_', '-').toLowerCase(Locale.ROOT);
    TextTable table = findTextTable(code, new ArrayList<>());
    if (table == null) {
      int pos = code.indexOf('-');
      if (pos > 0) {
        table = findTextTable(code.substring(0, pos), new ArrayList<>());
      }
    }
    return table;
  }

  private TextTable findTextTable(String code, ArrayList<TextTable> visited) {
    if (visited.contains(this)) {
      return null; // circular extension
    }
    visited.add(this);
    String tableCode = getLanguageCode();
    if (tableCode != null && tableCode.replace('_', '-').toLowerCase(Locale.ROOT).equals(code)) {
      return this;
    }
    for (TextTable derived : getDerivedTextTables()) {
      TextTable table = derived.findTextTable(code, visited);
      if (table != null) {
        return table;
      }
    }
    return null;
  }

  /**
   * @param key the key of the entry
   * @return the entry, <code>null</code> if not found
   */
  public KStringProp getKStringProp(String key) {
    return getProp(key, KStringProp.class);
  }

  /**
   * Gets an entry in a language: the entry of the table derived for the language (or of the tables it is
   * derived from), else the entry of this table.
   *
   * @param key the key of the entry
   * @param languageCode the language code, <code>null</code> for this table
   * @return the entry, <code>null</code> if not found
   */
  public KStringProp getKStringProp(String key, String languageCode) {
    if (languageCode != null) {
      TextTable table = getDerivedTextTableRecursive(languageCode);
      for (int depth = 0; table != null && table != this && depth < 32; depth++) {
        KStringProp prop = table.getKStringProp(key);
        if (prop != null) {
          return prop;
        }
        table = table.getBaseTextTable();
      }
    }
    return getKStringProp(key);
  }

  /**
   * Gets the plain text of an entry of this table.
   *
   * @param key the key of the entry
   * @return the text, <code>null</code> if the entry is not found
   */
  public String getText(String key) {
    KStringProp prop = getKStringProp(key);
    KString kstring = (prop != null) ? prop.getKString() : null;
    return (kstring != null) ? kstring.getPLAINString(null) : null;
  }
}
