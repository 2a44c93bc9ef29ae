package com.galvedor;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Properties;

import javax.crypto.Cipher;

/**
 * Static configuration of the running system, fixed when the class is initialized: the version and
 * build of the framework, the operating system, the cryptography strength of the JDK and the
 * development/release flags.
 * <p>
 * The version, build and flags come from the resource <code>com/galvedor/system-config.properties</code>;
 * each of them can be overridden with the system property <code>iizi.<i>key</i></code>, e.g.
 * <code>-Diizi.development=true</code>.
 */
public class SystemConfig {

  private static final Properties settings = loadSettings();

  /** Version of the framework, e.g. <code>1.0.0</code>. */
  public static final String VERSION = getSetting("version", "0.0.0");

  /** Build number of the framework. */
  public static final String BUILD = getSetting("build", "0");

  /** Version and build: <code>VERSION + '.' + BUILD</code>. */
  public static final String VERSION_BUILD = VERSION + '.' + BUILD;

  /** True when running on Windows. */
  public static final boolean isWindows;

  /** True when running on Linux. */
  public static final boolean isLinux;

  /** File name extension of executables: <code>.exe</code> on Windows, otherwise empty. */
  public static final String EXE_EXT;

  static {
    final String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    isWindows = osName.startsWith("windows");
    isLinux = osName.startsWith("linux");
    EXE_EXT = isWindows ? ".exe" : "";
  }

  /**
   * True when the JDK allows unlimited-strength cryptography (AES keys of 256 bits), which the
   * server and the license system require.
   */
  public static final boolean HAS_UNLIMITED_CRYPTO = hasUnlimitedCrypto();

  /**
   * True when the framework classes have been obfuscated by ProGuard (detected by the renaming of
   * an internal marker class).
   */
  public static final boolean PROGUARD_PROCESSED = !ProguardMarker.class.getName().endsWith("$ProguardMarker");

  /**
   * True for a release build of the web resources: the served HTML, JavaScript and CSS are the
   * compressed (minified) ones, and the code is expected to be signed (setting <code>webcompress</code>).
   */
  public static final boolean WEB_COMPRESS = Boolean.parseBoolean(getSetting("webcompress", "false"));

  /**
   * True when the framework runs in its development environment: development resources (e.g. the
   * uncompressed web roots, the debug license classes) are used and more is logged (setting
   * <code>development</code>).
   */
  public static final boolean isDevelopmentMode = Boolean.parseBoolean(getSetting("development", "false"));

  protected SystemConfig() {
  }

  /** Marker class: ProGuard renames it when it obfuscates the framework. */
  private static final class ProguardMarker {
  }

  private static Properties loadSettings() {
    final Properties properties = new Properties();
    try (InputStream in = SystemConfig.class.getResourceAsStream("system-config.properties")) {
      if (in != null)
        properties.load(in);
    } catch (IOException e) {
      System.err.println("SystemConfig: failed reading system-config.properties: " + e);
    }
    return properties;
  }

  /**
   * Gets a setting that is read at each call rather than fixed when the class is initialized: the
   * system property <code>iizi.<i>key</i></code> when set, otherwise the value of <code>key</code> in
   * <code>system-config.properties</code>.
   *
   * @param key the key of the setting, e.g. <code>googletranslate.url</code>
   * @return the trimmed value, or null when it is not set or blank
   */
  public static String getSetting(String key) {
    String value = System.getProperty("iizi." + key);
    if (value == null || value.isBlank())
      value = settings.getProperty(key);
    return value == null || value.isBlank() ? null : value.trim();
  }

  /**
   * Gets a setting as {@link #getSetting(String)} does, with a default value.
   *
   * @param key the key of the setting, e.g. <code>letsencrypt.url</code>
   * @param defaultValue the value when the setting is not set or blank
   * @return the trimmed value, or the default value
   */
  public static String getSetting(String key, String defaultValue) {
    final String value = getSetting(key);
    return value != null ? value : defaultValue;
  }

  private static boolean hasUnlimitedCrypto() {
    try {
      return Cipher.getMaxAllowedKeyLength("AES") >= 256;
    } catch (NoSuchAlgorithmException e) {
      return false;
    }
  }
}
