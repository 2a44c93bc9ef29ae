package com.galvedor;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Path;

/**
 * Resolves a resource URL (e.g. from a class loader) to a file of the local file system. The default
 * implementation handles <code>file:</code> URLs; environments with other URL schemes (e.g. OSGi bundle
 * resources) provide their own implementation.
 */
public interface IFileURLResolver {

  /**
   * Resolves a URL to a local file.
   * @param url the URL to resolve
   * @return the file the URL denotes (it may not exist)
   * @throws IOException if the URL does not denote a file of the local file system
   */
  default File resolveURL(URL url) throws IOException {
    if (!"file".equalsIgnoreCase(url.getProtocol()))
      throw new IOException("URL is not a local file: " + url);
    try {
      return Path.of(url.toURI()).toFile();
    } catch (URISyntaxException | IllegalArgumentException | FileSystemNotFoundException e) {
      throw new IOException("Cannot resolve URL to a local file: " + url, e);
    }
  }
}
