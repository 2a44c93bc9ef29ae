package com.galvedor.prop;

import com.galvedor.BaseModules;
import com.galvedor.server.app.prop.ModuleProjectPropCnr;
import com.galvedor.server.devel.ModuleProject;

import java.io.File;

/**
 * The settings of a customized iiziRun build (Cordova app for Android and iOS): app ID and names, version,
 * signing certificates, server connection, plugins, text table and assets folder. The properties are read by
 * {@link com.galvedor.run.RuntimeBuilderSettings} under the names of its fields, e.g. <code>app_id</code>,
 * <code>build_android</code> or <code>plugin_camera</code>.
 */
public class RuntimeBuilderProps extends PropCnr {

  /**
   * The name of the {@link TextTableReference} to the text table of the app.
   */
  public static final String PN_TEXT_TABLE = "app_textTable";

  public RuntimeBuilderProps() {
  }

  @Override
  public RuntimeBuilderProps clone() {
    try {
      return (RuntimeBuilderProps) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError("Shouldn't be", e);
    }
  }

  /**
   * @return the name of the text table of the app, <code>null</code> if not set
   */
  public String getTextTableReference() {
    TextTableReference ref = getProp(PN_TEXT_TABLE, TextTableReference.class);
    return ref != null ? ref.getReference() : null;
  }

  /**
   * @return the text table of the app, <code>null</code> if not set or not found
   */
  public TextTable getTextTable() {
    TextTableReference ref = getProp(PN_TEXT_TABLE, TextTableReference.class);
    return ref != null ? ref.getTargetReference() : null;
  }

  /**
   * Gets the Assets directory of the module project these settings belong to, in which the folder
   * <code>assets_folder</code> holds the icons and splash screens of the app.
   *
   * @return the directory, <code>null</code> if the settings are not in a module project in development
   */
  public File getAssetsDirectory() {
    ModuleProjectPropCnr moduleProject = getParent(ModuleProjectPropCnr.class);
    if (moduleProject == null) {
      return null;
    }
    File projectDirectory = moduleProject.getDevelopmentDirectory();
    if (projectDirectory == null) {
      return null;
    }
    File moduleDirectory = new File(projectDirectory, ModuleProject.MODULE_DIRECTORY_NAME);
    return new File(moduleDirectory, BaseModules.ASSETS.getModuleDirectory());
  }
}
