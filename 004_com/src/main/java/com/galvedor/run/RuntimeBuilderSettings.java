/*
 * Collects the settings for building a mobile runtime for Android and iOS from a
 * RuntimeBuilderProps store and checks them. The constructor copies each property into a final
 * field once, applying defaults. verify then checks every group of settings and appends a
 * BuilderError for each problem, so one call reports all errors together rather than stopping at
 * the first. verify also records what it found on disk: the output directory, the assets
 * subdirectory and the adaptive icon flags, which the getters return afterwards. The static
 * keystore helpers create self-signed Android signing identities, store them back into the props,
 * and can write them to PKCS12 files.
 */
package com.galvedor.run;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;
import com.galvedor.prop.Atom;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PKCS12IdentityProp;
import com.galvedor.prop.PasswordProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.RuntimeBuilderProps;
import com.galvedor.prop.TextTable;
import com.galvedor.security.CertificateHelper;
import com.galvedor.security.GenerateKeystore;
import com.galvedor.selector.LanguageMatch;
import com.galvedor.text.KString;
import com.galvedor.text.KStringPLAINTextTableTag;
import com.galvedor.text.KStringTag;
import com.galvedor.text.PlainKString;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.security.auth.x500.X500Principal;

public class RuntimeBuilderSettings
{
  /**
   * Icon file names checked under the assets "icons" directory for every build, whatever platforms
   * are selected.
   */
  static public final String[] ICONS_COMMON =
  {
    "16.png",
    "24.png",
    "32.png",
    "48.png",
    "64.png",
    "72.png",
    "96.png",
    "128.png",
    "144.png",
    "192.png",
    "128.png",
    "128.png",
    "256.png",
    "384.png",
    "512.png",
    "1024.png"
  };

  /**
   * Android icon names checked under "icons/android" only when build_android is true.
   */
  static public final String[] ICONS_ANDROID_STANDARD =
  {
    "36.png",
    "48.png",
    "72.png",
    "96.png",
    "144.png",
    "192.png"
  };

  /**
   * Pixel sizes that verify turns into file names under "icons/android/adaptive", for example 48
   * becomes "f48.png" and, when no bgcolor.xml is present, also "b48.png".
   */
  static public final int[] ICONS_ANDROID_ADAPTIVE_SIZE =
  {
    48,
    64,
    96,
    128,
    192,
    256
  };

  /**
   * Six density names, the same count as ICONS_ANDROID_ADAPTIVE_SIZE.
   */
  static public final String[] ICONS_ANDROID_ADAPTIVE_DENSITY =
  {
    "ldpi",
    "mdpi",
    "hdpi",
    "xhdpi",
    "xxhdpi",
    "xxxhdpi"
  };

  /**
   * iOS icon names checked under "icons/ios" only when build_ios is true.
   */
  static public final String[] ICONS_IOS =
  {
    "60.png",
    "120.png",
    "180.png",
    "152.png",
    "40.png",
    "80.png",
    "167.png",
    "29.png",
    "58.png",
    "87.png",
    "20.png",
    "48.png",
    "55.png",
    "88.png",
    "100.png",
    "172.png",
    "176.png",
    "196.png",
    "1024.png",
    "50.png",
    "57.png",
    "66.png",
    "72.png",
    "92.png",
    "102.png",
    "114.png",
    "144.png",
    "216.png",
    "234.png"
  };

  /**
   * Counts 16 + 6 + 29 = 51 names, covering both platforms whatever the build flags are, and
   * leaving out the adaptive icon files that verify may also require.
   */
  static public final int TOTAL_ICONS_COUNT = ICONS_COMMON.length + ICONS_ANDROID_STANDARD.length + ICONS_IOS.length;

  /**
   * The backing property store; the keystore methods read from it and also write into it.
   */
  public final RuntimeBuilderProps props;

  public final String build_version;
  public final boolean build_android;
  public final boolean build_ios;
  /**
   * Selects the build types: 0 means debug only, 1 release only, 2 both; verify and the keystore
   * checks use exactly these three values.
   */
  public final int build_target_types;
  public final int build_android_release;
  /**
   * Expected as "host:port"; verify checks the part after the first colon as the port.
   */
  public final String build_remote;
  public final boolean build_remote_tls;
  public final boolean build_remote_all;
  public final String app_id;
  public final String app_name;
  public final String default_locale;
  public final String app_textTable;
  /**
   * Loaded from props in the constructor; when null, all text table references fail validation and
   * getDerivedTextTables returns an empty array.
   */
  protected TextTable textTable;
  /**
   * Lazily filled cache; it stays null until getDerivedTextTables is first called.
   */
  private TextTable[] derivedTextTables;
  public final String assets_folder;
  public final PlainKString app_locName;
  public final PlainKString app_descr;
  public final PlainKString author_name;
  public final String author_email;
  public final String author_href;
  public final String cert_CN;
  public final String cert_O;
  public final String cert_OU;
  public final String cert_L;
  public final String cert_ST;
  public final String cert_C;
  public final String server_addr;
  public final int server_port;
  public final boolean server_secure;
  public final boolean server_validate;
  public final String srv_app_id;
  public final String srv_app_descr;
  public final String login_user;
  public final String login_password;
  public final String deepLink_urlscheme;
  public final int deepLink_op;
  public final String output_path;
  /**
   * Set only as a side effect of verify; it stays null until verify reaches the output path checks
   * with a usable path.
   */
  private File outputDirectory;
  public final String jdk_path;
  public final boolean plugin_camera;
  public final boolean plugin_firebase;
  public final boolean plugin_geolocation;
  public final boolean plugin_media;
  public final boolean plugin_media_capture;
  public final boolean plugin_native_settings;
  public final boolean plugin_fingerprint;
  public final boolean plugin_vibration;
  public final boolean plugin_barcode_scanner;
  public final boolean plugin_wifi;
  public final boolean plugin_flashlight;
  public final String app_id_android;
  /**
   * Set by verify only when Android icons are checked, and true when the "icons/android/adaptive"
   * directory exists.
   */
  private boolean hasAdaptiveIcons;
  /**
   * When true, the adaptive "b" icon files are not required, because bgcolor.xml was found in the
   * adaptive directory.
   */
  public boolean useAdaptiveBGColor;
  public final String app_id_ios;
  public final boolean iOS_criticalAlerts;
  public final String iOS_debug_developmentTeam;
  public final String iOS_release_developmentTeam;
  public final boolean fb_analyticsCollection;
  public final boolean fb_performanceCollection;
  public final boolean fb_crashlyticsCollection;
  /**
   * Set by verify only after the assets directory and its icon/splash subdirectory are both found;
   * otherwise it keeps its previous value, which may be null.
   */
  private File assetsSubdirectory;

  /**
   * Reads each setting exactly once. The fields are final, so a later change to props is not seen
   * here, except by the keystore methods, which query props directly. Boolean and int getters take
   * explicit defaults where a missing property should not mean false or zero.
   */
  public RuntimeBuilderSettings(RuntimeBuilderProps props)
  {
    this.props = props;

    this.build_version = props.getString("build_version");
    this.build_android = props.getBool("build_android", true);
    this.build_ios = props.getBool("build_ios", true);
    this.build_target_types = props.getInt("build_target_types", 1);
    this.build_android_release = props.getInt("build_android_release", 1);
    this.build_remote = props.getString("build_remote");
    this.build_remote_tls = props.getBool("build_remote_tls");
    this.build_remote_all = props.getBool("build_remote_all");
    this.app_id = props.getString("app_id");
    this.app_name = props.getString("app_name");
    this.app_locName = props.getPropValue("app_locName", PlainKString.class);
    this.app_descr = props.getPropValue("app_descr", PlainKString.class);
    this.assets_folder = props.getString("assets_folder");
    this.author_name = props.getPropValue("author_name", PlainKString.class);
    this.author_email = props.getString("author_email");
    this.author_href = props.getString("author_href");
    this.cert_CN = props.getString("cert_CN");
    this.cert_O = props.getString("cert_O");
    this.cert_OU = props.getString("cert_OU");
    this.cert_L = props.getString("cert_L");
    this.cert_ST = props.getString("cert_ST");
    this.cert_C = props.getString("cert_C");
    this.server_addr = props.getString("server_addr");
    // The port defaults to 443, and server_secure defaults to true, so an unset server uses HTTPS
    // on the standard port.
    this.server_port = props.getInt("server_port", 443);
    this.server_secure = props.getBool("server_secure", true);
    this.server_validate = props.getBool("server_validate", true);
    this.srv_app_id = props.getString("srv_app_id");
    this.srv_app_descr = props.getString("srv_app_descr");
    String s = props.getString("login_user");
    // A null or empty login user falls back to a fixed default, and the password on the next lines
    // is handled the same way, so neither field is ever null or empty.
    this.login_user = (s == null || s.isEmpty()) ? "iiziRun Developer" : s;
    s = props.getString("login_password");
    this.login_password = (s == null || s.isEmpty()) ? "secret" : s;
    this.deepLink_urlscheme = props.getString("deepLink_urlscheme");
    this.deepLink_op = props.getInt("deepLink_op", 0);
    this.output_path = props.getString("output_path", "iiziRun");
    this.jdk_path = props.getString("jdk_path");
    this.plugin_camera = props.getBool("plugin_camera");
    this.plugin_firebase = props.getBool("plugin_firebase");
    this.plugin_geolocation = props.getBool("plugin_geolocation", true);
    this.plugin_media = props.getBool("plugin_media");
    this.plugin_media_capture = props.getBool("plugin_media_capture");
    this.plugin_native_settings = props.getBool("plugin_native_settings", true);
    this.plugin_fingerprint = props.getBool("plugin_fingerprint");
    this.plugin_vibration = props.getBool("plugin_vibration");
    this.plugin_barcode_scanner = props.getBool("plugin_barcode_scanner");
    this.plugin_flashlight = props.getBool("plugin_flashlight");
    this.plugin_wifi = props.getBool("plugin_wifi");
    s = props.getString("locale");
    // A missing or empty locale becomes "en-US".
    this.default_locale = (s == null || s.isEmpty()) ? "en-US" : s;
    // Both the reference name and the resolved table are kept: verify reports "not found" when a
    // reference is given but the table did not resolve.
    this.app_textTable = props.getTextTableReference();
    this.textTable = props.getTextTable();
    this.app_id_android = props.getString("app_id_android");
    this.app_id_ios = props.getString("app_id_ios");
    this.iOS_criticalAlerts = props.getBool("iOS_criticalAlerts");
    this.iOS_debug_developmentTeam = props.getString("iOS_debug_developmentTeam");
    this.iOS_release_developmentTeam = props.getString("iOS_release_developmentTeam");
    this.fb_analyticsCollection = props.getBool("fb_analyticsCollection", true);
    this.fb_performanceCollection = props.getBool("fb_performanceCollection", true);
    this.fb_crashlyticsCollection = props.getBool("fb_crashlyticsCollection", true);
  }

  /**
   * Returns null when the name is valid, otherwise an error phrase that callers append after "App
   * name ". For example, "My App 2" passes, "2App" fails the first-letter check, and "My-App"
   * fails on the hyphen.
   */
  private String validateAppName(String s)
  {
    if (s == null || s.isEmpty())
      return "cannot be empty";
    for (char c : s.toCharArray())
    {
      // Only ASCII letters are accepted; Character.isLetter is not used, so accented letters are
      // rejected.
      if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == '_' || c == ' ' || (c >= '0' && c <= '9')) 
        continue;
      return "contains illegal characters, must be a-z, A-Z, 0-9, space or underscore";
    }
    // must start with a letter
    char c = s.charAt(0);
    // This check runs after the character loop, so a name such as "_x" with only legal characters
    // still fails here.
    return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') ? null : "must start with a-z or A-Z";
  }

  /**
   * Same rules as validateAppName but without spaces. validatePackageId uses it for each segment
   * between dots.
   */
  private String validateIdentifier(String s)
  {
    if (s == null || s.isEmpty())
      return "cannot be empty";
    for (char c : s.toCharArray())
    {
      if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == '_' || (c >= '0' && c <= '9')) 
        continue;
      return "contains illegal characters, must be a-z, A-Z, 0-9 or underscore";
    }
    // must start with a letter
    char c = s.charAt(0);
    return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') ? null : "must start with a-z or A-Z";
  }

  /**
   * Accepts dots anywhere except in first position, so "a..b" and "a." pass here; only the
   * segment-by-segment check in validatePackageId rejects such forms.
   */
  private String validateDottedIdentifier(String s)
  {
    if (s == null || s.isEmpty())
      return "cannot be empty";
    for (char c : s.toCharArray())
    {
      if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == '_' || c == '.' || (c >= '0' && c <= '9')) 
        continue;
      return "contains illegal characters, must be a-z, A-Z, 0-9, underscore or '.' (dot)";
    }
    // must start with a letter
    char c = s.charAt(0);
    return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') ? null : "must start with a-z or A-Z";
  }
  
  /**
   * Returns null for a null value or for a plain string that contains no tags. Otherwise each tag
   * must point into the app text table at a plain, tag-free entry. For example, with app_textTable
   * "texts", the tag reference "texts/title" is looked up as "title".
   */
  private String validateTextTableTags(PlainKString ptt)
  {
    if (ptt != null)
    {
      for (KStringTag kstag : ptt.getTags())
      {
        // Returns at the first tag that fails, so only one problem per value is reported.
        if (kstag instanceof KStringPLAINTextTableTag == false)
          return "can only contain text table tags {tt=\"ref\"}";
        String ref = ((KStringPLAINTextTableTag) kstag).getReference();
        if (ref == null || ref.isEmpty())
          return "text table tag reference must be specified";
        // The prefix is built from the reference name, not the loaded table, so a tag pointing at
        // another table fails here even if that table exists.
        String prefix = app_textTable + "/";
        if (ref.startsWith(prefix) == false)
          return "text table tag reference must start with \"" +prefix + "\"";
        // When no text table was loaded, kprop is null and the tag is reported as not found.
        KStringProp kprop = textTable != null ? textTable.getProp(ref.substring(prefix.length()), KStringProp.class) : null;
        KString kstr;
        // kstr is assigned inside the condition, so the HTML and tag checks below always see a
        // non-null string.
        if (kprop == null || (kstr = kprop.getKString()) == null)
          return "text table tag reference \"" + ref + "\" is not found";
        if (kstr.isHTML())
          return "text table tag reference \"" + ref + "\" refers to HTML string that is not allowed, only plain strings";
        if (kstr.hasReferenceTags())
          return "text table tag reference \"" + ref + "\" has itself illegal tag references: it must be a plain string";
      }
    }
    return null; /* OK */
  }
  
  /**
   * Returns null when pid is at least two valid identifiers separated by single dots, otherwise an
   * error phrase. Tokens are read in identifier–dot pairs. "com.app" passes. "app" gives the
   * two-sub-ID message. "com..app" gives the double-dot message. "com." and "" make nextToken
   * throw, which produces the generic message at the end.
   */
  private String validatePackageId(String pid)
  {
    // Passing true makes the dots come back as tokens of their own, which lets the loop detect
    // empty segments.
    StringTokenizer tokenizer = new StringTokenizer(pid, ".", true);
    try
    {
      int count = 0;
      while (true)
      {
        String token = tokenizer.nextToken(); // throws if not found
        // A dot where an identifier is expected means an empty segment: a leading dot or two dots
        // in a row.
        if (token.equals("."))
          return "invalid format: double-dot not allowed";
        ++count;
        String verifyResult = validateIdentifier(token);
        if (verifyResult != null)
          return "invalid format: sub-ID " + verifyResult;
        if (tokenizer.hasMoreTokens() == false)
          return count < 2 ? "invalid format: must contain at least two sub-ID's (e.g. 'com.app')" : null; // null = OK
        token = tokenizer.nextToken(); // throws if not found
        if (token.equals(".") == false)
          return "invalid format: expected '.'";
      }
    }
    catch (Exception e)
    {
    }
    // Reached only through the catch, when the tokenizer runs out of tokens too early, for example
    // right after a trailing dot.
    return "invalid format (must be e.g. 'com.your.name')";
  }

  /**
   * Appends errors to result and never throws for bad settings. Each group of settings is checked
   * independently, so one call reports every problem. Besides checking, it sets outputDirectory,
   * assetsSubdirectory, hasAdaptiveIcons and useAdaptiveBGColor, so call it before the matching
   * getters. The remote builder and server checks open network connections only when
   * verifyRemoteConnection is true. projectDir and usedTextTableIds may be null, which skips the
   * checks that need them.
   */
  public void verify(
      boolean silent,
      boolean verifyRemoteConnection,
      File projectDir /*nullable*/,
      Set<String> usedTextTableIds /*nullable*/,
      ArrayList<BuilderError> result)
  {
    // Values of build_target_types other than 0, 1 and 2 leave both flags false, so the iOS team
    // checks are then skipped.
    boolean build_debug = (build_target_types == 0 || build_target_types == 2);
    boolean build_release = (build_target_types == 1 || build_target_types == 2);

  // The do/while(false) with a label lets a valid version leave the block with "break
  // loop_version" before the error is added.
  loop_version: do
  {
    if (this.build_version != null && this.build_version.isEmpty() == false)
    {
      // Uses the same delimiter-returning tokenizer pattern as validatePackageId: "1.2.3" gives
      // the tokens "1", ".", "2", ".", "3".
      StringTokenizer st = new StringTokenizer(this.build_version, ".", true);
      String t = "invalid format";
      version_check: try
      {
        // With fewer than five tokens, such as "1.2", nextToken throws and t keeps "invalid
        // format".
        String major = st.nextToken();
        String ch1 = st.nextToken();
        String minor = st.nextToken();
        String ch2 = st.nextToken();
        String build = st.nextToken();
        // Breaking out of the labelled try skips the success break, so control falls through to
        // the error line with the current t.
        if (st.hasMoreTokens() || ch1.equals(".") == false || ch2.equals(".") == false)
          break version_check;
        // t is updated before each parse, so a NumberFormatException caught below reports the
        // range of the part that failed. For example, "1.x.3" reports the minor range.
        t = "major range 0 to 99";
        int n = Integer.parseInt(major);
        if (n < 0 || n > 99)
          break version_check;
        t = "minor range 0 to 99";
        n = Integer.parseInt(minor);
        if (n < 0 || n > 99)
          break version_check;
        t = "patch range 0 to 99";
        // After the patch check, "0.0.0" is still rejected because the three numbers sum to zero,
        // while "0.0.1" passes.
        n = Integer.parseInt(build);
        if (n < 0 || n > 99)
          break version_check;
        // at least one below is not zero
        if (Integer.parseInt(major) + Integer.parseInt(minor) + n == 0)
        {
          t = "all number cannot be zero";
          break version_check;
        }
        // OK
        break loop_version;
      }
      catch (Exception e)
      {
      }
      // Reached for every invalid version, whether by a labelled break or by an exception.
      result.add(new BuilderError("build_version", "Version", "Version 'major.minor.patch', " + t));
    }
    else
      result.add(new BuilderError("build_version", "Version", "Version must be specified as 'major.minor.patch'"));
  } while (false);

    // An empty string also enters this branch and is reported as "Missing port", because indexOf
    // returns -1.
    if (this.build_remote != null)
    {
      String Remote_error = null;
      // The first colon is used, so "host:80" gives a port of "80". A colon at index 0 or 1, as in
      // ":80" or "a:80", is rejected as an invalid address.
      int n = this.build_remote.indexOf(':');
      if (n < 0)
        Remote_error = "Missing port";
      else if (n < 2)
        Remote_error = "Invalid remote address";
      else
      {
        String p = this.build_remote.substring(n + 1);
        try
        {
          n = Integer.parseInt(p);
          // The accepted range is 1 to 65534, the same as for server_port below.
          if (n < 1 || n > 65534)
            Remote_error = "Invalid port number, range is 1 to 65534";
        }
        catch (NumberFormatException e)
        {
          Remote_error = "Invalid port number: " +p;
        }
        // The connection test runs only when the address and port are valid, so one problem is not
        // reported twice.
        if (verifyRemoteConnection && Remote_error == null) // inspect server connection
        {
          try
          {
            // Requests the "/apps" path over HTTPS or HTTP depending on build_remote_tls; any
            // exception, including a bad URI, becomes a "Connection failed" error with the
            // exception message.
            URI uri = new URI((this.build_remote_tls ? "https://" : "http://") + this.build_remote + "/apps");
            InputStream is = uri.toURL().openStream();
            is.close();
          }
          catch (Exception e)
          {
            Remote_error = "Connection failed: " + e.getMessage();
          }
        }
      }
      if (Remote_error != null)
        result.add(new BuilderError("build_remote", "Remote builder", Remote_error));
    }
    else if ((this.build_remote_all || (SystemConfig.isWindows && this.build_ios) || (SystemConfig.isLinux && this.build_ios)) &&
        (this.build_remote == null || this.build_remote.isEmpty()))
      result.add(new BuilderError("build_remote", "Remote builder", "Remote builder must be specified due to your seletion"));

    // The BuilderError constructor with a boolean is used for missing values, and the one without
    // it for values present but invalid.
    if (this.app_id == null || this.app_id.isEmpty())
      result.add(new BuilderError("app_id", "ID", false, "ID must be specified (e.g. 'com.your.name')"));
    else
    {
      String appId = validatePackageId(this.app_id);
      if (appId != null)
        result.add(new BuilderError("app_id", "ID", "App ID " + appId));
    }

    String appName = validateAppName(this.app_name);
    if (appName != null)
      result.add(new BuilderError("app_name", "Name", "App name " + appName));

    // Reports a missing reference and a reference that did not resolve as separate errors; the
    // content checks run only when the table was loaded.
    if (this.textTable == null && (this.app_textTable == null || this.app_textTable.isEmpty()))
      result.add(new BuilderError("app_textTable", "Text table", false, "Text table must be specified"));
    else
    {
      if (this.textTable == null)
        result.add(new BuilderError("app_textTable", "Text table", "Text table is not found"));
      else
      {
        // Each ID the caller says the UI uses must resolve through getText.
        if (usedTextTableIds != null)
        {
          // walk the UI texts in the text table and see if IDs used are valid
          for (String textId : usedTextTableIds)
            if (this.textTable.getText(textId) == null)
              result.add(new BuilderError("app_textTable", "Text table", "Text table ID not found: " + textId));
        }
        // verify derived text tables
        for (TextTable tt : getDerivedTextTables())
        {
          // The checks on each derived table continue after a missing language code, so one table
          // can add several errors.
          if (tt.getLanguageCode() == null)
            result.add(new BuilderError("app_textTable", "Text table", "Text table " + tt.getReferencePropName() + " does not specify a language code"));
          // Every string entry of a derived table must be plain text without tags; each bad entry
          // adds its own error that shows its ID and raw text.
          KStringProp[] sprops = tt.getProps(KStringProp.class);
          for (KStringProp sprop : sprops)
          {
            KString kstring = sprop.getKString();
            if (kstring.isHTML()) // HTML is not allowed for local string in derived text tables
              result.add(new BuilderError("app_textTable", "Text table", "Text table " + tt.getReferencePropName() + " cannot have HTML text entry: ID = " +sprop.getPropName() + " = " + kstring.getRawString()));
            else if (kstring.getTags().length > 0) // tags are not allowed for local string in derived text tables
              result.add(new BuilderError("app_textTable", "Text table", "Text table " + tt.getReferencePropName() + " cannot have tags in text entry: ID = " +sprop.getPropName() + " = " + kstring.getRawString()));
          }
        }
      }
    }
    
    // isEmpty here is called on PlainKString. The same pattern of presence check and then tag
    // validation repeats for the description and the author name.
    if (app_locName == null || app_locName.isEmpty())
      result.add(new BuilderError("app_locName", "Localized name", false, "Localized name must be specified"));
    else
    {
      String locName = validateTextTableTags(app_locName);
      if (locName != null)
        result.add(new BuilderError("app_locName", "Localized name", "Localized name " + locName));
    }

    if (app_descr == null || app_descr.isEmpty())
      result.add(new BuilderError("app_descr", "Description", false, "Description must be specified"));
    else
    {
      String descr = validateTextTableTags(app_descr);
      if (descr != null)
        result.add(new BuilderError("app_descr", "Description", "Description " + descr));
    }

  loop_assets: do
  {
    // When the assets folder is set but props.getAssetsDirectory() returns null, nothing is
    // checked and no error is added.
    if (this.assets_folder != null && this.assets_folder.isEmpty() == false)
    {
      File assetsDir = props.getAssetsDirectory();
      if (assetsDir != null)
      {
        // "." means the icon and splash files sit directly in the project assets directory.
        File dir = this.assets_folder.equals(".") ? assetsDir : new File(assetsDir, this.assets_folder);
        File dirIcons = new File(dir, "icons");
        String s = null;
        // Checks go from outer to inner: the assets directory, then the configured subdirectory,
        // then its "icons" directory. Only the first failure is reported.
        if (assetsDir.isDirectory() == false)
          s = "Cannot find the project Assets directory: " + assetsDir.getPath();
        else if (dir.isDirectory() == false)
          s = "Cannot find the project Assets directory for icons and splash screens: " + dir.getPath();
        else
        {
          // OK so far
          assetsSubdirectory = dir; // here we have a valid assets directory for icons/splash screens
          if (dirIcons.isDirectory() == false)
            s = "Cannot find the project Assets directory for icons: " + dirIcons.getPath();
        }
        // Icon names are written with '/' and converted below, so each name works on any platform.
        if (s == null)
        {
          ArrayList<String> icons = new ArrayList<String>();
          // The common icons are always required; the platform lists are added only for the
          // platforms being built.
          icons.addAll(List.of(ICONS_COMMON));
          if (this.build_android)
          {
            for (String f : ICONS_ANDROID_STANDARD)
              icons.add("android/" +f);
            // Adaptive icons are optional: a missing adaptive directory adds no error and leaves
            // hasAdaptiveIcons false.
            File dirAdaptive = new File(dirIcons, "android/adaptive");
            hasAdaptiveIcons = dirAdaptive.isDirectory();
            if (hasAdaptiveIcons)
            {
              for (int f : ICONS_ANDROID_ADAPTIVE_SIZE)
                icons.add("android/adaptive/f" +String.valueOf(f) +".png");
              // With bgcolor.xml present, only the six "f" files are required; without it, the six
              // "b" files are required too, twelve in all.
              useAdaptiveBGColor = new File(dirAdaptive, "bgcolor.xml").isFile();
              if (useAdaptiveBGColor == false)
                for (int f : ICONS_ANDROID_ADAPTIVE_SIZE)
                  icons.add("android/adaptive/b" +String.valueOf(f) +".png");
            }
          }
          if (this.build_ios)
          {
            for (String f : ICONS_IOS)
              icons.add("ios/" +f);
          }
          // Every missing file adds its own error, so an empty icons directory with both platforms
          // selected produces 16 + 6 + 29 = 51 errors.
          for (String fi : icons)
          {
            // Replacing '/' with the platform separator turns "android/48.png" into
            // "android\48.png" on Windows.
            File f = new File(dirIcons, fi.replace('/', File.separatorChar));
            if (f.isFile() == false)
              result.add(new BuilderError("assets_folder", "Assets folder", "Icon file missing: " + f.getPath()));
          }
          // Firebase configuration files are looked up in the assets subdirectory itself, not
          // under "icons".
          if (this.plugin_firebase)
          {
            File f;
            // Firebase files
            if (this.build_android)
            {
              f = new File(dir, "google-services.json");
              if (f.isFile() == false)
                result.add(new BuilderError("assets_folder", "Assets folder", "Missing Firebase file in Assets directory: " + f.getPath()));
            }
            if (this.build_ios)
            {
              f = new File(dir, "GoogleService-Info.plist");
              if (f.isFile() == false)
                result.add(new BuilderError("assets_folder", "Assets folder", "Missing Firebase file in Assets directory: " + f.getPath()));
            }
          }
        }
        else
          result.add(new BuilderError("assets_folder", "Assets folder", s));
      }
    }
    else
      result.add(new BuilderError("assets_folder", "Assets folder", false, "Assets folder name must be specified"));
  } while (false);

    // Author name, email and website are required for every build, internal or not.
    if (this.author_name == null || this.author_name.isEmpty())
      result.add(new BuilderError("author_name", "Author name", false, "Author name must be specified"));
    else
    {
      String authorName = validateTextTableTags(this.author_name);
      if (authorName != null)
        result.add(new BuilderError("author_name", "Author name", "Author name " + authorName));
    }

    // Format checks are done by Utilities; the website must use the http or https scheme.
    if (this.author_email == null || this.author_email.isEmpty())
      result.add(new BuilderError("author_email", "Author email", false, "Author email must be specified"));
    else if (Utilities.isValidEmail(this.author_email) == false)
      result.add(new BuilderError("author_email", "Author email", "Author email is not valid"));

    if (this.author_href == null || this.author_href.isEmpty())
      result.add(new BuilderError("author_href", "Author website", false, "Author website must be specified"));
    else if (Utilities.isValidURL(this.author_href, "http", "https") == false)
      result.add(new BuilderError("author_href", "Author website", "Author website is not valid"));

    /*-------------------------------+
      | certificate properties        |
      +-------------------------------*/

    if (isInternalBuild() == false)
    {
      // Only OU, L, ST and C are required here. CN and O may be left empty, because
      // getAndroidCertificateOwner fills them from the author name.
      if (this.build_android)
      {
        if (this.cert_OU == null || this.cert_OU.isEmpty())
          result.add(new BuilderError("cert_OU", "Origanizational unit", false, "Origanizational unit must be filled in"));
        if (this.cert_L == null || this.cert_L.isEmpty())
          result.add(new BuilderError("cert_L", "Locality (city)", false, "Locality (city) must be filled in"));
        if (this.cert_ST == null || this.cert_ST.isEmpty())
          result.add(new BuilderError("cert_ST", "State", false, "State must be filled in"));
        // The country must have exactly two characters and, in upper case, be a key of
        // LanguageMatch.countryNames, so "us" is accepted as "US".
        if (this.cert_C == null || this.cert_C.length() != 2)
          result.add(new BuilderError("cert_C", "Country", false, "Country must be filled in as two letters country code"));
        else if (LanguageMatch.countryNames.containsKey(cert_C.toUpperCase()) == false)
          result.add(new BuilderError("cert_C", "Country", "Country code '" +cert_C +"' is not a valid country code"));
      }
      if (this.build_ios)
      {
        // A development team is required only for the build types being produced: debug for 0 or
        // 2, release for 1 or 2.
        if (build_debug && (this.iOS_debug_developmentTeam == null || this.iOS_debug_developmentTeam.isEmpty()))
          result.add(new BuilderError("iOS_debug_developmentTeam", "Debug development team", "Debug development team must be specified"));
        if (build_release && (this.iOS_release_developmentTeam == null || this.iOS_release_developmentTeam.isEmpty()))
          result.add(new BuilderError("iOS_release_developmentTeam", "Release development team", "Release development team must be specified"));
      }
  
      /*-------------------------------------------+
        | server connection                         |
        +-------------------------------------------*/
  
      boolean verifyConnection = verifyRemoteConnection;
      // A missing address or a bad port turns off the connection test, so only the cause is
      // reported and not a connection failure too.
      if (this.server_addr == null || this.server_addr.isEmpty())
      {
        result.add(new BuilderError("server_addr", "Address", false, "Address must be specified"));
        verifyConnection = false; 
      }
      // 0xfffe is 65534, the same upper bound as the remote builder port.
      if (this.server_port < 1 || this.server_port > 0xfffe)
      {
        result.add(new BuilderError("server_port", "Port", "Invalid port number, range is 1 to 65534"));
        verifyConnection = false;
      }
  
      try
      {
        // server_validate set to false skips the network test even when the caller asked for
        // connection checks.
        if (verifyConnection && this.server_validate) // inspect server connection
        {
          URI uri = new URI((this.server_secure ? "https://" : "http://") + this.server_addr + ":" + this.server_port + "/apps");
          InputStream is = uri.toURL().openStream();
          is.close();
        }
      }
      catch (Exception e)
      {
        String s = "Connection failed: " + e.getMessage();
        result.add(new BuilderError("server_addr", "Address", s));
      }
  
      // The server app ID may contain dots but must start with a letter.
      if (this.srv_app_id == null || this.srv_app_id.isEmpty())
        result.add(new BuilderError("srv_app_id", "ID", false, "Server App ID must be specified"));
      else
      {
        String appId = validateDottedIdentifier(this.srv_app_id);
        if (appId != null)
          result.add(new BuilderError("srv_app_id", "ID", "Server App ID " + appId));
      }
    }
    
    // A null scheme means no deep link and skips these checks; an empty string is checked and
    // fails the length test.
    if (deepLink_urlscheme != null)
    {
      int n = deepLink_urlscheme.length();
      if (n < 4 || n > 32)
        result.add(new BuilderError("deepLink_urlscheme", "URL scheme", n > 4, "URL scheme length must be between 4 and 32 characters"));
      else 
      {
        char[] chars = deepLink_urlscheme.toCharArray();
        // if digit as first character
        if (chars[0] >= '0' && chars[0] <= '9')
          result.add(new BuilderError("deepLink_urlscheme", "URL scheme", false, "URL scheme cannot start with a digit"));
        else
        {
          // one error per character outside a-z
          for (char c : chars)
          {
            if (c < 'a' || c > 'z' || (c >= '0' && c <= '9'))
              result.add(new BuilderError("deepLink_urlscheme", "URL scheme", false, "URL scheme cannot start with a digit"));
          }
        }
      }
    }

    // "." and anything starting with ".." are rejected before any file lookup.
    if (this.output_path == null || this.output_path.isEmpty())
      result.add(new BuilderError("output_path", "Output path", false, "Output path must be specified"));
    else if (this.output_path.equals(".") || this.output_path.startsWith(".."))
      result.add(new BuilderError("output_path", "Output path", false, "Output cannot be current directory or a relative path starting with \"..\""));
    else
    {
      // With a project directory, the path is tried first relative to the project and then as
      // given, which covers both relative and absolute paths.
      if (projectDir != null)
      {
        File dir = Utilities.getCanonicalFile(projectDir);
        String s = null;
        if (dir.isDirectory() == false)
          s = "Project directory \"" + dir + "\" is not present";
        else 
        {
          // OK so far
          outputDirectory = Utilities.getCanonicalFile(new File(dir, this.output_path));
          // Canonical files resolve symbolic links and ".." parts, so later code gets one fixed
          // absolute path.
          if (outputDirectory.isDirectory() == false)
          {
            // new File(output_path) resolves a relative path against the process working
            // directory, not the project.
            outputDirectory = Utilities.getCanonicalFile(new File(this.output_path));
            if (outputDirectory.isDirectory() == false)
              s = "Output directory \"" + this.output_path + "\" is not found, either relative project nor by absolute path";
          }
        }
        if (s != null)
          result.add(new BuilderError("output_path", "Output path", s));
      }
      else
      {
        // With no project directory, a path that does not exist yet is accepted, and only an
        // existing non-directory is an error.
        outputDirectory = Utilities.getCanonicalFile(new File(this.output_path));
        if (outputDirectory.exists() && outputDirectory.isDirectory() == false)
          result.add(new BuilderError("output_path", "Output path", "Output directory \"" + outputDirectory + "\" is not a directory"));
      }
    }

    // A null JDK path skips the check; an empty one is an error.
    if (this.jdk_path != null)
    {
      if (this.jdk_path.isEmpty())
        result.add(new BuilderError("jdk_path", "JDK path", false, "JDK path cannot be empty"));
      else
      {
        File dir = Utilities.getCanonicalFile(new File(this.jdk_path));
        if (dir.isDirectory() == false)
          result.add(new BuilderError("jdk_path", "JDK path", "JDK directory \"" + dir + "\" is not present"));
        else
        {
          // OK so far
          File sub = Utilities.getCanonicalFile(new File(dir, "bin"));
          // A directory counts as a JDK here only if it has a "bin" subdirectory; its contents are
          // not checked.
          if (sub.isDirectory() == false)
            result.add(new BuilderError("jdk_path", "JDK path", "JDK Java Runtime subdirectory \"" + sub + "\" is not present"));
        }
      }
    }

    // These five plugins need the text table; the geolocation plugin is on by default, so this
    // check usually applies.
    if (this.plugin_camera || this.plugin_firebase || this.plugin_geolocation || this.plugin_media || this.plugin_media_capture)
    {
      if (this.textTable == null)
        result.add(new BuilderError("app_textTable", "Text table", "A plugin requires the presence of the text table for prompts to the user"));
    }

    if (this.build_android)
    {
      // A null Android ID means the general app_id is used; an empty string is an error, not a
      // fallback.
      if (this.app_id_android != null)
      {
        if (this.app_id_android.isEmpty())
          result.add(new BuilderError("app_id_android", "App ID", false, "Android App ID must be specified (e.g. 'com.your.name') or left undefined for default '" + this.app_id + "'"));
        else
        {
          String appId = validatePackageId(this.app_id_android);
          if (appId != null)
            result.add(new BuilderError("app_id_android", "App ID", "Android App ID " + appId));
        }
      }
      if (isInternalBuild() == false)
      {
        // hasAndroidKeyStore needs both the PKCS12 property and the password property for the
        // chosen type.
        if ((this.build_target_types == 0 || this.build_target_types == 2) && hasAndroidKeyStore(false) == false)
          result.add(new BuilderError("android_cert_debug_p12", "Debug code signing certificate", false, "Android Debug code signing certificate must be generated"));
        if ((this.build_target_types == 1 || this.build_target_types == 2) && hasAndroidKeyStore(true) == false)
          result.add(new BuilderError("android_cert_release_p12", "Release code signing certificate", false, "Android Release code signing certificate must be generated"));
      }
    }
    // The iOS ID follows the same null-means-default rule as the Android one.
    if (this.build_ios && this.app_id_ios != null) 
    {
      if (this.app_id_ios.isEmpty())
        result.add(new BuilderError("app_id_ios", "App ID", false, "iOS App ID must be specified (e.g. 'com.your.name') or left undefined for default '" + this.app_id + "'"));
      else
      {
        String appId = validatePackageId(this.app_id_ios);
        if (appId != null)
          result.add(new BuilderError("app_id_ios", "App ID", "iOS App ID " + appId));
      }
    }
  }
  
  /**
   * Returns null until verify has run its output path checks, and it can be set even when verify
   * reported that directory as missing.
   */
  public File getOutputDirectory()
  {
    return outputDirectory;
  }
  
  /**
   * Resolves text table tags through the loaded table for the given language. It never throws: on
   * any failure it logs the problem and returns the raw string, tags included.
   */
  public String getLocalizedString(PlainKString pkstr, String language)
  {
    try
    {
      return pkstr.getPLAINString(textTable, language);
    }
    catch (NullPointerException e)
    {
      // A NullPointerException from the lookup is taken to mean that tags are present but no text
      // table is loaded.
      String s = pkstr.getRawString();
      ILog.SEVERE(getClass(), "PlainKString contains references to text table, but app settings has no text table defined: " + s);
      return s;
    }
    catch (Throwable tw)
    {
      String s = pkstr.getRawString();
      ILog.SEVERE(getClass(), "Unexcepted error for PlainKString: " + s, tw);
      return s;
    }
  }

  /**
   * Non-null only after verify found both the assets directory and its icon/splash subdirectory.
   */
  public File getAssetsSubdirectory()
  {
    return assetsSubdirectory;
  }
  
  public boolean hasAndroidKeyStore(boolean release)
  {
    return hasAndroidKeyStore(props, release);
  }

  /**
   * Checks only that both properties exist, not that the keystore can be opened with the stored
   * password.
   */
  static public boolean hasAndroidKeyStore(RuntimeBuilderProps props, boolean release)
  {
    String tm = release ? "release" : "debug";
    return props.containsProp("android_cert_" + tm + "_p12") &&
           props.containsProp("android_cert_" + tm + "_pw"); 
  }

  /**
   * Fixed alias used for the generated debug key entry.
   */
  static public String getAndroidDebugAlias()
  {
    return "androiddebugkey";
  }

  /**
   * Fixed alias used for the generated release key entry.
   */
  static public String getAndroidReleaseAlias()
  {
    return "iizi";
  }

  /**
   * Fixed password for the debug keystore, also stored in the props by
   * generateAndroidDebugKeyStore.
   */
  static public String getAndroidDebugPassword()
  {
    return "android";
  }

  public String getAndroidReleasePassword()
  {
    return getAndroidReleasePassword(this.props);
  }
  
  /**
   * Returns null when no release password property exists, for example before
   * generateAndroidReleaseKeyStore has run.
   */
  static public String getAndroidReleasePassword(RuntimeBuilderProps props)
  {
    PasswordProp pp = props.getProp("android_cert_release_pw", PasswordProp.class);
    return pp != null ? pp.getString() : null;
  }
  
  /**
   * Fixed subject used for every generated debug certificate, whatever the cert_ settings are.
   */
  static public X500Principal getAndroidDebugOwner()
  {
    // static Android debug keyStore
    return new X500Principal("CN=Android Debug,O=Android,C=US");
  }

  /**
   * Builds the release certificate subject. CN falls back to the author name resolved with a null
   * language. O falls back to CN only when it is null, so an empty O is passed on as empty. OU, L,
   * ST and C are passed through unchanged.
   */
  public X500Principal getAndroidCertificateOwner() throws Exception
  {
    String cn = this.cert_CN;
    if (cn == null || cn.isEmpty())
      cn = getLocalizedString(this.author_name, null);
    String ou = this.cert_OU;
    String on = this.cert_O == null ? cn : this.cert_O;
    return CertificateHelper.createX500Principal(cn, ou, on, this.cert_L, this.cert_ST, this.cert_C);  
  }

  /**
   * Instance form of the static method, working on this object's props.
   */
  public File generateAndroidDebugKeyStore(File pkcs12Dir) throws
      InvalidKeyException,
      NoSuchAlgorithmException,
      NoSuchProviderException,
      IllegalStateException,
      SignatureException,
      KeyStoreException,
      CertificateException,
      IOException,
      PropException
  {
    return generateAndroidDebugKeyStore(this.props, pkcs12Dir);
  }

  /**
   * Replaces any existing debug identity in props with a new self-signed one and its password. It
   * writes a file only when pkcs12Dir is non-null and returns null otherwise.
   */
  static public File generateAndroidDebugKeyStore(RuntimeBuilderProps props, File pkcs12Dir) throws
      InvalidKeyException,
      NoSuchAlgorithmException,
      NoSuchProviderException,
      IllegalStateException,
      SignatureException,
      KeyStoreException,
      CertificateException,
      IOException,
      PropException
  {
    // generate dummy keystore for Android Debug
    String debugPassword = getAndroidDebugPassword();
    // The same char array is used to protect the key when it is generated and when it is stored in
    // the PKCS12 property, so writeAndroidKeyStore can later open it with the stored password.
    char[] password = debugPassword.toCharArray();
    X500Principal owner = RuntimeBuilderSettings.getAndroidDebugOwner();
    KeyStore keyStore = GenerateKeystore.generateSelfSignedX509Certificate(owner, RuntimeBuilderSettings.getAndroidDebugAlias(), password);
    PasswordProp pp = new PasswordProp(Atom.get("android_cert_debug_pw"), debugPassword);
    PKCS12IdentityProp p12 = new PKCS12IdentityProp(Atom.get("android_cert_debug_p12"));
    p12.setKeyStore(keyStore, password, "Android Debug code signing: " + owner);
    // The old properties are removed before the new ones are added, so props never holds two debug
    // identities.
    props.removeProp("android_cert_debug_p12");
    props.removeProp("android_cert_debug_pw");
    props.addProp(p12);
    props.addProp(pp);
    File p12File = null;
    if (pkcs12Dir != null)
    {
      p12File = new File(pkcs12Dir, "android-debug.p12");
      // This must run after the addProp calls above, because writeAndroidKeyStore reads the
      // keystore back from props and throws NotFoundException if it is missing.
      writeAndroidKeyStore(props, p12File, false);
    }
    return p12File;
  }

  public File generateAndroidReleaseKeyStore(X500Principal owner, File pkcs12Dir) throws
      InvalidKeyException,
      NoSuchAlgorithmException,
      NoSuchProviderException,
      IllegalStateException,
      SignatureException,
      KeyStoreException,
      CertificateException,
      IOException,
      PropException
  {
    return generateAndroidReleaseKeyStore(this.props, owner, pkcs12Dir);
  }

  /**
   * Same steps as the debug variant, but the subject comes from the caller, the release alias is
   * used, and the password is a fixed literal stored as android_cert_release_pw.
   */
  static public File generateAndroidReleaseKeyStore(RuntimeBuilderProps props, X500Principal owner, File pkcs12Dir) throws
      InvalidKeyException,
      NoSuchAlgorithmException,
      NoSuchProviderException,
      IllegalStateException,
      SignatureException,
      KeyStoreException,
      CertificateException,
      IOException,
      PropException
  {
    // generate keystore for Android Release
    String androidReleaseAlias = getAndroidReleaseAlias();
    String releasePassword = "keypass";
    char[] password = releasePassword.toCharArray();
    // The stored password must match the one used here, because writeAndroidKeyStore opens the
    // keystore with the stored value.
    KeyStore keyStore = GenerateKeystore.generateSelfSignedX509Certificate(owner, androidReleaseAlias, password);
    PasswordProp pp = new PasswordProp(Atom.get("android_cert_release_pw"), releasePassword );
    PKCS12IdentityProp p12 = new PKCS12IdentityProp(Atom.get("android_cert_release_p12"));
    p12.setKeyStore(keyStore, password, "Android Release code signing: " + owner);
    // The existing release identity is replaced, so certificates signed with the old key no longer
    // match the stored one.
    props.removeProp("android_cert_release_p12");
    props.removeProp("android_cert_release_pw");
    props.addProp(p12);
    props.addProp(pp);
    File p12File = null;
    if (pkcs12Dir != null)
    {
      p12File = new File(pkcs12Dir, "android-release.p12");
      writeAndroidKeyStore(props, p12File, true);
    }
    return p12File;
  }

  /**
   * Instance form of the static method, working on this object's props.
   */
  public String writeAndroidKeyStore(File p12File, boolean release) throws
      NotFoundException,
      KeyStoreException,
      NoSuchAlgorithmException,
      CertificateException,
      IOException
  {
    return writeAndroidKeyStore(this.props, p12File, release);
  }

  /**
   * Writes the debug or release keystore stored in props to p12File, protected with its stored
   * password, and returns that password. It throws NotFoundException when either property is
   * missing. An existing file is overwritten.
   */
  static public String writeAndroidKeyStore(RuntimeBuilderProps props, File p12File, boolean release) throws
      NotFoundException,
      KeyStoreException,
      NoSuchAlgorithmException,
      CertificateException,
      IOException
  {
    String tm = release ? "release" : "debug";
    PKCS12IdentityProp p12 = props.getProp("android_cert_" + tm + "_p12", PKCS12IdentityProp.class);
    PasswordProp pp = props.getProp("android_cert_" + tm + "_pw", PasswordProp.class);
    // Both the identity and its password must exist; having one without the other counts as not
    // found.
    if (p12 != null && pp != null)
    {
      String password = pp.getString();
      char[] pass = password.toCharArray();
      // The stored password is used both to read the keystore from the property and to protect the
      // written file, so the file opens with the same password the method returns.
      KeyStore keyStore = p12.getKeyStore(pass);
      try (FileOutputStream fos = new FileOutputStream(p12File))
      {
        keyStore.store(fos, pass);
        fos.close();
      }
      return password;
    }
    // The message names "debug" or "release" from tm, so the caller can tell which identity is
    // missing.
    throw new NotFoundException("The Android " +tm +" keystore is not found");
  }

  public TextTable getTextTable()
  {
    return textTable;
  }
  
  /**
   * Computed on the first call and cached, so later calls return the same array. With no text
   * table it returns TextTable.EMPTY_ARRAY, and loops over it do nothing.
   */
  public TextTable[] getDerivedTextTables()
  {
    if (this.derivedTextTables == null)
    {
      this.derivedTextTables = this.textTable != null ? this.textTable.getDerivedTextTables() : TextTable.EMPTY_ARRAY;
    }
    return this.derivedTextTables;
  }

  /**
   * Returning true would make verify skip the certificate, development team and server checks and
   * the Android keystore check.
   */
  public boolean isInternalBuild()
  {
    return false;
  }
  
}
