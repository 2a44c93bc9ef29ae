/*
 * Gives typed access to project-level settings kept in a main property container, and at
 * construction makes sure it holds a ModuleApp child under MODULE_APP, adding a new one if none is
 * found. Aliases, classpath, plugins and named settings containers are read and written on the
 * main container. User authentication, external login, the custom app map, app ID and version are
 * read from the ModuleApp. The alias, authentication and external-login flags are read once and
 * cached in fields. Only the alias setter refreshes its cache, so later changes to the other two
 * props are not seen by the same instance.
 */
package com.galvedor.prop;

import com.galvedor.ILog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ModuleProjectSettings {

  public static final String ALIAS = "alias";

  public static final String ALIASES = "aliases";

  public static final String PROJECT = "project";

  public static final String CLASSPATH = "classpath"; // StringArrayProp, ClasspathEntry.toString()

  public static final String USER_AUTH = "userAuth";

  public static final String EXT_LOGIN = "extLogin";

  public static final String CUSTOM_APP = "customApp"; // a StringMapProp

  public static final String APP_ID = "appID";

  public static final String VERSION = "version";

  private final PropCnr mainPropCnr;

  private final ModuleApp moduleApp;

  /**
   * Only stored and returned; nothing else in this class reads it.
   */
  private boolean editing;

  /**
   * Null until first read by useAliases or set by setUseAliases.
   */
  private Boolean useAliasesFlag;

  private Boolean userAuthAlwaysRequired;

  private Boolean externalLoginUsed;

  public ModuleProjectSettings(PropCnr p) {
    this.mainPropCnr = p;
    ModuleApp module = p.getProp(Atom.MODULE_APP, ModuleApp.class);
    // Without an existing ModuleApp a new one is created and added to the main container, so
    // getModuleApp never returns null.
    if (module == null) {
      module = new ModuleApp(Atom.MODULE_APP);
      p.addProp2(module);
    }
    this.moduleApp = module;
  }

  public void setEditing(boolean is) {
    this.editing = is;
  }

  public boolean isEditing() {
    return this.editing;
  }

  public PropCnr getMainPropCnr() {
    return this.mainPropCnr;
  }

  public ModuleApp getModuleApp() {
    return this.moduleApp;
  }

  public String getDescription() {
    return getModuleApp().getDescription();
  }

  public boolean useAliases() {
    Boolean b = this.useAliasesFlag;
    if (b == null) {
      // A missing "alias" prop reads as false.
      this.useAliasesFlag = b = new Boolean(this.mainPropCnr.getBool("alias", false));
    }
    return b.booleanValue();
  }

  public void setUseAliases(boolean p_useAlias) {
    this.useAliasesFlag = p_useAlias ? Boolean.TRUE : Boolean.FALSE;
    // Updates both the cache and the stored prop so they stay in step.
    this.mainPropCnr.setBool("alias", p_useAlias);
  }

  public ArrayList<String[]> getAliases() {
    ArrayList<String[]> list = new ArrayList<String[]>();
    // Aliases are stored as numbered pairs project0/alias0, project1/alias1 and so on, and each
    // list entry is {project, alias}.
    PropCnr cnr = mainPropCnr.getProp(ALIASES, PropCnr.class);
    if (cnr != null) {
      for (int i = 0;; i++) {
        String s0 = cnr.getString(PROJECT + i);
        String s1 = cnr.getString(ALIAS + i);
        // Reading stops at the first index where either string is missing, so a gap hides every
        // later pair; with no container the list is empty, never null.
        if (s0 == null || s1 == null) break;
        list.add(new String[] { s0, s1 });
      }
    }
    return list;
  }

  public void setAliases(ArrayList<String[]> aliases) {
    try {
      PropCnr cnr = mainPropCnr.getProp(ALIASES, PropCnr.class);
      if (cnr == null) {
        cnr = new PropCnr(Atom.get(ALIASES));
        mainPropCnr.addProp2(cnr);
      } else {
        // Existing pairs are cleared first so fewer new aliases leave no stale higher-numbered
        // entries.
        cnr.removeAllProps();
      }
      int i = 0;
      for (String[] al : aliases) {
        // Each array must hold at least two elements, the project at 0 and the alias at 1.
        cnr.addProp2(new StringProp(Atom.get(PROJECT + i), al[0]));
        cnr.addProp2(new StringProp(Atom.get(ALIAS + i), al[1]));
        i++;
      }
    } catch (PropException e) {
      // A PropException is logged and not rethrown, so the container may be left with only part of
      // the pairs.
      ILog.SEVERE(ModuleProjectSettings.class, "setAliases failed", e);
    }
  }

  public SettingsPropCnr getSettings(String settingsName) throws PropException {
    // Creates and adds an empty settings container when none exists; addProp may throw
    // PropException to the caller.
    SettingsPropCnr cnr = getContainer(settingsName, SettingsPropCnr.class);
    if (cnr == null) {
      cnr = new SettingsPropCnr(Atom.get(settingsName));
      mainPropCnr.addProp(cnr);
    }
    return cnr;
  }

  public String getPlugins() {
    String s = mainPropCnr.getString(Atom.PLUGINS);
    // An empty string is treated the same as an absent value.
    return (s == null) || s.isEmpty() ? null : s;
  }

  /**
   * 
   * @param <PC> result class
   * @param name container name
   * @param container container class
   * @return container or <i>null</i>
   */
  public <PC extends PropCnr> PC getContainer(String name, Class<PC> container) {
    return mainPropCnr.getProp(name, container);
  }

  public boolean isUserAuthenticationAlwaysRequired() {
    Boolean b = this.userAuthAlwaysRequired;
    if (b == null) {
      // Read from the ModuleApp, not the main container, and cached after the first call.
      this.userAuthAlwaysRequired = b = new Boolean(this.moduleApp.getBool(USER_AUTH));
    }
    return b.booleanValue();
  }

  public boolean isExternalLoginUsed() {
    Boolean b = this.externalLoginUsed;
    if (b == null) {
      this.externalLoginUsed = b = new Boolean(this.moduleApp.getBool(EXT_LOGIN));
    }
    return b.booleanValue();
  }

  public String getCustomAppValue(String key) {
    StringMapProp prop = this.moduleApp.getProp(CUSTOM_APP, StringMapProp.class);
    return prop != null ? prop.getValue(key) : null;
  }

  public Map<String,String> getCustomAppMap() {
    StringMapProp prop = this.moduleApp.getProp(CUSTOM_APP, StringMapProp.class);
    return prop != null ? prop.getHashMap() : null;
  }

  public String getAppID() {
    return this.moduleApp.getString(APP_ID);
  }

  public String getVersion() {
    String sv = this.moduleApp.getString(VERSION);
    if (sv != null) {
      // Trimmed and lowercased with the default locale, so " 1.2B " gives "1.2b"; missing or blank
      // input gives "0".
      String s = sv.trim().toLowerCase();
      if (s.isEmpty() == false) {
        return s;
      }
    }
    return "0";
  }

  // --- CLASSPATH ---

  /**
   * set classpath entries.
   * @param entries the entries, of type {@link ClasspathEntry}
   * @return whether entries have changed
   */
  public boolean setClasspath(Collection<ClasspathEntry> entries) {
    boolean has_changed = false;
    StringArrayProp prop = this.mainPropCnr.getProp(CLASSPATH, StringArrayProp.class);
    if (prop == null) {
      // Removes anything left under the name before adding a fresh prop, which itself counts as a
      // change.
      this.mainPropCnr.removeProp2(CLASSPATH);
      prop = new StringArrayProp(Atom.get(CLASSPATH));
      this.mainPropCnr.addProp2(prop);
      has_changed = true;
    }
    ArrayList<String> dst = new ArrayList<String>();
    for (ClasspathEntry e : entries) {
      dst.add(e.toString());
    }
    // Compared in order, so [a, b] against [b, a] counts as a change and rewrites the whole list.
    if (prop.getArrayList().equals(dst) == false) {
      has_changed = true;
      try {
        prop.clear();
        prop.addStrings(dst);
      } catch (PropException x) {
        // Turns the checked exception into an unchecked error so callers need not handle it.
        throw new InternalError("Shouldn't be", x);
      }
    }
    return has_changed;
  }

  public ClasspathEntry[] getClasspathEntries() {
    StringArrayProp prop = this.mainPropCnr.getProp(CLASSPATH, StringArrayProp.class);
    if (prop == null) {
      // An absent prop gives an empty array, never null.
      return new ClasspathEntry[0];
    }
    List<String> pathlist = prop.getArrayList();
    ClasspathEntry[] entries = new ClasspathEntry[pathlist.size()];
    // Filled from the end, but each entry keeps its stored index, so the order matches the stored
    // list.
    for (int i = entries.length - 1; i >= 0; --i) {
      entries[i] = ClasspathEntry.fromString(pathlist.get(i));
    }
    return entries;
  }

}
