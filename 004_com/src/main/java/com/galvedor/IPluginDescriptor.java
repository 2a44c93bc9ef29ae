package com.galvedor;

import com.galvedor.prop.PropCnr;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Interface implemented by plugin module descriptors. */
public interface IPluginDescriptor<T extends PropCnr>
{ public String getID();
  /**
   * Together with getID, this describes one plugin module; the classpath helper below derives URLs
   * from loaded classes.
   */
  public String getServerID();
  public String getDescription();
  public URL getPropertiesURL();
  public ClassLoader getClassLoader();
  
  /** 
    * Returns null, or the path in the module (archive) to the directory 
    * of the module files.
    */
  public String getModuleDirectory();
  
  /** 
    * Returns null, or the filename extension of server side module files.
    */
  public String getModuleFileExtension();
  
  /** The type of properties of this plugin */
  public Class<T> getPropertyClass();
  
  /** Returns the property classes of this plugin. */
  public Class<T>[] getPropertyClasses();
  /** Returns the list of classpath URLs of this plugin. */
  public List<URL> getClasspathEntries();

  /** Returns the distinct bundle or archive URLs from which the given classes were loaded. */
  static public List<URL> classpathEntriesFromClasses(Class<?>... classes)
  { ArrayList<URL> result=new ArrayList<>();
    // Several classes often come from the same archive. This set ensures each base URL is added
    // once, in first-seen order in the result list.
    HashSet<String> unique=new HashSet<>();
    for (Class<?> cls: classes)
    { String CSF=cls.getCanonicalName().replace('.','/')+".class";
      try{
        // The resource path is built from the canonical name, for example
        // "com/galvedor/ILog.class". Any exception while resolving it is caught below and the
        // class is skipped.
        String pathURL=cls.getClassLoader().getResource(CSF).toString();
        // The base is everything before the class path. For example,
        // "jar:file:/lib/a.jar!/com/galvedor/ILog.class" gives "jar:file:/lib/a.jar!/".
        String baseURL=pathURL.substring(0, pathURL.indexOf(CSF));
        // Only bundle resources and archive entries ("!/") are kept, so classes loaded from plain
        // directories add nothing. unique.add is evaluated only when the first test holds, because
        // && short-circuits.
        if (((baseURL.startsWith("bundleresource:")) || (baseURL.indexOf("!/")>=0)) 
            && unique.add(baseURL))
            result.add(new URI(baseURL).toURL());
      } catch (Exception exc) // report: class+exc
      { ILog.WARNING(IPluginDescriptor.class, "Failed finding URL for class "+cls.getCanonicalName(), exc);
      }
    }
    // Shrinks the backing array to the number of URLs found. With no classes the result is an
    // empty list.
    result.trimToSize();
    return result;
  }
}
