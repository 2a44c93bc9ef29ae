/*
 * Generates the files for a mobile app build from settings and from shared resources found next to
 * resources/dojo.zip on the classpath. The first constructor call locates that resource directory
 * and stores it in a static field, which getFile, getZipFile and getLanguageStringsMap then use.
 * writeTextFile stores the text tables as texts-utf8.txt and returns one LanguageTexts per
 * language; loadTextFile reads that file back, and writeMessagesJs turns the list into js/msg.js.
 * writeSetupJs fills token markers in a setup.js template. processConfiguration rebuilds
 * config.xml through the instance fields configDocument and rootElement, which every private
 * element helper depends on, and createSource_Build_JSON writes build.json with signing settings
 * for each platform.
 */
package com.galvedor.run.common;

import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.XMLUtilities;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.TextTable;
import com.galvedor.run.RuntimeBuilderSettings;
import com.galvedor.run.RuntimeBuilderUtilities;
import com.galvedor.text.KString;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * resourceDir and languageStringsCache are static, so every instance shares one resource directory
 * and one language cache; the other fields belong to one processConfiguration run.
 */
public class CodeModifier
  {
  /**
   * Parent directory of resources/dojo.zip. It is set by the first constructor call and reused by
   * all later instances; getFile and the language file lookup resolve names against it.
   */
  private static File resourceDir = null;
  /**
   * Filled by the first getLanguageStringsMap call and never reloaded, so the settings passed on
   * that first call decide which msg file every later caller sees.
   */
  private static LinkedHashMap<String, String> languageStringsCache = null;
  
  /**
   * Set by processConfiguration; createElement throws InternalError while this is null, so the
   * element helpers work only after a configuration has been loaded.
   */
  private Document configDocument;
  /**
   * The root element of config.xml. Helpers such as addPlugin, addRootPreference and
   * addAllowIntents append directly to it.
   */
  private Element rootElement;
  /**
   * Copied from the settings in processConfiguration and passed as the locale for the name,
   * description, author and iOS usage texts.
   */
  String defaultLocale;
  /**
   * Holds the app name localized for defaultLocale, resolved during processConfiguration.
   */
  String localizedAppName;

  /**
   * Flat list of pairs: an even index holds an Info.plist key and the following index holds its
   * default text. Readers step through it two entries at a time, so the length must stay even, or
   * the second read of the last pair would run past the end.
   */
  private static final String[] iosUsageDescriptions = {
    "NSLocationAlwaysUsageDescription", "The app would like to access your location, even when the screen is off.",
    "NSLocationWhenInUseUsageDescription", "The app would like to access your location when the screen is on and the app is displayed.",
    "NSLocationAlwaysAndWhenInUseUsageDescription", "The app would like to access your location when the screen is on or off and the app is displayed or started.",
    "NSContactsUsageDescription", "The app would like to access your contacts.",
    "NSCameraUsageDescription", "The app would like to access the camera.",
    "NSPhotoLibraryUsageDescription", "The app would like to access the photo library.",
    "NSMicrophoneUsageDescription", "The app would like to access the microphone."
  };

  /**
   * Codes are lower case and use a hyphen, matching what getDojoLanguageCode produces before it
   * looks them up.
   */
  public static final String[] DOJO_LOCALES = {
    "ar", "az", "bg", "bs", "ca", "cs", "da", 
    "de", "el",
    "en", "es", "eu", "fi", "fr", "he", "hr", 
    "hu", "id",
    "it",
    "ja", "kk", "ko", "mk", "nb", "nl", "pl", "pt", "pt-pt", 
    "ro", "ru",
    "sk", "sl", "sr", "sv", "th", "tr", "uk", "zh", "zh-tw"};
  
  /**
   * Set.of throws IllegalArgumentException at class initialization if DOJO_LOCALES contains a
   * duplicate, so each code may appear only once in the array.
   */
  public static final Set<String> dojoLocales = Set.of(DOJO_LOCALES);

  /**
   * Maps a locale code to the closest listed code, or returns null. It lower-cases the code, turns
   * underscores into hyphens and keeps at most two parts. Examples: deu_DEU_DEU becomes deu-deu
   * (not listed), then deu (not listed), so the result is null; zh_TW gives zh-tw; de_CH gives
   * de-ch (not listed), then de. A null argument throws NullPointerException at the first call on
   * it.
   */
  public static String getDojoLanguageCode(String languageCode)
    {
    /* Examples: de_DE, de, de_CH, de-CH, deu_DEU_DEU */
    languageCode = languageCode.toLowerCase().replace('_', '-');

    // i is the first hyphen. The test i > 0 requires a non-empty first part, so a code starting
    // with a hyphen is kept whole and never reduced.
    int i = languageCode.indexOf('-');
    if (i > 0)
      {
      // A second hyphen cuts off the third and later parts, so pt-br-x is checked as pt-br.
      int j = languageCode.indexOf('-', i + 1);
      if (j > 0)
        {
        languageCode = languageCode.substring(0, j);
        }
      }

    if (dojoLocales.contains(languageCode))
      {
      return languageCode;
      }

    // If the two-part code is not listed, the lookup falls back to the base language before the
    // first hyphen, so en-gb returns en.
    if (i > 0)
      {
      /* Check base language code */
      languageCode = languageCode.substring(0, i);
      if (dojoLocales.contains(languageCode))
        {
        return languageCode;
        }
      }
    return null;
    }

  /**
   * Only the first construction searches the classpath; later instances find resourceDir already
   * set. Throws FileNotFoundException if dojo.zip cannot be found or is not a regular file on the
   * file system. A resource inside a jar has a non-file URL, and resolve rejects it.
   */
  public CodeModifier() throws IOException
    {
    if (resourceDir == null)
      {
      // dojo.zip acts only as a marker: its parent directory becomes the root for every other
      // resource, such as www-js/setup.js and www-js/msg.js.
      URL url = CodeModifier.class.getClassLoader().getResource("resources/dojo.zip");
      if (url == null)
        {
        ILog.SEVERE(getClass(), "Cannot find resources URL");
        throw new FileNotFoundException("Cannot find resources URL");
        }
      // resolve lets only file URLs through, so a jar resource fails here before any path is
      // built.
      url = resolve(url);
      File file;
      try
        {
        // Going through toURI decodes escapes such as %20, which url.getFile would leave encoded.
        file = new File(url.toURI());
        }
      catch (URISyntaxException e)
        {
        throw new IOException("Invalid resources URL: " + url, e);
        }
      if (file.isFile() == false)
        {
        throw new FileNotFoundException("Failed locating \"resources/dojo.zip\" in classpath: URL(path='" + url.getFile() + "') = " + url);    
        }
      // The canonical form removes symbolic links and dot segments before the parent is taken.
      resourceDir = file.getCanonicalFile().getParentFile();
      if (resourceDir == null || resourceDir.isDirectory() == false)
        {
        String msg = "Cannot resources URL \"" + url + "\" points to missing directory '" + resourceDir.getPath() + "\"";
        ILog.SEVERE(getClass(), msg);
        throw new FileNotFoundException(msg);
        }
      }
    }

  /**
   * URL hook shared by the constructor and getClassPath. This version throws FileNotFoundException
   * for every protocol except file and returns file URLs unchanged.
   */
  protected URL resolve(URL url) throws IOException
    {
    if ("file".equals(url.getProtocol()) == false)
      {
      String msg = "Cannot resources URL \"" + url + "\" is not a file directory";
      ILog.SEVERE(getClass(), msg);
      throw new FileNotFoundException(msg);    
      }
    return url;
    }
  
  /**
   * Returns the classpath root that contains a class file. For a class a.b.C found at
   * /x/classes/a/b/C.class, c is a/b/C and the result is /x/classes. Because resolve admits only
   * file URLs, a class loaded from a jar throws here.
   */
  public File getClassPath(Class<?> clazz) throws IOException
    {
    String c = clazz.getName().replace('.', '/');
    ClassLoader classLoader = clazz.getClassLoader();
    URL url = classLoader.getResource(c + ".class");
    url = resolve(url);
    String path = url.getFile();
    // indexOf finds the first occurrence of the slashed class name in the URL path; everything
    // before it is taken as the root.
    int i = path.indexOf(c);
    if (i < 0)
      {
      throw new FileNotFoundException("Failed locating the classpath to the class " + clazz.getName());    
      }
    // The canonical form drops the trailing separator and dot segments from the root path.
    return new File(path.substring(0, i)).getCanonicalFile();
    }
  
  /**
   * Resolves the name against resourceDir without checking that the file exists; callers such as
   * writeSetupJs find out when they open it.
   */
  public File getFile(String name) throws IOException
    {
    return new File(resourceDir, name);
    }
  
  /**
   * The caller owns the returned ZipFile and must close it.
   */
  public ZipFile getZipFile(String name) throws IOException
    {
    return new ZipFile(getFile(name));
    }

  /**
   * Each call returns a fresh shallow copy of the cache, so callers may add or remove entries
   * without affecting it. The first call reads www-js/msg.js for internal builds and
   * www-js/msg-customized.js otherwise; null settings count as not internal.
   */
  public Map<String,String> getLanguageStringsMap(RuntimeBuilderSettings settings) throws FileNotFoundException, IOException
    {
    if (languageStringsCache == null)
      {
      String loc = "www-js" + File.separatorChar;
      loc += settings != null && settings.isInternalBuild() ? "msg.js" : "msg-customized.js";
      File f = new File(resourceDir, loc);
      if (f.isFile() == false)
        {
        String msg = "Language file missing: " + f.getPath();
        ILog.SEVERE(getClass(), msg);
        throw new FileNotFoundException(msg);
        }
      // The map from the language file keeps insertion order. The usage-description pairs below
      // replace the value of any entry with the same key while keeping that entry's original
      // position.
      LinkedHashMap<String, String> cache = RuntimeBuilderUtilities.getLanguageStringsMap(f);
      int i = 0;
      while (i < iosUsageDescriptions.length)
        {
        // Java evaluates arguments left to right, so the first i++ reads the key at an even index
        // and the second reads its text at the next index; i advances by 2 per pass.
        cache.put(iosUsageDescriptions[i++], iosUsageDescriptions[i++]);
        }
      // The cache is assigned only after the map is complete, so a failed read leaves it null and
      // the next call tries again.
      languageStringsCache = cache;
      }
    // clone copies the map structure but shares the String keys and values, which cannot be
    // changed.
    return (Map<String, String>)languageStringsCache.clone();
    }

  /**
   * Builds js/setup.js from the www-js/setup.js template. Blank lines, comment lines and blocks
   * between // +%%% and // -%%% are dropped, every kept line is trimmed, and the lines are joined
   * with no separator. A line carrying a // $$$%KEY% marker is replaced by KEY:value from the
   * token map; if the map has no value for KEY, the line is dropped entirely.
   */
  void writeSetupJs(File targetDirectory,
                    RuntimeBuilderSettings settings,
                    String goBtop,
                    String jsEventListeners) throws IOException
    {
    HashMap<String, String> tokens = new HashMap<String, String>();
    // Token values are JavaScript literal text: the version and PG go in double quotes, the three
    // IDs in single quotes via jsEscape, and numbers and the JSON go in bare.
    tokens.put("version", '"' + settings.build_version + '"');
    tokens.put("terminstamp", Long.toString(System.currentTimeMillis()));
    tokens.put("PG", '"' + settings.getLocalizedString(settings.app_locName, null).replace("\"", "\\\"") + '"');
    tokens.put("AI", '\'' + jsEscape(settings.app_id) + '\'');
    tokens.put("UI", '\'' + jsEscape(settings.login_user) + '\'');
    tokens.put("PW", '\'' + jsEscape(settings.login_password) + '\'');
    String urlScheme = settings.deepLink_urlscheme;
    // Without a scheme, US stays out of the map, so the template line marked for US is dropped
    // from the output.
    if (urlScheme != null && urlScheme.isEmpty() == false)
      {
      tokens.put("US", '"' + urlScheme + '"');
      }
    // UO is always written as a number, including negative values; processConfiguration treats a
    // negative deepLink_op as deep links off.
    tokens.put("UO", Integer.toString(settings.deepLink_op));
    // The server settings become one JSON object literal under CO. toString(0) produces it on a
    // single line with no indentation, which fits the joined output.
    JSONObject co = new JSONObject();
    String cos;
    try
      {
      co.put("id", settings.srv_app_id);
      co.put("descr", settings.srv_app_descr);
      co.put("addr", settings.server_addr);
      co.put("port", settings.server_port);
      co.put("ssl", settings.server_secure);
      cos = co.toString(0);
      }
    catch (JSONException e)
      {
      ILog.SEVERE(getClass(), "Failed creating JSON server app settings", e);
      throw new IOException("Failed creating JSON server app settings", e);
      }
    tokens.put("CO", cos);
    tokens.put("DL", '\'' + goBtop + '\'');
    tokens.put("EL", jsEventListeners);
    // DEBUG is fixed to false in the generated file.
    tokens.put("DEBUG", "false");

    Charset charset = Utilities.UTF8;
    StringBuilder sb = new StringBuilder();
    File sourceTemplateFile = getFile("www-js/setup.js");
    // Files.write at the end creates or truncates this file, but the js directory must already
    // exist in targetDirectory.
    File destinationFile = new File(targetDirectory, "js" + File.separatorChar + "setup.js");

    // The template is read as UTF-8, and the result is written as UTF-8 with no trailing newline.
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(sourceTemplateFile), charset)))
      {
      for (;;)
        {
        String line = reader.readLine();
        if (line == null)
          {
          break;
          }
        // Trimming first keeps indentation out of the output and lets the prefix tests below match
        // regardless of leading spaces.
        line = line.trim();
        if (line.isEmpty() || line.startsWith("/*") || line.startsWith("*"))
          {
          continue; // skip empty lines or comment lines
          }
        // Block markers are tested before the general // rule below; otherwise that rule would
        // drop the opening marker and keep the whole block.
        if (line.startsWith("// +%%%"))
          {
          // skip block
          for (;;)
            {
            // Lines inside a skipped block are discarded untrimmed; only the end test trims.
            line = reader.readLine();
            if (line == null)
              {
              String errorLine = "File " + sourceTemplateFile.getPath() + ": EOF: expected '// -%%%' to be found";
              ILog.SEVERE(getClass(), errorLine);
              // A block with no closing marker is an error rather than a silent truncation of the
              // output.
              throw new EOFException(errorLine);
              }
            if (line.trim().startsWith("// -%%%"))
              {
              break;
              }
            }
          continue;
          }
        // Any remaining whole-line comment is dropped.
        if (line.startsWith("//"))
          {
          continue; // skip line
          }
        // Lines without a marker are appended exactly as trimmed, with nothing added between them.
        int kindex = line.indexOf("// $$$%");
        if (kindex < 0)
          {
          sb.append(line);
          continue;
          }
        String error = null;
        // A marker line has the form KEY: placeholder, // $$$%KEY%, and must end with the closing
        // percent sign.
        if (line.endsWith("%") == false)
          {
          error = "found beginning '// $$$%' but not ending '%'";
          }
        else
          {
          // For the line version: 1, // $$$%version%, kindex is the start of the marker and the
          // key runs from kindex + 7 up to the final percent sign, giving version.
          String key = line.substring(kindex + 7, line.length() - 1); // 7 = length("// $$$%")
          // The line must begin with the same key followed by a colon, which ties each marker to
          // the property it replaces.
          if (line.startsWith(key + ":") == false)
            {
            error = "didn't find '" + key + ":' declaration";
            }
          else
            {
            // A comma before the marker is carried over so the object literal stays valid;
            // version: 1, // $$$%version% becomes version: followed by the quoted build version
            // and a comma, and the template's placeholder value is discarded.
            String sep = line.substring(0, kindex).trim().endsWith(",") ? "," : "";
            String value = tokens.get(key);
            if (value != null)
              {
              sb.append(key).append(':').append(value).append(sep);
              }
            }
          }
        if (error != null)
          {
          String errorLine = "File " + sourceTemplateFile.getPath() + ": " + error + ", line = " + line;
          ILog.SEVERE(getClass(), errorLine);
          throw new IOException(errorLine);
          }
        }
      }
    
    // Nothing is written if any template error was thrown above, so a bad template leaves the
    // previous destination file untouched.
    Files.write(destinationFile.toPath(), sb.toString().getBytes(charset));
    }

  /**
   * Escapes backslashes first and single quotes second, so the backslashes added for quotes are
   * not doubled again; O'Neil becomes O\'Neil for a single-quoted literal. Null input returns
   * null.
   */
  private static String jsEscape(String s)
    {
    return s == null ? null : s.replace("\\", "\\\\").replace("'", "\\'");
    }

  /**
   * Writes js/msg.js as a single line. Entry 0 of allLanguages holds the base messages under
   * window.izRun.M, and every further language becomes an object in M.a keyed by its code. Keys
   * are written as bare property names, so each must be a valid identifier. Appends the locale to
   * use to the language buffer and returns a JavaScript array literal of the codes that map to a
   * listed locale.
   */
  String writeMessagesJs(File targetDirectory, List<LanguageTexts> allLanguages, StringBuilder language) throws IOException
    {
    String availableLanguages = "";
    File destinationFile = new File(targetDirectory, "js" + File.separatorChar + "msg.js");
    try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(destinationFile), Utilities.UTF8)))
      {
      // allLanguages must hold at least one entry; get(0) throws IndexOutOfBoundsException on an
      // empty list.
      LanguageTexts baseLanguage = allLanguages.get(0);
      String firstLanguage = baseLanguage.languageCode;
      // A null code would be treated as en here.
      if (firstLanguage == null)
        {
        firstLanguage = "en";
        }
      // If the base code maps to no listed locale, it is left out of the returned list and the
      // buffer gets en-us.
      String cLang = getDojoLanguageCode(firstLanguage);
      if (cLang == null)
        {
        cLang = "en-us";
        }
      else
        {
        availableLanguages = '\'' + firstLanguage + '\'';
        }
      // Plain en is reported as en-us. Any other matched code is appended as matched, so de-CH,
      // reduced to de by the lookup, appends de.
      language.append(cLang.equals("en") ? "en-us" : cLang);

      // The output has the shape window.izRun.M={k1:'v1',k2:'v2',a:{'de':{k1:'...',k2:'...'}}};
      // with all texts escaped for single quotes.
      writer.write("window.izRun.M={");
      boolean leadingComma = false;
      for (Map.Entry<String, String> entry : baseLanguage.texts.entrySet())
        {
        if (leadingComma)
          {
          writer.write(',');
          }
        else
          {
          leadingComma = true;
          }
        writer.write(entry.getKey());
        writer.write(':');
        writer.write('\'' + entry.getValue().replace("\\", "\\\\").replace("'", "\\'") + '\'');
        }
      // The a object collects the other languages. Its commas come from the test i > 1, because
      // the first language written into it is at index 1.
      writer.write(",a:{");
      int size = allLanguages.size();
      for (int i = 1; i < size; i++)
        {
        LanguageTexts languageTexts = allLanguages.get(i);
        String cc = languageTexts.languageCode;
        // A language is added to the returned list, under its own code rather than the matched
        // one, only if it maps to a listed locale; its texts are written in either case.
        if (getDojoLanguageCode(cc) != null)
          {
          if (availableLanguages.isEmpty() == false)
            {
            availableLanguages += ',';
            }
          availableLanguages += '\'' + cc + '\'';
          }
        if (i > 1)
          {
          writer.write(',');
          }
        // Reset for each language so that the first key inside each nested object gets no leading
        // comma.
        leadingComma = false;
        writer.write('\'' + cc + "':{");
        // The loop runs over the base keys, not the language's own keys, so every language object
        // has exactly the base key set: extra keys are dropped and missing ones are filled from
        // the base.
        for (Map.Entry<String, String> entry : baseLanguage.texts.entrySet())
          {
          if (leadingComma)
            {
            writer.write(',');
            }
          else
            {
            leadingComma = true;
            }
          String key = entry.getKey();
          writer.write(key);
          writer.write(':');
          String text = languageTexts.texts.get(key);
          if (text == null)
            {
            text = entry.getValue(); // fall back to the base language text
            }
          writer.write('\'' + text.replace("\\", "\\\\").replace("'", "\\'") + '\'');
          }
        writer.write('}');
        }
      writer.write("}};");
      }

    // Example: base en plus one more language sv gives ['en','sv']; if the base code is unlisted,
    // the list starts with the first listed one among the others.
    return '[' + availableLanguages + ']';
    }

  /**
   * Rebuilds targetDirectory/config.xml in place. It keeps the root element and its attributes,
   * removes every child, appends new content built from the settings, and writes the file back.
   * Android and iOS content is added only under their flags, and both may be set at once. Sets
   * configDocument, rootElement, defaultLocale and localizedAppName, which the helpers below rely
   * on. For Android it also rewrites proguard-custom.txt in the target.
   */
  void processConfiguration(File targetDirectory, RuntimeBuilderSettings settings, boolean android, boolean iOS) throws Exception
    {
    File doc = new File(targetDirectory, "config.xml");
    ILog.INFO(getClass(), "Processing configuration file: " + doc);
    configDocument = XMLUtilities.loadXMLDocument(doc);
    rootElement = configDocument.getDocumentElement();
    if (rootElement == null)
      {
      throw new Exception("Main 'widget' not found");
      }
    // Declaring the android namespace on the root lets the android:-prefixed attributes added
    // below resolve when the document is saved.
    if (rootElement.getAttribute("xmlns:android").isEmpty())
      {
      rootElement.setAttribute("xmlns:android", "http://schemas.android.com/apk/res/android");
      }
    // Removing the first child until none remain clears all old content, including whitespace text
    // nodes, while the root's attributes stay.
    for (;;)
      {
      Node node = rootElement.getFirstChild();
      if (node == null)
        {
        break;
        }
      rootElement.removeChild(node);
      }
    
    String appId = null;
    // A platform-specific ID takes precedence over app_id. With both flags set, the Android ID is
    // chosen and also becomes the iOS bundle identifier below.
    if (android)
      {
      appId = settings.app_id_android;
      // This file is written before the version is validated, so a version error later still
      // leaves it in place.
      final String OBFUSCATION_NAME = "proguard-custom.txt";
      try (PrintWriter pw = new PrintWriter(new FileWriter(new File(targetDirectory, OBFUSCATION_NAME))))
        {
        pw.println("# Custom ProGuard settings for R8 and IIZI.");
        pw.println("-dontwarn com.google.protobuf.**");
        pw.println("-dontwarn io.grpc.**");
        }
      }
    else if (iOS)
      {
      appId = settings.app_id_ios;
      }
    if (appId == null)
      {
      appId = settings.app_id;
      }
    rootElement.setAttribute("id", appId);

    String version = settings.build_version;
    rootElement.setAttribute("version", version);

    defaultLocale = settings.default_locale;
    rootElement.setAttribute("defaultlocale", defaultLocale);

    localizedAppName = settings.getLocalizedString(settings.app_locName, defaultLocale);

    // With a single value after the tag, appendChildElement adds a text child; with name and value
    // pairs, it sets attributes instead.
    Element en = appendChildElement(rootElement, "name", settings.app_name);
    en = appendChildElement(rootElement, "description", settings.getLocalizedString(settings.app_descr, defaultLocale));
    // The author element gets its attributes first and its name as text afterwards, because one
    // helper call cannot set both.
    en = appendChildElement(rootElement, "author", "email", settings.author_email, "href", settings.author_href);
    en.appendChild(configDocument.createTextNode(settings.getLocalizedString(settings.author_name, defaultLocale)));

    boolean addedEngine = false;

    if (android)
      {
      rootElement.setAttribute("android-packageName", appId);
      // versionCode packs X.Y.Z as X*10000 + Y*100 + Z, so 1.2.3 gives 10203 and 99.99.99 gives
      // 999999. The two-digit limits keep each component in its own pair of decimal places, and
      // major >= 1 keeps the code at 10000 or more.
      StringTokenizer st = new StringTokenizer(version, ".");
      if (st.countTokens() != 3)
        {
        throw new Exception("Application version is not in X.Y.Z form: " + version);
        }
      // The token and its description are updated before each parse, so the error message names
      // the part that failed.
      String processingTokenValue = "";
      String processingTokenDescription = "major version number 'X'";
      try
        {
        // Android versionCode limits each version number component to 2 digits
        int major = Integer.parseInt(processingTokenValue = st.nextToken());
        if (major <= 0 || major > 99)
          {
          throw new NumberFormatException("out of range (1-99): " + major);
          }
        processingTokenDescription = "minor version 'Y'";
        int minor = Integer.parseInt(processingTokenValue = st.nextToken());
        if (minor < 0 || minor > 99)
          {
          throw new NumberFormatException("out of range (0-99): " + minor);
          }
        processingTokenDescription = "patch version 'Z'";
        int patch = Integer.parseInt(processingTokenValue = st.nextToken());
        if (patch < 0 || patch > 99)
          {
          throw new NumberFormatException("out of range (0-99): " + patch);
          }
        rootElement.setAttribute("android-versionCode", Integer.toString(major * 10000 + minor * 100 + patch));
        }
      catch (NumberFormatException nfe)
        {
        // Both parse failures and range violations arrive here as NumberFormatException and are
        // rethrown with the whole version string.
        throw new Exception("Failed parsing Android version '"  + version + "', " + processingTokenDescription + " (token='" + processingTokenValue + "'): " + nfe.getMessage());
        }
      // The promise plugin is added here for Android; the iOS branch adds it only when addedEngine
      // is false, so a build for both platforms gets it once.
      appendChildElement(rootElement, "engine", "name", "android", "spec", "14.0.1");
      addedEngine = true;
      addPlugin("es6-promise-plugin", "4.2.2");
      // build_target_types 1 and 2 include a release build, the same values that set
      // releaseAndroid in createSource_Build_JSON.
      if (settings.build_target_types == 1 ||
        settings.build_target_types == 2)
        {
        addPlugin("cordova-plugin-proguard", "2.2.0");
        }
      }
    if (iOS)
      {
      rootElement.setAttribute("ios-CFBundleIdentifier", appId);
      rootElement.setAttribute("ios-CFBundleVersion", version);
      en = appendChildElement(rootElement, "engine", "name", "ios", "spec", "7.1.1");
      // Add es6-promise unless already added for Android
      if (addedEngine == false)
        {
        addPlugin("es6-promise-plugin", "4.2.2");
        }
      }

    // Runs compress.js after prepare
    appendChildElement(rootElement, "hook", "type", "after_prepare", "src", "./scripts/compress.js");

    addRootPreference("PreferredContentMode", "mobile");  // No desktop

    if (android)
      {
      // These Android preferences go directly under the root rather than under the platform
      // element created below.
      addPreferences(rootElement,
                   "AndroidPersistentFileLocation", "Internal", 
                   "AndroidXEnabled", "true",
                   "android-minSdkVersion", "24",
                   "android-targetSdkVersion", "35",
                   "AndroidInsecureFileModeEnabled", "false");
      if (settings.plugin_firebase)
        {
        en = appendChildElement(rootElement, "config-file", "target", "config.xml", "parent", "/*");
        addPreference(en, "GradlePluginGoogleServicesEnabled", "true");
        }
      }

    // ancestor stays null unless its platform flag is set. appendChildElement throws InternalError
    // for a null parent, so platform children must stay inside the same flag tests.
    Element ancestor = null;
    if (android) ancestor = appendChildElement(rootElement, "platform", "name", "android");
    if (android)
      {
      appendChildElement(ancestor, "content", "src", "http://localhost/index.html");
      appendChildElement(ancestor, "allow-intent", "href", "market:*");
      addPreference(ancestor, 
                   "android-manifest/application/activity/@android:windowSoftInputMode", "adjustPan");
      // The inner call creates the config-file element and returns it, and that element becomes
      // the parent of meta-data.
      appendChildElement(appendChildElement(ancestor, "config-file", 
                   "target", "AndroidManifest.xml", "parent", "./application", "mode", "replace"),
                   "meta-data",
                   "android:name", "android.max_aspect",
                   "android:value", "5.0"
                   );
      if (android)
        {
        appendChildElement(
            appendChildElement(ancestor, "edit-config",
                               "file", "app/src/main/AndroidManifest.xml",
                               "mode", "merge",
                               "target", "/manifest/application"),
            "application",
            "android:usesCleartextTraffic", "true");
        }
      // Camera, barcode scanner and media plugins all lead to the permission sections below.
      boolean cameraSupport = android && (settings.plugin_camera || settings.plugin_barcode_scanner);
      boolean mediaSupport = android && settings.plugin_media;
      if (cameraSupport || mediaSupport)
        {
        // Two sections are emitted: one with mode remove that lists the storage permissions, and
        // one with mode replace that adds the audio and media permissions plus the storage
        // permissions capped at maxSdkVersion 28.
        en = appendChildElement(ancestor, "edit-config",
                                "file", "app/src/main/AndroidManifest.xml",
                                "mode", "remove",
                                "target", "/manifest");
        appendChildElement(en, "uses-permission", "android:name", "android.permission.READ_EXTERNAL_STORAGE");
        appendChildElement(en, "uses-permission", "android:name", "android.permission.WRITE_EXTERNAL_STORAGE");
        appendChildElement(en, "uses-permission",
                           "android:name", "android.permission.READ_EXTERNAL_STORAGE",
                           "android:maxSdkVersion", "28");
        appendChildElement(en, "uses-permission",
                           "android:name", "android.permission.WRITE_EXTERNAL_STORAGE",
                           "android:maxSdkVersion", "28");
        en = appendChildElement(ancestor, "config-file",
                                "target", "AndroidManifest.xml",
                                "parent", "/*",
                                "mode", "replace");
        appendChildElement(en, "uses-permission", "android:name", "android.permission.RECORD_AUDIO");
        appendChildElement(en, "uses-permission", "android:name", "android.permission.READ_MEDIA_AUDIO");
        appendChildElement(en, "uses-permission", "android:name", "android.permission.READ_MEDIA_IMAGES");
        appendChildElement(en, "uses-permission", "android:name", "android.permission.READ_MEDIA_VIDEO");
        appendChildElement(en, "uses-permission",
                           "android:name", "android.permission.READ_EXTERNAL_STORAGE",
                           "android:maxSdkVersion", "28");
        appendChildElement(en, "uses-permission",
                           "android:name", "android.permission.WRITE_EXTERNAL_STORAGE",
                           "android:maxSdkVersion", "28");
        }

      String iconPath = "icons/android/";
      String adaptiveIconPath = iconPath + "adaptive";
      File aip = new File(targetDirectory, adaptiveIconPath);
      boolean adaptiveIcons = aip.isDirectory();
      boolean adaptiveBgColor = new File(aip, "bgcolor.xml").isFile();
      en = appendChildElement(ancestor, "icon", "src", iconPath + "96.png");
      if (adaptiveBgColor)
        {
        en = appendChildElement(ancestor, "resource-file", "src", adaptiveIconPath + "/bgcolor.xml",
            "target", "/app/src/main/res/values/colors.xml");
        }
      // The three icon arrays are indexed in parallel, so ICONS_ANDROID_ADAPTIVE_DENSITY and
      // ICONS_ANDROID_ADAPTIVE_SIZE need at least as many entries as ICONS_ANDROID_STANDARD.
      for (int i = 0; i < RuntimeBuilderSettings.ICONS_ANDROID_STANDARD.length; i++)
        {
        en = appendChildElement(ancestor, "icon",
                          "src", iconPath + RuntimeBuilderSettings.ICONS_ANDROID_STANDARD[i],
                          "density", RuntimeBuilderSettings.ICONS_ANDROID_ADAPTIVE_DENSITY[i]);
        if (adaptiveIcons)
          {
          // For a size entry S, the foreground is adaptive/fS.png and the background is
          // adaptive/bS.png unless the color resource is used.
          String size = RuntimeBuilderSettings.ICONS_ANDROID_ADAPTIVE_SIZE[i] + ".png";
          en.setAttribute("foreground", adaptiveIconPath + '/' + 'f' + size);
          if (adaptiveBgColor == false)
            {
            en.setAttribute("background", adaptiveIconPath + '/' + 'b' + size);
            }
          else
            {
            en.setAttribute("background", "@color/background");
            }
          }
        }
      }
    if (iOS) ancestor = appendChildElement(rootElement, "platform", "name", "ios");
    if (iOS)
      {
      appendChildElement(ancestor, "allow-navigation", "href", "iz://iza/*");
      appendChildElement(ancestor, "content", "src", "iz://iza/index.html");
      addRootPreferences("iosScheme", "iz",
          "Hostname", "iza",
          "WKSuspendInBackground", "false",
          "AudioCanMix", "true",
          "CordovaWebViewEngine", "CDVWKWebViewEngine"
      );
      en = appendChildElement(ancestor, "feature", "name", "CDVWKWebViewEngine");
      appendChildElement(en, "param", "name", "ios-package", "value", "CDVWKWebViewEngine");
      addPreference(ancestor, "iosPersistentFileLocation", "Library");
      appendChildElement(ancestor, "allow-intent", "href", "itms:*");
      appendChildElement(ancestor, "allow-intent", "href", "itms-apps:*");
      en = appendChildElement(ancestor, "feature", "name", "StatusBar");
      appendChildElement(en,
                   "param", "name", "ios-package", "value", "CDVStatusBar", "onload", "true");
      // A tag given with no values creates an empty element, so these calls produce <true/> and
      // <false/> as plist values under the named keys.
      appendChildElement(
          appendChildElement(ancestor, "config-file", "platform", "ios",
                             "target", "*-Info.plist", "parent", "UIStatusBarHidden"),
          "true");
      appendChildElement(
          appendChildElement(ancestor, "config-file", "platform", "ios",
                             "target", "*-Info.plist",
                             "parent", "UIViewControllerBasedStatusBarAppearance"), "false");
      addPreferences(ancestor, "SwiftVersion", "6.0", "UseSwiftLanguageVersion", "6.0",
          "deployment-target", "15.0");

      /* Deployment target for debug and release builds */
      String[] optimisticIOSOptions = new String[] { "IPHONEOS_DEPLOYMENT_TARGET", "ios-XCBuildConfiguration-IPHONEOS_DEPLOYMENT_TARGET"};
      // Four preferences result: each option once for debug and once for release, each set to 15.0
      // with quote none.
      for (String option : optimisticIOSOptions)
        {
        for (String buildSetting : new String[]{"debug", "release"})
          {
          en = addPreference(ancestor, option, "15.0");
          en.setAttribute("buildType", buildSetting);
          en.setAttribute("quote", "none");
          }
        }

      addPreferences(ancestor, "AllowBackForwardNavigationGestures", "false",
          "Allow3DTouchLinkPreview", "false",
          "Orientation", "all",
          "KeychainAccessibility", "WhenUnlocked");
      en = addPreference(ancestor, "ios-XCBuildConfiguration-ENABLE_BITCODE", "NO");
      en.setAttribute("quote", "none");

      addPreferences(ancestor, "BackupWebStorage", "none",
          "AllowInlineMediaPlayback", "true");
      /* NSAppTransportSecurity: allow arbitrary loads */
      en = appendChildElement(ancestor, "config-file", "platform", "ios",
                           "target", "*-Info.plist", "parent", "NSAppTransportSecurity");
      en = appendChildElement(en, "dict");
      appendChildElement(en, "key").appendChild(configDocument.createTextNode("NSAllowsArbitraryLoads"));
      appendChildElement(en, "true");

      // Each usage text comes from the first source with a value: the app's text table for
      // defaultLocale, where an empty string counts as none; then the language cache; then the
      // built-in default. The cache is consulted only if getLanguageStringsMap has already filled
      // it.
      TextTable textTable = settings.getTextTable();
      int index = 0;
      while (index < iosUsageDescriptions.length)
        {
        String right = iosUsageDescriptions[index++];
        String defaultValue = iosUsageDescriptions[index++];
        String text = null;
        if (textTable != null)
          {
          KStringProp prop = textTable.getKStringProp(right);
          if (prop != null)
            {
            KString kString = prop.getKString();
            if (kString != null)
              {
              text = kString.getPLAINString(textTable, defaultLocale);
              if (text.isEmpty())
                {
                text = null;
                }
              }
            }
          }
        if (text == null)
          {
          if (languageStringsCache != null)
            {
            text = languageStringsCache.get(right);
            }
          if (text == null)
            {
            text = defaultValue;
            }
          }
        appendChildElement(
          appendChildElement(ancestor, "config-file", "platform", "ios",
                             "target", "*-Info.plist",
                             "parent", right),
          "string").appendChild(configDocument.createTextNode(text));
        }
      for (String icon : RuntimeBuilderSettings.ICONS_IOS)
        {
        // Width and height are the file name before its first dot, so an icon named N.png gets N
        // for both. Every name in ICONS_IOS must contain a dot, or substring receives -1 and
        // throws.
        String scaling = icon.substring(0, icon.indexOf('.'));
        appendChildElement(ancestor, "icon", "src", "icons/ios/" + icon, "width", scaling, "height", scaling);
        }
      }
    // Root-level plugins follow; the first ones are added for every build, and the later ones are
    // added depending on the platform and plugin flags.
    addPlugin("cordova-plugin-clear-data", "1.0.0");
    if (iOS)
      {
      addPlugin("cordova-plugin-splashscreen", "6.0.2");
      }
    addPlugin("cordova-plugin-battery-status", "2.0.3");
    addPlugin("cordova-plugin-network-information", "3.0.0");
    addPlugin("cordova-plugin-statusbar", "4.0.0");
    if (settings.plugin_vibration)
      {
      addPlugin("cordova-plugin-vibration", "3.1.1");
      }
    addPlugin("cordova-plugin-file", "8.1.3");
    if (settings.plugin_camera || settings.plugin_barcode_scanner)
      {
      addPlugin("cordova-plugin-camera", "8.0.0");
      }
    addPlugin("cordova-plugin-device", "3.0.0");
    // The Device feature gets one param per selected platform.
    if (android || iOS)
      {
      // "feature" configurations
      en = appendChildElement(rootElement, "feature", "name", "Device");
      if (android)
        {
        appendChildElement(en, "param", "name", "android-package", "value", "org.apache.cordova.device.Device");
        }
      if (iOS)
        {
        appendChildElement(en, "param", "name", "ios-package", "value", "CDVDevice");
        }
      }

    // dialogs always added
    // User Interface Dialogs (alerts, boxes and other). Makes use of the operating system's default notification mechanisms.
    addPlugin("cordova-plugin-dialogs", "2.0.2");

    if (settings.plugin_geolocation)
      {
      addPlugin("cordova-plugin-geolocation", "5.0.0");
      }

    addPlugin("cordova-plugin-inappbrowser", "6.0.0");
    
    if (iOS)
      {
      // A version starting with github: makes addPlugin build the name from that location and
      // leave out the spec attribute.
      addPlugin("cordova-plugin-ionic-webview", "github:/ionic-team");
      addRootPreference("InspectableWebview", "true");
      }

    // Playback of audio and video media
    if (settings.plugin_media)
      {
      // addPlugin returns the plugin element, so the variable is nested inside it.
      en = addPlugin("cordova-plugin-media", "7.0.0");
      addVariable(en, "KEEP_AVAUDIOSESSION_ALWAYS_ACTIVE", "YES");
      if (settings.plugin_media_capture)
        {
        addPlugin("cordova-plugin-media-capture", "6.0.0");
        }
      }

    // screen-orientation is always added
    addPlugin("cordova-plugin-screen-orientation", "3.0.4");

    // URL scheme for deep links added only if enabled 
    String cUrlScheme = settings.deepLink_urlscheme;
    // The plugin requires both a non-negative deepLink_op and a non-empty scheme. The allow-intent
    // for the scheme below requires only the scheme.
    if (settings.deepLink_op >= 0 && cUrlScheme != null && cUrlScheme.isEmpty() == false)
      {
      en = addPlugin("cordova-plugin-customurlscheme", "5.0.2");
      addVariable(en, "URL_SCHEME", cUrlScheme);
      }

    if (android || iOS)
      {
      if (settings.plugin_native_settings)
        {
        addPlugin("cordova-open-native-settings", "1.5.5");
        }

      if (settings.plugin_fingerprint)
        {
        en = addPlugin("cordova-plugin-fingerprint-aio", "6.0.1");
        if (iOS)
          {
          addVariable(en, "FACEID_USAGE_DESCRIPTION", "For Face ID authentication");
          }
        }
      if (settings.plugin_barcode_scanner)
        {
        en = addPlugin("phonegap-plugin-barcodescanner-gradle7", "8.1.2");
        if (android)
          {
          addVariable(en, "ANDROID_SUPPORT_V4_VERSION", "24.1.0");
          }
        }
      if (settings.plugin_wifi)
        {
        addPlugin("wifiwizard2", "3.1.1");
        }
      if (settings.plugin_flashlight)
        {
        addPlugin("community-cordova-plugin-flashlight", "3.3.3");
        }
      if (settings.plugin_firebase)
        {
        en = addPlugin("cordova-plugin-firebasex", "19.0.0");

        addVariable(en, "FIREBASE_ANALYTICS_COLLECTION_ENABLED", Boolean.toString(settings.fb_analyticsCollection));
        addVariable(en, "FIREBASE_ANALYTICS_WITHOUT_ADS", "true");
        addVariable(en, "GOOGLE_ANALYTICS_ADID_COLLECTION_ENABLED", "false");
        addVariable(en, "GOOGLE_ANALYTICS_DEFAULT_ALLOW_AD_STORAGE", "false");
        addVariable(en, "GOOGLE_ANALYTICS_DEFAULT_ALLOW_AD_USER_DATA", "false");
        addVariable(en, "GOOGLE_ANALYTICS_DEFAULT_ALLOW_AD_PERSONALIZATION_SIGNALS", "false");
        addVariable(en, "FIREBASE_PERFORMANCE_COLLECTION_ENABLED", Boolean.toString(settings.fb_performanceCollection));
        addVariable(en, "FIREBASE_CRASHLYTICS_COLLECTION_ENABLED", Boolean.toString(settings.fb_crashlyticsCollection));

        if (iOS)
          {
          addVariable(en, "IOS_ENABLE_APPLE_SIGNIN", "false");
          addVariable(en, "IOS_ENABLE_GOOGLE_VERSION", "false");
          addVariable(en, "IOS_ENABLE_CRITICAL_ALERTS_ENABLED", Boolean.toString(settings.iOS_criticalAlerts));
          addVariable(en, "IOS_STRIP_DEBUG", "true");
          }
        }
      }

    /* Example: whatsapp */
    if (cUrlScheme != null && cUrlScheme.isEmpty() == false)
      {
      // A scheme such as myapp produces an allow-intent with href myapp:*.
      addAllowIntents(cUrlScheme + ":*");
      }
    addAllowIntents(
        "http:*", "https:*",
        "tel:*", "sms:*", "mailto:*", "geo:*",
        "maps:*",
        "comgooglemaps:*", // Google Maps URL scheme
        "facetime:*",
        "fb:*",
        "whatsapp:*",
        "twitter:*",
        "pinterest:*",
        "instagram:*",
        "vnd.youtube:*",
        "yelp:*",
        "linkedin:*",
        "snapchat:*",
        "tumblr:*"
    );

    // Each origin gets its own access element.
    addAccessOrigins("*", "cdvfile://*");

    // Each origin gets an access element with launch-external set to yes.
    addLaunchExternalOrigins("https://tel:*", "https://sms:*", "https://mailto:*", "https://geo:*", "https://facetime:*", "https://maps:*", "https://comgooglemaps:*");

    // Splash and gesture preferences go under the root, so they apply to every platform in the
    // file.
    addRootPreferences(
        "SplashScreen", // Cordova Splash Screen "none"
        "none",
        "AutoHideSplashScreen", "true",
        "ShowSplashScreenSpinner", "false",
        "FadeSplashScreen", "false",
        "FadeSplashScreenDuration", "0",
        "SplashScreenDelay", "0",
        "SplashMaintainAspectRatio", "true",
        "SplashShowOnlyFirstTime", "true",
        "SplashScreenBackgroundColor", "#000000",
        "cdv_splashscreen_background", "#000000",
        "AndroidWindowSplashScreenAnimationDuration", "0", // API 31
        "AndroidWindowSplashScreenBackground", "#000000",  // API 31
        "AndroidWindowSplashScreenAnimatedIcon", "icons/android/nodot.png",     // API 31
        "AndroidWindowSplashScreenIconBackgroundColor", "#000000", // API 31
        "DisallowOverscroll", "true",
        "KeyboardDisplayRequiresUserAction", "false",
        "SuppressesLongPressGesture", "true",
        "Suppresses3DTouchGesture", "true",
        "CameraUsesGeolocation", "true"
    );

    // The document is saved back to the same config.xml it was loaded from.
    XMLUtilities.saveXMLDocument(configDocument, new File(targetDirectory, "config.xml"));
    }

  /**
   * Every helper appends through this method. A null parent raises InternalError with a clear
   * message instead of failing inside the DOM call.
   */
  private Element appendChildElement(Element parent, String tag, String... textOrAttributePairs)
    {
    if (parent == null)
      {
      throw new InternalError("parent is null");
      }
    Element en = createElement(tag, textOrAttributePairs);
    parent.appendChild(en);
    return en;
    }

  /**
   * The varargs are read by count: exactly one value becomes text content, zero values give an
   * empty element, and any other count is read as name, value pairs. An odd count above one makes
   * the second read run past the end and throw ArrayIndexOutOfBoundsException.
   */
  private Element createElement(String tag, String... textOrAttributePairs)
    {
    if (configDocument == null)
      {
      throw new InternalError("document is null");
      }
    Element newElement = configDocument.createElement(tag);
    if (textOrAttributePairs.length == 1)
      {
      newElement.appendChild(configDocument.createTextNode(textOrAttributePairs[0]));
      }
    else
      {
      int i = 0;
      while (i < textOrAttributePairs.length)
        {
        String key = textOrAttributePairs[i++];
        String value = textOrAttributePairs[i++];
        newElement.setAttribute(key, value);
        }
      }
    return newElement;
    }

  /**
   * Appends a plugin element to the root and adds variables from optional key, value pairs. It
   * returns the plugin element so callers can add more variables.
   */
  private Element addPlugin(String plugin, String version, String... varKeyValues)
    {
    Element en;
    if (version.startsWith("github:"))
      {
      // For github: versions, the name joins location and plugin with a slash, for example
      // github:/ionic-team/cordova-plugin-ionic-webview.
      en = appendChildElement(rootElement, "plugin", "name", version + '/' + plugin);
      }
    else
      {
      en = appendChildElement(rootElement, "plugin", "name", plugin, "spec", version);
      }
    int i = 0;
    while (i < varKeyValues.length)
      {
      addVariable(en, varKeyValues[i++], varKeyValues[i++]);
      }
    return en;
    }

  private void addRootPreference(String name, String value)
    {
    addPreferences(rootElement, name, value);
    }

  private void addRootPreferences(String... values)
    {
    addPreferences(rootElement, values);
    }

  private Element addPreference(Element parent, String name, String value)
    {
    return appendChildElement(parent, "preference", "name", name, "value", value);
    }

  /**
   * Returns the parent rather than the last preference. addPreference, by contrast, returns the
   * new element so callers can add attributes such as buildType.
   */
  private Element addPreferences(Element parent, String... nameAndValuePairs)
    {
    int i = 0;
    while (i < nameAndValuePairs.length)
      {
      String name = nameAndValuePairs[i++];
      String value = nameAndValuePairs[i++];
      appendChildElement(parent, "preference", "name", name, "value", value);
      }
    return parent;
    }

  /**
   * Returns the parent plugin element, not the variable, so successive calls can target the same
   * plugin.
   */
  private Element addVariable(Element parent, String name, String value)
    {
    appendChildElement(parent, "variable", "name", name, "value", value);
    return parent;
    }

  /**
   * Each href becomes a separate allow-intent element under the root.
   */
  private void addAllowIntents(String... hrefValues)
    {
    for (String href : hrefValues)
      {
      appendChildElement(rootElement, "allow-intent", "href", href);
      }
    }

  private void addAccessOrigins(String... originValues)
    {
    for (String href : originValues)
      {
      appendChildElement(rootElement, "access", "origin", href);
      }
    }

  private void addLaunchExternalOrigins(String... launchExternalOriginValues)
    {
    for (String href : launchExternalOriginValues)
      {
      appendChildElement(rootElement, "access", "origin", href, "launch-external", "yes");
      }
    }

  /**
   * Writes texts-utf8.txt with one section per text table, main table first and derived tables
   * after it. Each section is a :code line followed by key TAB text lines. Returns the same texts
   * in memory in that order, so entry 0 is the base language that writeMessagesJs expects. A
   * missing main table is an error only when the build is not internal.
   */
  public List<LanguageTexts> writeTextFile(File targetDirectory, RuntimeBuilderSettings settings) throws IOException
    {
    TextTable mainTextTable = settings.getTextTable();
    if (settings.isInternalBuild() == false && mainTextTable == null)
      {
      throw new IOException("Text table not defined");
      }
    List<LanguageTexts> availableLanguageTitles = new ArrayList<LanguageTexts>();
    File textsFile = new File(targetDirectory, "texts-utf8.txt");
    try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(textsFile), Utilities.UTF8)))
      {
      // The writer is closed by try-with-resources even if a table fails, leaving any sections
      // written so far in the file.
      availableLanguageTitles.add(writeLanguageTable(bw, mainTextTable));
      for (TextTable tt : settings.getDerivedTextTables())
        {
        availableLanguageTitles.add(writeLanguageTable(bw, tt));
        }
      }
    return availableLanguageTitles;
    }

  /**
   * Rejects HTML entries and entries with tags, because the file holds plain text only; the first
   * bad entry aborts the write with the table name and key in the message. Keys must not contain a
   * tab or line break, because loadTextFile splits each line at its first tab.
   */
  private LanguageTexts writeLanguageTable(BufferedWriter bw, TextTable textTable) throws IOException
    {
    String languageCode = textTable.getLanguageCode();
    if (languageCode == null)
      {
      throw new IOException("No language code in text table " + textTable.getReferencePropName());
      }
    LanguageTexts languageTexts = new LanguageTexts(languageCode);
    // The colon prefix marks the start of a language section for loadTextFile.
    bw.write(':' + languageCode);
    bw.newLine();
    for (KStringProp kStringProp : textTable.getProps(KStringProp.class))
      {
      String key = kStringProp.getPropName();
      KString kString = kStringProp.getKString();
      if (kString.isHTML())
        {
        throw new IOException("Text table " + textTable.getReferencePropName() + " contains a HTML text entry: " + key + " = " + kString.getRawHTMLString());
        }
      if (kString.getTags().length > 0)
        {
        throw new IOException("Text table " + textTable.getReferencePropName() + " contains tags in entry: " + key + " = " + kString.getRawString());
        }
      String text = kString.getRawPLAINString();
      bw.write(key);
      bw.write('\t');
      // one line an entry: backslashes and line breaks are escaped
      bw.write(text.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n"));
      bw.newLine();
      // The in-memory copy keeps the unescaped text; for a duplicate key, the later value replaces
      // the earlier one.
      languageTexts.texts.put(key, text);
      }
    return languageTexts;
    }

  /**
   * Reads back what writeTextFile wrote: a :code line opens a new LanguageTexts, and every other
   * line is split at its first tab into a key and an unescaped text. Lines before the first
   * section, lines without a tab, and a file with no section raise IOException; an empty line
   * inside a section counts as a line without a tab.
   */
  static public List<LanguageTexts> loadTextFile(File targetDirectory) throws IOException
    {
    File textsFile = new File(targetDirectory, "texts-utf8.txt");
    System.out.println("Loading localization text file " + textsFile.getPath());
    LanguageTexts lastLanguageTitles = null;
    List<LanguageTexts> availableLanguageTitles = new ArrayList<LanguageTexts>();
    try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(textsFile), Utilities.UTF8)))
      {
      for (;;)
        {
        String line = br.readLine();
        if (line == null)
          {
          break;
          }
        if (line.startsWith(":"))
          {
          lastLanguageTitles = new LanguageTexts(line.substring(1));
          availableLanguageTitles.add(lastLanguageTitles);
          continue;
          }
        if (lastLanguageTitles == null)
          {
          throw new IOException("Texts not initialized in file " + textsFile.getAbsolutePath());
          }
        int j = line.indexOf('\t');
        if (j < 0)
          {
          throw new IOException("Invalid text entry, missing tab delimiter: " + line);
          }
        // Only the first tab separates key from text, so a text that itself contains a tab
        // survives the round trip.
        lastLanguageTitles.texts.put(line.substring(0, j), unescapeText(line.substring(j + 1)));
        }
      }
    if (availableLanguageTitles.size() == 0)
      {
      throw new IOException("Text file " + textsFile.getPath() + " did not contain any entries!");
      }
    return availableLanguageTitles;
    }

  // the text of an entry, its backslashes and line breaks escaped by writeLanguageTable
  static private String unescapeText(String text)
    {
    // Reverses the escaping: backslash n becomes a line break, backslash r a carriage return, and
    // a backslash before any other character yields that character, so a doubled backslash gives
    // one. A lone backslash at the very end is kept.
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++)
      {
      char c = text.charAt(i);
      if (c == '\\' && i + 1 < text.length())
        {
        c = text.charAt(++i);
        c = c == 'n' ? '\n' : c == 'r' ? '\r' : c;
        }
      sb.append(c);
      }
    return sb.toString();
    }

  /**
   * Writes build.json with signing settings for the selected platforms. Returns null on success or
   * an error message on failure; every Throwable is caught and logged, so nothing is thrown to the
   * caller. build_target_types 0 selects Android debug, 1 release, and 2 both.
   */
  public String createSource_Build_JSON(RuntimeBuilderSettings settings, File targetBuildFolder, boolean verbose)
    {
    File file = new File(targetBuildFolder, "build.json");
    try
      {
      boolean debugAndroid = settings.build_target_types == 0 || settings.build_target_types == 2;
      boolean releaseAndroid = settings.build_target_types == 1 || settings.build_target_types == 2;
      JSONObject whole = new JSONObject();
      if (settings.build_android)
        {
        JSONObject androidJSON = new JSONObject();
        whole.put("android", androidJSON);
        if (debugAndroid)
          {
          File keyStr = new File(targetBuildFolder, "android-debug.p12");
          if (verbose)
            {
            ILog.INFO(getClass(), "Creating Android keystore file " + keyStr.getPath());
            }
          String rPw;
          try
            {
            // The returned value is written as both storePassword and password. A failure returns
            // before build.json is written.
            rPw = settings.writeAndroidKeyStore(keyStr, false);
            }
          catch (Exception e)
            {
            String msg = "Failed creating Android debug KeyStore file \"" + keyStr.getPath() + "\": " + e.getMessage();
            ILog.SEVERE(getClass(), msg);
            return msg;
            }
          JSONObject androidDebug = new JSONObject();
          androidJSON.put("debug", androidDebug);
          // The keystore is referenced by file name only; it is created in targetBuildFolder, next
          // to build.json.
          androidDebug.put("keystore", keyStr.getName());
          androidDebug.put("storePassword", rPw);
          androidDebug.put("alias", RuntimeBuilderSettings.getAndroidDebugAlias());
          androidDebug.put("password", rPw);
          androidDebug.put("keystoreType", "");
          }
        if (releaseAndroid)
          {
          File keyStr = new File(targetBuildFolder, "android-release.p12");
          if (verbose)
            {
            ILog.INFO(getClass(), "Creating Android keystore file " + keyStr.getPath());
            }
          String rPw;
          try
            {
            rPw = settings.writeAndroidKeyStore(keyStr, true);
            }
          catch (Exception e)
            {
            String msg = "Failed creating Android release KeyStore file \"" + keyStr.getPath() + "\": " + e.getMessage();
            ILog.SEVERE(getClass(), msg);
            return msg;
            }
          JSONObject androidRelease = new JSONObject();
          androidJSON.put("release", androidRelease);
          androidRelease.put("keystore", keyStr.getName());
          androidRelease.put("storePassword", rPw);
          androidRelease.put("alias", RuntimeBuilderSettings.getAndroidReleaseAlias());
          androidRelease.put("password", rPw);
          androidRelease.put("keystoreType", "");
          }
        }
      // iOS always gets both debug and release entries, regardless of build_target_types; they
      // differ only in development team and packageType.
      if (settings.build_ios)
        {
        JSONObject iosJSON = new JSONObject();
        whole.put("ios", iosJSON);
        JSONObject iosDebug = new JSONObject();
        iosJSON.put("debug", iosDebug);
        iosDebug.put("codeSignIdentity", "iPhone Developer");
        iosDebug.put("developmentTeam", settings.iOS_debug_developmentTeam);
        iosDebug.put("packageType", "development");
        iosDebug.put("automaticProvisioning", true);
        JSONObject iosRelease = new JSONObject();
        iosJSON.put("release", iosRelease);
        iosRelease.put("codeSignIdentity", "iPhone Developer");
        iosRelease.put("developmentTeam", settings.iOS_release_developmentTeam);
        iosRelease.put("packageType", "app-store-connect");
        iosRelease.put("automaticProvisioning", true);
        }
      // toString(2) indents by two spaces. With neither platform enabled, the file holds an empty
      // object.
      Files.write(file.toPath(), whole.toString(2).getBytes(Utilities.UTF8));
      return null;
      }
    catch (Throwable e)
      {
      String msg = "Failed creating the 'build.json' configuration file \"" + file.getPath() + "\": " + e.getMessage();
      ILog.SEVERE(getClass(), msg, e);
      return msg;
      }
    }

  /////////////////////////////////////////////////////////////////////////////////////////////////

  static class LanguageTexts
    {
    /**
     * Normalized from underscore to hyphen form, so de_CH is stored as de-CH; a null code throws
     * NullPointerException in the constructor.
     */
    final String languageCode;
    /**
     * Maps keys to texts; filled by writeLanguageTable or loadTextFile and read by
     * writeMessagesJs, where the key order of entry 0 sets the output order.
     */
    final HashMap<String,String> texts = new HashMap<String,String>();

    private LanguageTexts(String languageCode)
      {
      this.languageCode = languageCode.replace('_', '-');
      }
    }
  }
