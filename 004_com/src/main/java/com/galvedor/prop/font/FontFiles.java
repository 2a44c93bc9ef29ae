package com.galvedor.prop.font;

import com.galvedor.prop.EnvProps;
import com.galvedor.prop.PropCnr;

import java.util.Locale;
import java.util.Set;

/**
 * A font family of the application (in the style module): its name (property <code>family</code>, by default the
 * property name) and its font files ({@link FontFile} children) in several formats. The client session installs
 * the font file of the best format for the client.
 */
public class FontFiles extends PropCnr {

	/**
	 * The font file formats in the order of preference.
	 */
	private static final String[] FORMAT_PREFERENCE = {"woff2", "woff", "truetype", "opentype", "embedded-opentype", "svg"};

	/**
	 * The generic CSS font families and the fonts found on the clients, that are never installed.
	 */
	private static final Set<String> STANDARD_FONT_FAMILIES = Set.of(
		"serif", "sans-serif", "monospace", "cursive", "fantasy", "system-ui", "ui-serif", "ui-sans-serif",
		"ui-monospace", "ui-rounded", "emoji", "math", "fangsong", "inherit", "initial", "unset",
		"arial", "helvetica", "helvetica neue", "times", "times new roman", "courier", "courier new", "verdana",
		"georgia", "tahoma", "trebuchet ms", "segoe ui", "roboto", "-apple-system", "blinkmacsystemfont");

	/** public no-arg constructor */
	public FontFiles() {
	}

	/**
	 * @return the name of the font family
	 */
	public String getFontFamily() {
		String family = getString("family");
		return family != null && !family.isEmpty() ? family : getPropName();
	}

	/**
	 * Gets the font file to install on a client: of the valid font files whose selectors match the environment of
	 * the client, the one of the most preferred format.
	 *
	 * @param env the environment of the client session, <code>null</code> to ignore the selectors
	 * @return the font file or <code>null</code> if none is valid
	 */
	public FontFile getFontFile(EnvProps env) {
		FontFile[] files = getProps(FontFile.class);
		FontFile best = null;
		int bestRank = Integer.MAX_VALUE;
		for (FontFile file : files) {
			if (!file.isValid() || (env != null && !file.isSelectorSelected(env))) {
				continue;
			}
			int rank = getFormatRank(file.getFormat());
			if (rank < bestRank) {
				best = file;
				bestRank = rank;
			}
		}
		return best;
	}

	private static int getFormatRank(String format) {
		if (format != null) {
			for (int i = 0; i < FORMAT_PREFERENCE.length; i++) {
				if (FORMAT_PREFERENCE[i].equalsIgnoreCase(format)) {
					return i;
				}
			}
		}
		return FORMAT_PREFERENCE.length;
	}

	/**
	 * @return <code>true</code> if the font family is a generic CSS family or a font found on the clients, that is
	 *         not installed
	 */
	public static boolean isStandardFontFamily(String fontFamily) {
		if (fontFamily == null) {
			return false;
		}
		String family = fontFamily.trim();
		if (family.length() > 1 && (family.charAt(0) == '"' || family.charAt(0) == '\'')
				&& family.charAt(family.length() - 1) == family.charAt(0)) {
			family = family.substring(1, family.length() - 1).trim();
		}
		return STANDARD_FONT_FAMILIES.contains(family.toLowerCase(Locale.ENGLISH));
	}
}
