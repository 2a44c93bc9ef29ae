/*
 * Represents a folder, identified by a URI, whose settings property, stored under Atom.SETTINGS,
 * controls the selection and themes of its contents. Selection and the themes mask are both
 * resolved by walking up the parent chain. Selection fails as soon as the folder's own settings
 * reject the environment; otherwise it defers to an ISelectorExpression parent. Tree equality also
 * requires equal URIs, and the hash uses only the URI.
 */
package com.galvedor.prop;

import com.galvedor.prop.ui.device.GThemes;
import com.galvedor.prop.ui.device.ThemesProp;

import java.net.URI;
import java.util.Objects;

/**
 * The Folder URI Propety container directs the properties of the sub contents.
 * <p>
 * @hidden
 */
public class FolderURIPropCnr extends PropCnr implements ISelectorExpression {
  /**
   * The special file name
   */
  public static final String FILE_NAME = ".iiziFolder";
  private URI uri;

  public FolderURIPropCnr() {}

  public FolderURIPropCnr(Atom tag, URI uri) {
    super(tag);
    this.uri = uri;
  }

  public URI getURI() {
    return uri;
  }

  @Override
  public FolderURIPropCnr clone() throws CloneNotSupportedException {
    return (FolderURIPropCnr) super.clone();
  }

  @Override
  public boolean isPropFolder() {
    return true;
  }

  @Override
  public boolean isPropFile() {
    return false;
  }

  public FolderSettingsProp getSettings() {
    return getProp(Atom.SETTINGS, FolderSettingsProp.class);
  }

  public String getDescription() {
    FolderSettingsProp set = getSettings();
    return set != null ? set.getDescription() : null;
  }

  @Override
  public boolean isSelected(EnvProps envProps) {
    // The base folder do not have any Selector, so compute for itself
    FolderSettingsProp set = getSettings();
    // Missing settings impose no restriction, so only an explicit rejection stops here.
    if(set != null && !set.isSelected(envProps)) {
      return false;
    }
    // Now must check from parent if you got one
    PropCnr parent = getParent();
    // A root folder, or one whose parent is not an ISelectorExpression, counts as selected.
    return !(parent instanceof ISelectorExpression) ||
        ((ISelectorExpression) parent).isSelected(envProps);
  }

  public boolean hasSelector() {
    FolderSettingsProp set = getSettings();
    return set != null && set.hasSelector();
  }

  public GThemes getThemesMask(GThemes previous) {
    GThemes themes = null;
    FolderSettingsProp set = getSettings();
    if(set != null) {
      ThemesProp prop = set.getProp(Atom.THEMES, ThemesProp.class);
      if(prop != null) {
        themes = prop.getPropValue();
      }
    }
    // Folders without a themes setting pass the incoming mask through unchanged; otherwise the
    // mask narrows to the intersection with it.
    themes = themes == null ? previous : themes.computeIntersection(previous);
    // Once the mask is null, further intersections cannot widen it, so the climb stops early.
    if(themes != null && themes.isNullMask()) {
      return themes;
    }
    PropCnr parent = getParent();
    return parent instanceof FolderURIPropCnr ?
        ((FolderURIPropCnr) parent).getThemesMask(themes) : themes;
  }

  @Override
  protected final Object equalsTree(PropCnr cnr, int includeSub) {
    return super.equalsTree(cnr, includeSub);
  }

  @Override
  protected Object equalsTree(PropCnr cnr, Class<? extends IGProp<?>> propCls,
      int includeSub) {
    // When the URIs differ, or cnr is another kind of container, cnr itself is returned and no
    // properties are compared.
    if((cnr instanceof FolderURIPropCnr) &&
        Objects.equals(uri, ((FolderURIPropCnr) cnr).uri)) {
      return super.equalsTree(cnr, propCls, includeSub);
    }
    return cnr;
  }

  @Override
  public int hashCode() {
    return Objects.hash(uri);
  }

  @Override
  protected String paramString(boolean recursive) {
    return super.paramString(recursive)+",URI="+getURI()+",hasSelector="+
        hasSelector()+",description="+getDescription();
  }
}
