package com.galvedor.prop;

/**
 * A reference to a {@link TextTable}, e.g. the default text table of an application or of a panel.
 */
public class TextTableReference extends AbstractReference<TextTable> {

  public TextTableReference() {
  }

  /**
   * @param atom the name of the property
   * @param tableName the name of the text table
   */
  public TextTableReference(Atom atom, String tableName) {
    super(atom, tableName);
  }

  @Override
  public Class<TextTable> getPropertyClass() {
    return TextTable.class;
  }

  @Override
  public IPropReference.IRefType getReferenceType() {
    return IPropReference.RefType.TextTable;
  }
}
