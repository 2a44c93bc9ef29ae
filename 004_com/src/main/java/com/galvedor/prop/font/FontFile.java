package com.galvedor.prop.font;

import com.galvedor.SendTransaction;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.ISelectorOwner;
import com.galvedor.prop.PropCnr;

/**
 * A font file of a font family ({@link FontFiles}): the asset file (property <code>fileName</code>), its format
 * (property <code>format</code>: <code>woff2</code>, <code>woff</code>, <code>truetype</code>,
 * <code>opentype</code>...), and the weight (property <code>weight</code>) and style (property <code>style</code>)
 * of the font it holds. A selector (see {@link ISelectorOwner}) can restrict the file to some clients. The client
 * installs the font with a <code>@font-face</code> rule.
 */
public class FontFile extends PropCnr implements ISelectorOwner {

	/** public no-arg constructor */
	public FontFile() {
	}

	/**
	 * @return the font family of the file: the one of its {@link FontFiles} parent, or <code>null</code>
	 */
	public String getFontFamily() {
		PropCnr parent = getParent();
		return parent instanceof FontFiles fontFiles ? fontFiles.getFontFamily() : null;
	}

	/**
	 * @return the reference to the asset file or <code>null</code>
	 */
	public AssetReference getAssetReference() {
		return getProp("fileName", AssetReference.class);
	}

	/**
	 * @return the format of the font file, e.g. <code>woff2</code>; by default taken from the file extension
	 */
	public String getFormat() {
		String format = getString("format");
		if (format != null && !format.isEmpty()) {
			return format;
		}
		AssetReference reference = getAssetReference();
		String file = reference != null ? reference.getReference() : null;
		if (file == null) {
			return null;
		}
		String extension = file.substring(file.lastIndexOf('.') + 1).toLowerCase(java.util.Locale.ENGLISH);
		switch (extension) {
		case "woff2":
		case "woff":
			return extension;
		case "ttf":
			return "truetype";
		case "otf":
			return "opentype";
		case "eot":
			return "embedded-opentype";
		case "svg":
			return "svg";
		default:
			return null;
		}
	}

	/**
	 * @return the CSS font weight, <code>normal</code> by default
	 */
	public String getWeight() {
		return getString("weight", "normal");
	}

	/**
	 * @return the CSS font style, <code>normal</code> by default
	 */
	public String getStyle() {
		return getString("style", "normal");
	}

	/**
	 * @return <code>true</code> if the asset file of the font is found
	 */
	public boolean isValid() {
		AssetReference reference = getAssetReference();
		return reference != null && reference.isValid() && reference.getClientResourceString() != null;
	}

	/**
	 * @return the client resource (URL) of the font file, or <code>null</code> if the file is not found
	 */
	public String getClientResourceString() {
		AssetReference reference = getAssetReference();
		return reference != null && reference.isValid() ? reference.getClientResourceString() : null;
	}

	/**
	 * Appends the data the client needs to install the font: family, resource, format, weight and style.
	 */
	public void appendFontData(SendTransaction transaction) {
		String family = getFontFamily();
		String resource = getClientResourceString();
		String format = getFormat();
		transaction.appendString(family != null ? family : "");
		transaction.appendString(resource != null ? resource : "");
		transaction.appendString(format != null ? format : "");
		transaction.appendString(getWeight());
		transaction.appendString(getStyle());
	}
}
