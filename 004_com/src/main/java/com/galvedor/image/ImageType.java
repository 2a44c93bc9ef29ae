package com.galvedor.image;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Supported image formats.
 *
 */
@SuppressWarnings("javadoc")
public enum ImageType {

	/**
	 * UNKNOWN has no media type or extensions, so neither lookup map ever returns it.
	 */
	UNKNOWN(false, null, null, false),

	/**
	 * The "*" token is registered as an extension, so fromExtension("*") yields ALL_IMAGES.
	 */
	ALL_IMAGES(false, "image/*", "*", false),

	PNG(true, "image/png", ".png", true),

	JPEG(true, "image/jpeg", ".jpg,.jpeg,.jpe,.jif,.jfif,.jfi", true),

	GIF(true, "image/gif", ".gif", true),

	WEBP(true, "image/webp", ".webp", true),

	TIFF(true, "image/tiff", ".tif,.tiff", true),

	BMP(true, "image/bmp", ".bmp", true),

	WBMP(true, "image/vnd.wap.wbmp", ".wbmp", true),

	SVG(true, "image/svg+xml", "-svg,.svgz", false),
	;

	/**
	 * Media type (like "image/png").
	 */
	public final String mediaType;

	/**
	 * Supported extensions including the dot separator, with the default first (like "-svg,.svgz"
	 * for {@link #SVG}).
	 */
	public final String extensions;

	/**
	 * First file extension without the dot (like "jpg", "png").
	 */
	public final String firstExtension;

	/**
	 * Supported extensions set without dots (except for {@link #SVG}).
	 */
	public final Set<String> extensionsNoDot;

	/**
	 * Whether the image is represented as a bitmap, as opposed to vector images (or other forms?).
	 */
	public final boolean isBitmap;

	/**
	 * Whether the supplied extension is a valid image file extension, used for validation.
	 */
	public final boolean isValidExtension;

	/**
	 * Extension to {@link ImageType}.
	 */
	private static final Map<String, ImageType> extensionMap;

	/**
	 * Media type to {@link ImageType}.
	 */
	private static final Map<String, ImageType> mediaTypeMap;

	static {
		// Runs after every constant is constructed, so values() is complete. An extension listed
		// by two types would map to the later one.
		final var exMap = new HashMap<String, ImageType>();
		for (final var v : values()) {
			if (v.extensionsNoDot != null)
				for (final var ex : v.extensionsNoDot)
					exMap.put(ex, v);
		}
		extensionMap = Collections.unmodifiableMap(exMap);

		final var mtMap = new HashMap<String, ImageType>();
		for (final var v : values())
			if (v.mediaType != null)
				mtMap.put(v.mediaType, v);
		mediaTypeMap = Collections.unmodifiableMap(mtMap);
	}

	/**
	 * Setup of the type.
	 *
	 * @param isValidExtension
	 *          whether the supplied extension is a valid image file extension
	 * @param mediaType
	 *          media type (like "image/png")
	 * @param extensions
	 *          extensions including their dot, with the default first like ".png"
	 * @param isBitmap
	 *          whether the image is represented as a bitmap, as opposed to vector images (or other forms?)
	 */
	private ImageType(final boolean isValidExtension, final String mediaType, final String extensions, final boolean isBitmap) {
		this.isValidExtension = isValidExtension;
		this.mediaType = mediaType;
		this.extensions = extensions;
		this.isBitmap = isBitmap;

		Set<String> extensionSet = null;
		String primaryExtension = null;
		if (extensions != null) {
			final var newSet = new LinkedHashSet<String>();
			// Commas and dots are both delimiters, so ".jpg,.jpeg" yields "jpg" then "jpeg". The
			// linked set keeps the first one as the default.
			for (final var tokenizer = new StringTokenizer(extensions, ",."); tokenizer.hasMoreTokens();) {
				final var ex = tokenizer.nextToken();
				newSet.add(ex);
				if (primaryExtension == null)
					primaryExtension = ex;
			}
			extensionSet = Collections.unmodifiableSet(newSet);
		}
		this.firstExtension = primaryExtension;
		this.extensionsNoDot = extensionSet;
	}

	/**
	 * Looks up the image type for a given file extension.
	 *
	 * @param extension
	 *          file extension like ".png"
	 *
	 * @return image type corresponding to the supplied file extension, or null is there is no mapping
	 */
	public static ImageType fromExtension(final String extension) {
		ImageType type = null;
		// A null extension throws and an empty one returns null. Only one leading dot is removed.
		// Lowercasing uses a fixed locale, so results do not vary with the default locale.
		String ex = extension.toLowerCase(Locale.ENGLISH);
		if (!ex.isEmpty()) {
			if (ex.charAt(0) == '.')
				ex = ex.substring(1);
			type = extensionMap.get(ex);
		}
		return type;
	}

	/**
	 * Looks up the image type for a given media type (like "image/png").
	 *
	 * @param mediaType
	 *          media type (like "image/png")
	 *
	 * @return image type corresponding to the supplied media type, or null is there is no mapping
	 */
	public static ImageType fromMediaType(final String mediaType) {
		// Matching is exact and case-sensitive. A null or unlisted media type returns null.
		return mediaTypeMap.get(mediaType);
	}
}
