/*
 * Lists the kinds of stored files a URN resource can name and describes each one: its text, the
 * NSS string, whether it belongs to a subject, directories and start paths, and whether it is kept
 * in local files or in a database table. The two constructors decide the storage location, so an
 * entry is DATABASE exactly when it passes a table name. Static helpers find a type from its NSS
 * or its external start path, and getUniqueDirectory hands out random directory names that are
 * never repeated for the same type within one JVM.
 */
package com.galvedor.urn;

import com.galvedor.Utilities;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public enum URNResourceType
{
  /**
   * The size limit (long)Integer.MAX_VALUE + 1L works out to 2147483648 bytes; it is computed in
   * long because the value does not fit in an int.
   */
  COMMON_DATABASE_PERSISTENT( "Common server files stored in database (cached on the server even for starts/stops)",
      "common-db", false, "common/database", "cd", "IZS.FILES", null, null, (long)Integer.MAX_VALUE + 1L ),

  COMMON_PERSISTENT( "Common server files (persists when server starts/stops)", "common-persist", false,
      "common/persist", "cp", false ),

  COMMON_VOLATILE( "Common server files (volatile when server starts/stops)", "common-volatile", false,
      "common/volatile", "cv", true ),

  /**
   * Has no internal directory and no external start path, so in the start path map it is stored
   * under the null key.
   */
  EXTERNAL_FILES( "External files (typically accessible using the 'file:' protocol)", "external", false, null, null,
      "IZS.EXT_FILES", "eid", Long.class, 0 ),

  APPLICATION_DATABASE_PERSISTENT( "Application files in database", "app-db", true, "app/database", "ad", "IZS.APP_FILES",
      "aid", Long.class, (long)Integer.MAX_VALUE + 1L ),

  APPLICATION_PERSISTENT( "Application files", "app-persist", true, "app/persist", "ap", false ),

  APPLICATION_VOLATILE( "Application files", "app-volatile", true, "app/volatile", "av", true ),

  GROUP_DATABASE_FILES( "Private user group files stored in database (cached on server)", "group-db", true, "groupdb",
      "gd", "IZS.GROUP_FILES", "gid", Long.class, (long)Integer.MAX_VALUE + 1L ),

  USER_FILES( "Private user files", "user", true, "users", "u", false ),

  USER_DATABASE_FILES( "Private user files stored in database (cached on server)", "user-db", true, "usersdb", "ud",
      "IZS.USER_FILES", "uid", Long.class, (long)Integer.MAX_VALUE + 1L ),

  APP_SESSION( "Application session files", "app-session", true, "app/session", "as", true ),

  CLIENT_SESSION( "Client session files", "client-session", true, "clientSessions", "cs", true ),
  ;

  public final String descr;

  /**
   * The namespace specific string identifying this type.
   */
  public final String nss;

  public final boolean isSubjectBased;

  public final String internalSubDirectory;

  public final String externalStartPath;

  public final boolean doDeleteFiles;

  public final URNLocation storageLocation;

  public final String tableName;

  public final String idColumn;

  public final Class<?> idClass;

  public final long maxSize;

  /**
   * Created lazily by getUniqueDirectory; stores the ids already handed out for this type.
   */
  private Set<Integer> usedIds;

  private URNResourceType( String description, String namespaceSpecificValue, boolean isSubjectBased,
      String internalSubDirectory, String externalStartPath, boolean doDeleteFiles )
  {
    this.descr = description;
    this.nss = namespaceSpecificValue;
    this.isSubjectBased = isSubjectBased;
    this.internalSubDirectory = internalSubDirectory;
    this.externalStartPath = externalStartPath;
    this.doDeleteFiles = doDeleteFiles;
    // Entries built with this constructor always store local files and have no table, id column or
    // size limit.
    this.storageLocation = URNLocation.LOCAL_FILE;
    this.tableName = null;
    this.idColumn = null;
    this.idClass = null;
    this.maxSize = 0;
  }

  private URNResourceType( String description, String namespaceSpecificValue, boolean isSubjectBased,
      String internalSubDirectory, String externalStartPath, String tableName, String idColumn, Class<?> idClass,
      long maxSize )
  {
    this.descr = description;
    this.nss = namespaceSpecificValue;
    this.isSubjectBased = isSubjectBased;
    this.internalSubDirectory = internalSubDirectory;
    this.externalStartPath = externalStartPath;
    // Database entries never set doDeleteFiles, whatever arguments are passed.
    this.doDeleteFiles = false;
    this.storageLocation = URNLocation.DATABASE;
    this.tableName = tableName;
    this.idColumn = idColumn;
    this.idClass = idClass;
    this.maxSize = maxSize;
  }

  public String getUniqueDirectory()
  {
    Set<Integer> ids = usedIds;

    // Double-checked: the set is created under the enum constant's lock only when it is still
    // missing on the second check.
    if ( ids == null )
    {
      synchronized ( this )
      {
        if ( ( ids = usedIds ) == null )
        {
          usedIds = ids = ConcurrentHashMap.newKeySet();
        } ;
      }
    }

    int id;

    final SecureRandom rand = Utilities.getSecureRandom();

    do
    {
      // nextInt(Integer.MAX_VALUE) returns 0 to Integer.MAX_VALUE - 1, so the id ranges from 1 to
      // Integer.MAX_VALUE and is never 0.
      id = rand.nextInt( Integer.MAX_VALUE ) + 1;
    } while ( !ids.add( id ) );
    // Example: id 255 gives the directory name "ff".
    return Integer.toHexString( id );
  }

  /**
   * Linear search with an exact, case-sensitive match; returns null when nothing matches,
   * including for a null argument.
   */
  public static URNResourceType of( String nss )
  {
    for ( URNResourceType e : values() )
    {
      if ( e.nss.equals( nss ) )
      {
        return e;
      }
    }
    return null;
  }

  public static final int COUNT = values().length;

  public static final List<URNResourceType> ALL = Arrays.asList( values() );

  public static final List<URNResourceType> NON_SUBJECT_BASED = List.of( COMMON_DATABASE_PERSISTENT,
      COMMON_PERSISTENT, COMMON_VOLATILE );

  public static final List<URNResourceType> SUBJECT_BASED = List.of( APPLICATION_DATABASE_PERSISTENT,
      APPLICATION_PERSISTENT, APPLICATION_VOLATILE, APP_SESSION, CLIENT_SESSION, GROUP_DATABASE_FILES,
      USER_DATABASE_FILES, USER_FILES );

  public static final Map<String, URNResourceType> EXTERNAL_START_PATH_TO_TYPE;

  static
  {
    final URNResourceType[] a = values();
    final HashMap<String, URNResourceType> h = new HashMap<>( a.length );
    for ( URNResourceType t : a )
    {
      // A later entry with the same start path would replace an earlier one in this map.
      h.put( t.externalStartPath, t );
    }
    EXTERNAL_START_PATH_TO_TYPE = Collections.unmodifiableMap( h );
  }

  public static final URNResourceType ofExternalStartPath( String path )
  {
    // A "/$$" prefix marks a start path: the text up to the next slash is taken, for example
    // "/$$cd/x" gives "cd", which is COMMON_DATABASE_PERSISTENT. A path without the prefix is
    // looked up unchanged.
    if ( path.startsWith( "/$$" ) )
    {
      final int k = path.indexOf( '/', 3 );
      path = k < 0 ? path.substring( 3 ) : path.substring( 3, k );
    }
    return EXTERNAL_START_PATH_TO_TYPE.get( path );
  }
}
