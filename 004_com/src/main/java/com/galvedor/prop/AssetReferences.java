package com.galvedor.prop;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * References to several asset files of module projects: the value is the list of the names of the files,
 * separated by commas. A name without a module project prefix (<code>project:</code>) is relative to the
 * module project of this property. When the application runs from its jar file, the files found in the jar
 * are assigned with {@link #assignServerAppFiles(FileURIPropCnr[], String[])}.
 */
public class AssetReferences extends StringProp implements IReferencingGProp {

  private FileURIPropCnr[] serverAppFiles;

  public AssetReferences() {
  }

  /**
   * @return the names of the referenced files, in order, without blanks
   */
  public String[] getResourceReferences() {
    String value = getString();
    if (value == null) {
      return new String[0];
    }
    ArrayList<String> references = new ArrayList<>();
    for (String reference : value.split(",")) {
      reference = reference.trim();
      if (!reference.isEmpty()) {
        references.add(reference);
      }
    }
    return references.toArray(new String[references.size()]);
  }

  /**
   * Assigns the files found for the references in the jar file of the application, in the order of
   * {@link #getResourceReferences()}.
   *
   * @param files the files
   * @param clientResources the resource strings by which the client asks for the files
   */
  public synchronized void assignServerAppFiles(FileURIPropCnr[] files, String[] clientResources) {
    for (int i = files.length; --i >= 0;) {
      FileURIPropCnr file = files[i];
      if (file != null && i < clientResources.length) {
        file.setResolvedURL(file.getURL(), file.getModificationTime(), file.getSize(), clientResources[i]);
      }
    }
    this.serverAppFiles = files.clone();
  }

  /**
   * Gets the referenced files that are found: in the property tree, or else among the files assigned from the
   * jar file of the application.
   *
   * @return the files, in order of the references
   */
  public Set<FileURIPropCnr> getDirectReferencedTargetFiles() {
    String[] references = getResourceReferences();
    FileURIPropCnr[] assigned;
    synchronized (this) {
      assigned = serverAppFiles;
    }
    Set<FileURIPropCnr> files = new LinkedHashSet<>();
    for (int i = 0; i < references.length; i++) {
      GProp<?> prop = getPropFromReference(references[i]);
      if (prop instanceof FileURIPropCnr) {
        files.add((FileURIPropCnr) prop);
      } else if (assigned != null && i < assigned.length && assigned[i] != null) {
        files.add(assigned[i]);
      } else {
        warning("Asset file reference '" + references[i] + "' is not found");
      }
    }
    return files;
  }

  @Override
  public IPropReference.IRefType getReferenceType() {
    return IPropReference.RefType.Asset;
  }

  @Override
  public boolean isReferencingMultipleTargets() {
    return true;
  }

  /**
   * @return the referenced files that are found, <code>null</code> if none
   */
  @Override
  public Set<IGProp<?>> getDirectReferencedTargetSet() {
    Set<IGProp<?>> set = new LinkedHashSet<>(getDirectReferencedTargetFiles());
    return set.isEmpty() ? null : set;
  }

  @Override
  public AssetReferences clone() throws CloneNotSupportedException {
    return (AssetReferences) super.clone();
  }
}
