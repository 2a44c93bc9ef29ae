package com.galvedor;

import com.galvedor.text.ILocaleString;
import com.galvedor.util.GZOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.SecureRandom;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Formatter;
import java.util.HexFormat;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helper methods of the framework: character set and collator constants, hex, Base64 and URI
 * encodings, date, duration and size formatting, stack traces, secure random numbers, validation of
 * e-mail addresses and URLs, and file and directory operations.
 */
public class Utilities {

  /** The UTF-8 character set. */
  public static final Charset UTF8 = StandardCharsets.UTF_8;

  /** Collator of the default locale, used to sort texts (names, language codes...) for display. */
  public static final Collator COLLATOR = Collator.getInstance();

  /** Characters that {@link #encodeURIComponent(String)} leaves as they are (as JavaScript does). */
  private static final String URI_COMPONENT_UNESCAPED = "-_.!~*'()";

  /** Characters other than letters and digits that are valid as such in a URI path. */
  private static final String URI_PATH_CHARACTERS = "-._~!$&'()*+,;=:@/";

  /** Date format of {@link #formatDate(long)}: date and time are separated by two spaces. */
  private static final String DATE_PATTERN = "yyyy-MM-dd  HH:mm:ss.SSS";

  /** Per thread date formatter (SimpleDateFormat is not thread safe). */
  private static final ThreadLocal<SimpleDateFormat> DATE_FORMAT =
      ThreadLocal.withInitial(() -> new SimpleDateFormat(DATE_PATTERN, Locale.ENGLISH));

  /** Characters that are not allowed in file names on Windows, Linux or macOS. */
  private static final String INVALID_FILE_NAME_CHARACTERS = "\\/:*?\"<>|";

  /** Reasonable check of an e-mail address: local part, '@', domain with at least one dot. */
  private static final Pattern EMAIL_PATTERN = Pattern.compile(
      "^[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*"
      + "@([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z]{2,}$");

  private static final String[] SIZE_UNITS = { "KB", "MB", "GB", "TB", "PB", "EB" };

  /**
   * Parameters of {@link #format(LocaleInfo, String, Object...)}: a <code>java.util.Formatter</code> specifier
   * (groups 1 to 7) or <code>{}</code> / <code>{<i>n</i>}</code> (group 8).
   */
  private static final Pattern FORMAT_PARAMETER_PATTERN =
      Pattern.compile("(%(\\d+\\$)?([-#+ 0,(\\<]*)?(\\d+)?(\\.\\d+)?([tT])?([a-zA-Z%]))|([{]\\d*})");

  private static volatile SecureRandom secureRandom;

  protected Utilities() {
  }

  // ---------------------------------------------------------------------------------------------
  // Strings and bytes
  // ---------------------------------------------------------------------------------------------

  /**
   * Converts an object to a string for log and trace messages: <code>"null"</code> for null, the
   * contents of arrays (also nested and primitive ones), otherwise <code>String.valueOf(object)</code>.
   * @param object the object, or null
   * @return the text
   */
  public static String toString(Object object) {
    if (object == null)
      return "null";
    if (object.getClass().isArray()) {
      final String s = Arrays.deepToString(new Object[] { object });
      return s.substring(1, s.length() - 1);
    }
    return String.valueOf(object);
  }

  /**
   * Returns the ISO-8859-1 bytes of a string, one byte per character; characters outside
   * ISO-8859-1 become <code>'?'</code>. This is the encoding of the ISO text files (e.g. ini files).
   * @param s the string
   * @return the bytes
   */
  public static byte[] getBytes(String s) {
    return s.getBytes(StandardCharsets.ISO_8859_1);
  }

  /**
   * Copies the remaining bytes of a buffer to a new array; the position of the buffer is not changed.
   * @param buffer the buffer
   * @return the bytes from the position to the limit of the buffer
   */
  public static byte[] asByteArray(ByteBuffer buffer) {
    final byte[] bytes = new byte[buffer.remaining()];
    buffer.duplicate().get(bytes);
    return bytes;
  }

  /**
   * Reads all bytes of the resource a URL denotes.
   * @param url the URL
   * @return the contents
   * @throws IOException if the resource cannot be opened or read
   */
  public static byte[] readAllBytes(URL url) throws IOException {
    try (InputStream in = url.openStream()) {
      return in.readAllBytes();
    }
  }

  /**
   * Returns the stack trace of a throwable (with its causes) as printed by
   * {@link Throwable#printStackTrace()}.
   * @param throwable the throwable
   * @return the stack trace text
   */
  public static String getStackTrace(Throwable throwable) {
    final StringWriter sw = new StringWriter();
    try (PrintWriter pw = new PrintWriter(sw)) {
      throwable.printStackTrace(pw);
    }
    return sw.toString();
  }

  /**
   * Removes the surrounding quotes of a command-line parameter, e.g. <code>"C:\My Files"</code>
   * (with double or single quotes) gives <code>C:\My Files</code>. A parameter that is not quoted
   * is returned trimmed.
   * @param parameter the parameter
   * @return the parameter without surrounding quotes
   */
  public static String unquotedStringWithSpaces(String parameter) {
    final String s = parameter.trim();
    final int n = s.length();
    if (n >= 2) {
      final char first = s.charAt(0);
      if ((first == '"' || first == '\'') && s.charAt(n - 1) == first)
        return s.substring(1, n - 1);
    }
    return s;
  }

  /**
   * Returns a string usable as a file name on all common file systems: the characters
   * <code>\ / : * ? " &lt; &gt; |</code> and control characters are replaced with <code>'_'</code>,
   * and trailing dots and spaces (not allowed on Windows) too.
   * @param s the string, e.g. a user name
   * @return the file system valid string
   */
  public static String getFileSystemValidString(String s) {
    final StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0, n = s.length(); i < n; i++) {
      final char ch = s.charAt(i);
      sb.append((ch < ' ' || ch == 0x7F || INVALID_FILE_NAME_CHARACTERS.indexOf(ch) >= 0) ? '_' : ch);
    }
    for (int i = sb.length(); --i >= 0;) {
      final char ch = sb.charAt(i);
      if (ch != '.' && ch != ' ')
        break;
      sb.setCharAt(i, '_');
    }
    return sb.toString();
  }

  // ---------------------------------------------------------------------------------------------
  // Formatting
  // ---------------------------------------------------------------------------------------------

  /**
   * Formats a text with arguments, in the locale of a locale context (e.g. a client session). See
   * {@link #format(LocaleInfo, String, Object...)}.
   * @param localeContext the locale context, or null for the current locale
   * @param format the text with the parameters
   * @param arguments the arguments
   * @return the formatted text
   */
  public static String format(ILocaleString localeContext, String format, Object... arguments) {
    return format((localeContext != null) ? localeContext.getLocale() : null, format, arguments);
  }

  /**
   * Formats a text with arguments in a locale. The text may hold two kinds of parameters:
   * <ul>
   * <li><code>{}</code>, replaced by the next argument, and <code>{<i>n</i>}</code>, replaced by the argument
   * of index <i>n</i> (from 0); the argument is written as by {@link #toString(Object)}, a throwable by its
   * localized message;</li>
   * <li><code>java.util.Formatter</code> specifiers, e.g. <code>%s</code>, <code>%2$,.2f</code> or
   * <code>%tF</code>, formatted in the locale; <code>%%</code> is a '%' and <code>%n</code> a line
   * separator.</li>
   * </ul>
   * Both kinds share the sequence of the arguments. A parameter without argument, a '%' that does not start a
   * specifier and a specifier that does not fit its argument are kept as they are.
   * @param locale the locale, or null for the current locale
   * @param format the text with the parameters
   * @param arguments the arguments
   * @return the formatted text
   */
  public static String format(LocaleInfo locale, String format, Object... arguments) {
    if (format == null)
      return null;
    if (arguments == null || arguments.length == 0)
      return format;
    final Locale javaLocale = (locale != null) ? locale.getLocale() : LocaleInfo.getNonNull(null, false).getLocale();
    final Matcher matcher = FORMAT_PARAMETER_PATTERN.matcher(format);
    final StringBuilder sb = new StringBuilder(format.length() + 16 * arguments.length);
    int start = 0;
    int next = 0; // index of the next sequential argument
    int last = -1; // index of the last used argument, for "%<s"
    while (matcher.find()) {
      sb.append(format, start, matcher.start());
      start = matcher.end();
      final String parameter = matcher.group();
      if (matcher.group(8) != null) {
        // {} or {n}
        final int index = (parameter.length() == 2) ? next++ : Integer.parseInt(parameter.substring(1, parameter.length() - 1));
        if (index < arguments.length) {
          final Object argument = arguments[index];
          sb.append((argument instanceof Throwable && ((Throwable) argument).getLocalizedMessage() != null)
              ? ((Throwable) argument).getLocalizedMessage() : toString(argument));
          last = index;
        } else {
          sb.append(parameter);
        }
        continue;
      }
      final char conversion = matcher.group(7).charAt(0);
      if (conversion == '%') {
        sb.append('%');
        continue;
      }
      if (conversion == 'n') {
        sb.append(System.lineSeparator());
        continue;
      }
      final String explicitIndex = matcher.group(2);
      String flags = (matcher.group(3) != null) ? matcher.group(3) : "";
      final boolean sequential = explicitIndex == null && flags.indexOf('<') < 0;
      final int index;
      if (explicitIndex != null) {
        index = Integer.parseInt(explicitIndex.substring(0, explicitIndex.length() - 1)) - 1;
      } else if (!sequential) {
        index = last;
        flags = flags.replace("<", "");
      } else {
        index = next++;
      }
      if (index < 0 || index >= arguments.length) {
        sb.append(parameter);
        continue;
      }
      // The specifier without its argument index, applied to its own argument
      final String specifier = '%' + flags + ((matcher.group(4) != null) ? matcher.group(4) : "")
          + ((matcher.group(5) != null) ? matcher.group(5) : "") + ((matcher.group(6) != null) ? matcher.group(6) : "")
          + conversion;
      final int length = sb.length();
      try {
        new Formatter(sb, javaLocale).format(specifier, arguments[index]);
        last = index;
      } catch (IllegalFormatException e) {
        // Not a specifier for this argument (e.g. "50% off"): kept as text, the argument stays the next one
        sb.setLength(length);
        sb.append(parameter);
        if (sequential)
          next--;
      }
    }
    return sb.append(format, start, format.length()).toString();
  }

  // ---------------------------------------------------------------------------------------------
  // Hex and Base64
  // ---------------------------------------------------------------------------------------------

  /**
   * Returns the bytes as a string of upper case hex digits, two digits per byte.
   * @param bytes the bytes
   * @return the hex string
   */
  public static String toHex(byte[] bytes) {
    return HexFormat.of().withUpperCase().formatHex(bytes);
  }

  /**
   * Returns the unsigned (two's complement for negative values) upper case hex string of a value,
   * padded with leading zeros to at least the given number of digits, e.g.
   * <code>toUnsignedHex(0x1A, 4)</code> is <code>"001A"</code>.
   * @param value the value
   * @param digits the minimum number of digits
   * @return the hex string
   */
  public static String toUnsignedHex(int value, int digits) {
    return padHex(Integer.toHexString(value).toUpperCase(Locale.ROOT), digits);
  }

  /**
   * Returns the signed upper case hex string of a value, with a minus sign for negative values and
   * the digits padded with leading zeros to at least the given number, e.g.
   * <code>toSignedHex(-0x1A, 4)</code> is <code>"-001A"</code>.
   * @param value the value
   * @param digits the minimum number of digits
   * @return the hex string
   */
  public static String toSignedHex(int value, int digits) {
    final String hex = padHex(Long.toHexString(Math.abs((long) value)).toUpperCase(Locale.ROOT), digits);
    return (value < 0) ? '-' + hex : hex;
  }

  private static String padHex(String hex, int digits) {
    final int n = digits - hex.length();
    return (n > 0) ? "0".repeat(n) + hex : hex;
  }

  /**
   * Encodes bytes to a standard Base64 string (with padding, no line breaks).
   * @param bytes the bytes
   * @return the Base64 string
   */
  public static String encodeBase64(byte[] bytes) {
    return Base64.getEncoder().encodeToString(bytes);
  }

  /**
   * Decodes a standard Base64 string.
   * @param s the Base64 string
   * @return the decoded bytes
   * @throws IllegalArgumentException if the string is not valid Base64
   */
  public static byte[] decodeBase64(String s) {
    return Base64.getDecoder().decode(s);
  }

  // ---------------------------------------------------------------------------------------------
  // URI encoding
  // ---------------------------------------------------------------------------------------------

  /**
   * Encodes a string as JavaScript's <code>encodeURIComponent</code> does: all characters except
   * letters, digits and <code>- _ . ! ~ * ' ( )</code> are percent-encoded as UTF-8 bytes.
   * @param s the string
   * @return the encoded string
   */
  public static String encodeURIComponent(String s) {
    return percentEncode(s, URI_COMPONENT_UNESCAPED);
  }

  /**
   * Encodes any path (e.g. a jar entry name) so that it is a valid URI path: the characters that
   * are not valid in a URI path (spaces, <code>%</code>, <code>#</code>, <code>?</code>, non-ASCII
   * characters...) are percent-encoded as UTF-8 bytes; <code>/</code> is kept.
   * @param path the path
   * @return the encoded path
   */
  public static String encodeAnyPath(String path) {
    return percentEncode(path, URI_PATH_CHARACTERS);
  }

  private static String percentEncode(String s, String keptCharacters) {
    final int n = s.length();
    StringBuilder sb = null;
    for (int i = 0; i < n; i++) {
      final char ch = s.charAt(i);
      if ((ch < 0x80) && (Character.isLetterOrDigit(ch) || keptCharacters.indexOf(ch) >= 0)) {
        if (sb != null)
          sb.append(ch);
        continue;
      }
      if (sb == null)
        sb = new StringBuilder(n + 16).append(s, 0, i);
      final int end = (Character.isHighSurrogate(ch) && i + 1 < n && Character.isLowSurrogate(s.charAt(i + 1))) ? i + 2 : i + 1;
      for (byte b : s.substring(i, end).getBytes(StandardCharsets.UTF_8))
        sb.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)))
          .append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
      i = end - 1;
    }
    return (sb != null) ? sb.toString() : s;
  }

  /**
   * Decodes the percent-encoded UTF-8 characters of a URI path, e.g. <code>%20</code> to a space,
   * except those that would change the structure of the path: <code>/</code>, <code>\</code>,
   * <code>.</code>, <code>%</code> and control characters stay encoded. Malformed sequences are
   * kept as they are. A <code>'+'</code> is not decoded (it is not a space in a path).
   * @param path the URI path
   * @return the decoded path
   */
  public static String decodeSpecialURIChars(String path) {
    final int n = path.length();
    int i = path.indexOf('%');
    if (i < 0)
      return path;
    final StringBuilder sb = new StringBuilder(n).append(path, 0, i);
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    while (i < n) {
      final char ch = path.charAt(i);
      if (ch != '%') {
        sb.append(ch);
        i++;
        continue;
      }
      // A run of %XX escapes is decoded as one UTF-8 byte sequence
      final int start = i;
      bytes.reset();
      while (i + 2 < n && path.charAt(i) == '%') {
        final int hi = Character.digit(path.charAt(i + 1), 16);
        final int lo = Character.digit(path.charAt(i + 2), 16);
        if (hi < 0 || lo < 0)
          break;
        bytes.write((hi << 4) | lo);
        i += 3;
      }
      if (i == start) {
        sb.append(ch);
        i++;
        continue;
      }
      appendDecodedEscapes(sb, path.substring(start, i), bytes.toByteArray());
    }
    return sb.toString();
  }

  /** Appends the decoded characters of a run of escapes, keeping the special ones encoded. */
  private static void appendDecodedEscapes(StringBuilder sb, String escapes, byte[] bytes) {
    final CharBuffer chars;
    try {
      chars = StandardCharsets.UTF_8.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(bytes));
    } catch (CharacterCodingException e) {
      sb.append(escapes);
      return;
    }
    int escapeIndex = 0; // index in escapes of the first byte of the current character
    for (int k = 0, m = chars.length(); k < m; k++) {
      final char c = chars.charAt(k);
      final int byteCount;
      if (Character.isHighSurrogate(c)) {
        byteCount = 4;
      } else if (Character.isLowSurrogate(c)) {
        continue; // counted with its high surrogate
      } else {
        byteCount = (c < 0x80) ? 1 : (c < 0x800) ? 2 : 3;
      }
      if (c == '/' || c == '\\' || c == '.' || c == '%' || c < ' ' || c == 0x7F) {
        sb.append(escapes, escapeIndex, escapeIndex + 3 * byteCount);
      } else {
        sb.append(c);
        if (Character.isHighSurrogate(c))
          sb.append(chars.charAt(k + 1));
      }
      escapeIndex += 3 * byteCount;
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Validation
  // ---------------------------------------------------------------------------------------------

  /**
   * Checks that a string is a syntactically valid e-mail address (<code>local@domain.tld</code>).
   * @param email the address, or null
   * @return true if valid
   */
  public static boolean isValidEmail(String email) {
    return email != null && email.length() <= 254 && EMAIL_PATTERN.matcher(email).matches();
  }

  /**
   * Checks that a string is an absolute URL with a host, using one of the given schemes.
   * @param url the URL, or null
   * @param schemes the allowed schemes (case insensitive), e.g. "http", "https"
   * @return true if valid
   */
  public static boolean isValidURL(String url, String... schemes) {
    if (url == null || url.isEmpty())
      return false;
    final URI uri;
    try {
      uri = new URI(url);
    } catch (URISyntaxException e) {
      return false;
    }
    final String scheme = uri.getScheme();
    if (scheme == null || uri.getHost() == null || uri.getHost().isEmpty())
      return false;
    for (String s : schemes) {
      if (s.equalsIgnoreCase(scheme))
        return true;
    }
    return false;
  }

  // ---------------------------------------------------------------------------------------------
  // Dates, durations, sizes, numbers
  // ---------------------------------------------------------------------------------------------

  /**
   * Formats a time in the local time zone as <code>yyyy-MM-dd&nbsp;&nbsp;HH:mm:ss.SSS</code>
   * (date and time separated by two spaces).
   * @param millis the time in milliseconds since 1970
   * @return the formatted date and time
   */
  public static String formatDate(long millis) {
    return DATE_FORMAT.get().format(new Date(millis));
  }

  /**
   * Formats a date as {@link #formatDate(long)} does.
   * @param date the date
   * @return the formatted date and time
   */
  public static String formatDate(Date date) {
    return DATE_FORMAT.get().format(date);
  }

  /**
   * Formats the current time as {@link #formatDate(long)} does.
   * @return the formatted current date and time
   */
  public static String formatCurrentDate() {
    return formatDate(System.currentTimeMillis());
  }

  /**
   * Formats a duration in milliseconds as <code>[d days ]HH:mm:ss.SSS</code>, e.g.
   * <code>00:02:05.250</code>; negative durations get a leading minus sign.
   * @param millis the duration in milliseconds
   * @return the formatted duration
   */
  public static String formatDurationMillis(long millis) {
    final StringBuilder sb = new StringBuilder();
    if (millis < 0) {
      sb.append('-');
      millis = -millis;
    }
    final long days = millis / 86_400_000L;
    if (days > 0)
      sb.append(days).append(days == 1 ? " day " : " days ");
    final long rest = millis % 86_400_000L;
    return sb.append(String.format(Locale.ROOT, "%02d:%02d:%02d.%03d",
        rest / 3_600_000L, (rest / 60_000L) % 60, (rest / 1000L) % 60, rest % 1000)).toString();
  }

  /**
   * Formats a duration in nanoseconds as {@link #formatDurationMillis(long)} does.
   * @param nanos the duration in nanoseconds
   * @return the formatted duration
   */
  public static String formatDurationNanos(long nanos) {
    return formatDurationMillis(nanos / 1_000_000L);
  }

  /**
   * Formats a duration in milliseconds in English words, e.g. <code>1 minute 30 seconds</code>,
   * <code>2 hours 5 minutes</code> or <code>250 milliseconds</code>; zero parts are left out.
   * @param millis the duration in milliseconds
   * @return the formatted duration
   */
  public static String formatEnglishDuration(long millis) {
    final StringBuilder sb = new StringBuilder();
    if (millis < 0) {
      sb.append('-');
      millis = -millis;
    }
    if (millis == 0)
      return "0 milliseconds";
    appendEnglishUnit(sb, millis / 86_400_000L, "day");
    appendEnglishUnit(sb, (millis / 3_600_000L) % 24, "hour");
    appendEnglishUnit(sb, (millis / 60_000L) % 60, "minute");
    appendEnglishUnit(sb, (millis / 1000L) % 60, "second");
    appendEnglishUnit(sb, millis % 1000, "millisecond");
    return sb.toString();
  }

  /**
   * Formats a duration in nanoseconds as {@link #formatEnglishDuration(long)} does.
   * @param nanos the duration in nanoseconds
   * @return the formatted duration
   */
  public static String formatEnglishNanoDuration(long nanos) {
    return formatEnglishDuration(nanos / 1_000_000L);
  }

  private static void appendEnglishUnit(StringBuilder sb, long count, String unit) {
    if (count == 0)
      return;
    if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '-')
      sb.append(' ');
    sb.append(count).append(' ').append(unit);
    if (count != 1)
      sb.append('s');
  }

  /**
   * Formats a size in bytes in English with binary units, e.g. <code>512 bytes</code>,
   * <code>1.5 KB</code>, <code>3.2 GB</code>.
   * @param size the size in bytes
   * @return the formatted size
   */
  public static String getEnglishSize(long size) {
    if (size < 1024 && size > -1024)
      return size + (size == 1 ? " byte" : " bytes");
    double value = size;
    int unit = -1;
    while (Math.abs(value) >= 1024 && unit < SIZE_UNITS.length - 1) {
      value /= 1024;
      unit++;
    }
    return getShortestDouble(Math.round(value * 10) / 10.0) + ' ' + SIZE_UNITS[unit];
  }

  /**
   * Returns the shortest decimal text of a double without exponent and without a trailing
   * <code>".0"</code>, e.g. <code>"12"</code>, <code>"0.5"</code>, <code>"0.00001"</code>.
   * @param value the value
   * @return the text; "NaN" and "Infinity" as Double.toString gives them
   */
  public static String getShortestDouble(double value) {
    if (Double.isNaN(value) || Double.isInfinite(value))
      return Double.toString(value);
    if (value == 0)
      return "0";
    return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
  }

  // ---------------------------------------------------------------------------------------------
  // Security
  // ---------------------------------------------------------------------------------------------

  /**
   * Returns the shared, thread safe secure random number generator (created on the first call).
   * @return the secure random
   */
  public static SecureRandom getSecureRandom() {
    SecureRandom random = secureRandom;
    if (random == null) {
      synchronized (Utilities.class) {
        random = secureRandom;
        if (random == null)
          secureRandom = random = new SecureRandom();
      }
    }
    return random;
  }

  // ---------------------------------------------------------------------------------------------
  // Files
  // ---------------------------------------------------------------------------------------------

  /**
   * Returns the canonical form of a file; if it cannot be computed (I/O error), the absolute file.
   * @param file the file
   * @return the canonical (or absolute) file
   */
  public static File getCanonicalFile(File file) {
    try {
      return file.getCanonicalFile();
    } catch (IOException e) {
      return file.getAbsoluteFile();
    }
  }

  /**
   * Returns the canonical form of a file name as {@link #getCanonicalFile(File)} does.
   * @param fileName the file name
   * @return the canonical (or absolute) file
   */
  public static File getCanonicalFile(String fileName) {
    return getCanonicalFile(new File(fileName));
  }

  /**
   * Deletes a directory with all its contents, or a single file. Symbolic links are deleted, not
   * followed. A path that does not exist counts as deleted.
   * @param path the directory (or file) to delete
   * @param failures if not null, each file or directory that cannot be deleted is put in this map
   * with its exception and the deletion goes on with the other ones; if null, the first failure
   * is thrown
   * @return true if everything was deleted
   * @throws IOException if a deletion fails and <code>failures</code> is null, or if the directory
   * tree cannot be walked
   */
  public static boolean deleteDirectoryRecursive(Path path, Map<File, IOException> failures) throws IOException {
    if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS))
      return true;
    final boolean[] complete = { true };
    Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        delete(file);
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
        fail(file, exc);
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
        if (exc != null)
          fail(dir, exc);
        else
          delete(dir);
        return FileVisitResult.CONTINUE;
      }

      private void delete(Path p) throws IOException {
        try {
          Files.delete(p);
        } catch (IOException e) {
          fail(p, e);
        }
      }

      private void fail(Path p, IOException e) throws IOException {
        complete[0] = false;
        if (failures == null)
          throw e;
        failures.put(p.toFile(), e);
      }
    });
    return complete[0];
  }

  /**
   * Copies a directory with all its contents (or a single file) to a destination, creating the
   * missing directories. The last modified times of the files are kept.
   * @param source the directory (or file) to copy
   * @param destination the destination directory (or file)
   * @param replaceExisting true to overwrite existing destination files, false to keep them
   * @throws IOException on copy failure
   */
  public static void copyDirectoryRecursively(File source, File destination, boolean replaceExisting) throws IOException {
    copyDirectoryRecursively(source, destination, replaceExisting, false);
  }

  /**
   * Copies a directory with all its contents (or a single file) to a destination, creating the
   * missing directories. The last modified times of the files are kept.
   * @param source the directory (or file) to copy
   * @param destination the destination directory (or file)
   * @param replaceExisting true to overwrite existing destination files, false to keep them
   * @param fullReplace true to delete the existing destination first, so that it gets exactly the
   * contents of the source
   * @throws IOException on copy failure
   */
  public static void copyDirectoryRecursively(File source, File destination, boolean replaceExisting, boolean fullReplace)
      throws IOException {
    final Path src = source.toPath();
    final Path dest = destination.toPath();
    if (!Files.exists(src))
      throw new IOException("Source to copy is not found: " + source.getPath());
    if (fullReplace)
      deleteDirectoryRecursive(dest, null);
    final StandardCopyOption[] options = replaceExisting
        ? new StandardCopyOption[] { StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING }
        : new StandardCopyOption[] { StandardCopyOption.COPY_ATTRIBUTES };
    Files.walkFileTree(src, new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
        Files.createDirectories(dest.resolve(src.relativize(dir).toString()));
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        final Path target = dest.resolve(src.relativize(file).toString());
        if (replaceExisting || !Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
          final Path parent = target.getParent();
          if (parent != null)
            Files.createDirectories(parent);
          Files.copy(file, target, options);
        }
        return FileVisitResult.CONTINUE;
      }
    });
  }

  /**
   * Creates the gzipped copy <code><i>file</i>.gz</code> beside a file (best compression) when it is
   * missing or older than the file; the copy gets the last modified time of the file.
   * @param file the file to compress
   * @throws IOException if the file cannot be read or the copy cannot be written
   */
  public static void createOrUpdateGzip(File file) throws IOException {
    final File gzFile = new File(file.getPath() + ".gz");
    final long lastModified = file.lastModified();
    if (lastModified == 0L && !file.isFile())
      throw new IOException("File to gzip is not found: " + file.getPath());
    if (gzFile.isFile() && gzFile.lastModified() >= lastModified)
      return;
    final File tempFile = new File(file.getPath() + ".gz.tmp");
    try {
      try (InputStream in = new FileInputStream(file);
          OutputStream out = new GZOutputStream(new FileOutputStream(tempFile))) {
        in.transferTo(out);
      }
      Files.move(tempFile.toPath(), gzFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } finally {
      Files.deleteIfExists(tempFile.toPath());
    }
    gzFile.setLastModified(lastModified);
  }
}
