package com.galvedor.urn;

/**
 * Where the files of a {@link URNResourceType} are stored.
 */
public enum URNLocation
{
  /** Files in the local file system of the server. */
  LOCAL_FILE,

  /** Files stored in the database, cached in the local file system of the server. */
  DATABASE;
}
