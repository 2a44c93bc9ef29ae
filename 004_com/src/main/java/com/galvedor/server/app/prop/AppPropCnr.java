/*
 * Roots an application's property tree. initialize(AppFactory, EnvProps) binds it to its app once,
 * and the app's project-loading state then gates tree edits and reference validity. Child
 * ModuleProjectPropCnr nodes are looked up by name to resolve module references and build class
 * paths. The environment is taken from the current session when one supplies it, else from the
 * stored one. The property manager comes from initialize(PropMgr) or is fetched lazily from the
 * server.
 */
package com.galvedor.server.app.prop;

import com.galvedor.SessionInfo;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IInitializePropMgr;
import com.galvedor.prop.IModuleProjectPropProvider;
import com.galvedor.prop.IPropRoot;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropMgr;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.gyro.ClientSessionGyro;
import com.galvedor.util.IJarFile;

/**
 * Node gốc của cây thuộc tính của một ứng dụng
 */
public class AppPropCnr extends PropCnr implements IInitializePropMgr, IPropRoot {

  private AppFactory app;
  private PropMgr propMgr;

  public AppPropCnr() {
  }

  public AppPropCnr(Atom atom) {
    super(atom);
  }

  @Override
  protected boolean isPropRootTreeModificationsAllowed() {
    // Edits are refused while the app's projects are still loading; before initialize() no app is
    // set, so edits are allowed.
    return !isPropRootLoading();
  }

  @Override
  public boolean isPropReferenceTreeValid() {
    return !isPropRootLoading();
  }

  private final IModuleProjectPropProvider moduleProjectPropProvider = new IModuleProjectPropProvider() {

    @Override
    public String getProjectName(GProp<?> prop, String contextPropName) {
      return AppPropCnr.this.getProjectName(prop, contextPropName);
    }

    @Override
    public PropCnr getRootFromName(GProp<?> prop, String rootName) {
      return AppPropCnr.this.getRootFromName(prop, rootName);
    }
  };

  public IModuleProjectPropProvider getModuleProjectPropProvider() {
    return moduleProjectPropProvider;
  }

  public void initialize(AppFactory app, EnvProps environment) {
    // A second call throws only if the first one stored a non-null app.
    if (this.app != null)
      throw new IllegalStateException("Already initialized");
    this.app = app;
    this.environment = environment;
  }
  
  public IJarFile getJarFile() {
    return app.getJarFile();
  }

  public AppFactory getAppFactory() {
    return app;
  }
  
  private EnvProps environment;
  
  @Override
  public EnvProps getEnvironment() {
    // Lookup order is the client session's environment, then the app session's, then the one given
    // to initialize(); a null at any step falls through to the next.
    final SessionInfo sessionInfo = SessionInfo.getSessionInfo();
    if (sessionInfo != null) {
      final ClientSessionGyro clientSession = ClientSessionGyro.getSessionInstance(sessionInfo);
      if (clientSession != null) {
        final EnvProps clientSessionEnvironment = clientSession.getEnvironment();
        if (clientSessionEnvironment != null) {
          return clientSessionEnvironment;
        }
      }
      final AppSessionGyro appSession = AppSessionGyro.getSessionInstance(sessionInfo);
      if (appSession != null) {
        final EnvProps appSessionEnvironment = appSession.getEnvironment();
        if (appSessionEnvironment != null) {
          return appSessionEnvironment;
        }
      }
    }
    return environment;
  }
  
  @Override
  public ModuleProjectPropCnr getRootFromName(GProp<?> prop, String rootName) {
    return getProp(rootName, ModuleProjectPropCnr.class);
  }

  // Template: "{MyApp}:/Hello"
  public GProp<?> getModulePropFromReference(GProp<?> prop, String reference) {
    // 1. Lấy node môđun
    final int p = reference.indexOf(":/");
    // p > 0 requires a non-empty module name; for "{MyApp}:/Hello", p is 7, the module is
    // "{MyApp}" and "Hello" is passed on. Without ":/" or with no such module the result is null.
    if (p > 0) {
      final ModuleProjectPropCnr module = getProp(reference.substring(0, p), ModuleProjectPropCnr.class);
      if (module != null) {
        return module.getBasePropFromReference(prop, reference.substring(p + 2));
      }
    }
    return null;
  }

  public ModuleProjectPropCnr[] getModuleProjects() {
    return getProps(ModuleProjectPropCnr.class);
  }
  
  public String[] getClassPaths() {
    final ModuleProjectPropCnr[] projects = getModuleProjects();
    final String[] result = new String[projects.length];
    // Entries keep the module projects' order, so a project named X yields "X/classpath/bin/".
    for (int i = result.length; --i >= 0; ) {
      result[i] = projects[i].getPropName() + "/classpath/bin/";
    }
    return result;
  }

  @Override
  public AppPropCnr clone() throws CloneNotSupportedException {
    // Cloning is always refused for this root.
    throw new CloneNotSupportedException();
  }

  @Override
  public final boolean isPropRoot() {
    return true;
  }

  @Override
  public final boolean isPropRootLoading() {
    return app != null && !app.areProjectsLoaded();
  }

  @Override
  public final PropMgr getPropRootPropMgr() {
    // The server's manager is cached only once found; with no server running, the inherited
    // manager is returned and the lookup is retried on the next call.
    if (propMgr == null) {
      final ServerShell server = ServerShell.getInstance();
      if (server != null) {
        propMgr = server.getPropertyManager();
      }
    }
    return propMgr != null ? propMgr : super.getPropRootPropMgr();
  }

  @Override
  public String getRootName(GProp<?> prop) {
    return "{APP_ROOT}:";
  }

  @Override
  public void initialize(PropMgr propMgr) {
    this.propMgr = propMgr;
  }

} // class AppPropCnr
