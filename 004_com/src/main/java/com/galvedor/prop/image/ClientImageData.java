package com.galvedor.prop.image;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The data the client needs to show an image: either an SVG image, or a bitmap image file (possibly holding
 * several images, of which this image is the one at a position), with optionally
 * <ul>
 * <li>style variants ({@link #addMulti(String, int, int, int)}): other images of the file shown when the component
 * is in some states (see {@link IImageStyle#getMatchMasks()}),</li>
 * <li>resolutions ({@link #createMultiResolution(double, String, int, int, int, int)},
 * {@link #createSingleResolution(String, int, int)}): files of the same image for a higher device pixel ratio.</li>
 * </ul>
 * Once built, the data is committed ({@link #commit()}) and no longer changes.
 */
public class ClientImageData {

	/** The width the image is shown with, in pixels */
	public final int width;

	/** The height the image is shown with, in pixels */
	public final int height;

	/** <code>true</code> if the image has style variants */
	public boolean isMulti;

	private final SVGInfo svgInfo;
	private final String resource;
	private final String alt;
	private final int fileWidth;
	private final int fileHeight;
	private final int x;
	private final int y;
	private final double devicePixelRatio;

	private List<Variant> variants = new ArrayList<>();
	private List<ClientImageData> resolutions = new ArrayList<>();
	private boolean committed;

	/**
	 * A style variant: the image at a position of a file, shown when the component states match the masks.
	 */
	public static final class Variant {

		/** The URI of the image file */
		public final String resource;

		/** The state masks (see {@link IImageStyle#getMatchMasks()}) */
		public final int matchMasks;

		/** The position of the image in the file */
		public final int x, y;

		Variant(String resource, int matchMasks, int x, int y) {
			this.resource = resource;
			this.matchMasks = matchMasks;
			this.x = x;
			this.y = y;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof Variant v && v.matchMasks == matchMasks && v.x == x && v.y == y
					&& Objects.equals(v.resource, resource);
		}

		@Override
		public int hashCode() {
			return Objects.hash(resource, Integer.valueOf(matchMasks), Integer.valueOf(x), Integer.valueOf(y));
		}

		@Override
		public String toString() {
			return "Variant[" + resource + ",masks=" + Integer.toHexString(matchMasks) + ",x=" + x + ",y=" + y + "]";
		}
	}

	/**
	 * An SVG image, shown at the size of the SVG.
	 *
	 * @param svgInfo the SVG, not <code>null</code>
	 */
	public ClientImageData(SVGInfo svgInfo) {
		if (svgInfo == null) {
			throw new NullPointerException("svgInfo is null");
		}
		this.svgInfo = svgInfo;
		this.resource = null;
		this.alt = null;
		this.width = (int) Math.round(svgInfo.getWidth());
		this.height = (int) Math.round(svgInfo.getHeight());
		this.fileWidth = width;
		this.fileHeight = height;
		this.x = 0;
		this.y = 0;
		this.devicePixelRatio = 1.0;
	}

	/**
	 * A bitmap image file shown at its size.
	 *
	 * @param resource the URI of the image file
	 * @param alt      the alternative text, or <code>null</code>
	 * @param width    the width of the image (file)
	 * @param height   the height of the image (file)
	 */
	public ClientImageData(String resource, String alt, int width, int height) {
		this(resource, alt, width, height, width, height, 0, 0, 1.0);
	}

	/**
	 * A bitmap image file shown at a given size.
	 *
	 * @param resource   the URI of the image file
	 * @param alt        the alternative text, or <code>null</code>
	 * @param width      the width the image is shown with
	 * @param height     the height the image is shown with
	 * @param fileWidth  the width of the image file
	 * @param fileHeight the height of the image file
	 */
	public ClientImageData(String resource, String alt, int width, int height, int fileWidth, int fileHeight) {
		this(resource, alt, width, height, fileWidth, fileHeight, 0, 0, 1.0);
	}

	/**
	 * The image at a position of a bitmap file holding several images.
	 *
	 * @param resource   the URI of the image file
	 * @param alt        the alternative text, or <code>null</code>
	 * @param width      the width of the image
	 * @param height     the height of the image
	 * @param fileWidth  the width of the image file
	 * @param fileHeight the height of the image file
	 * @param x          the horizontal position of the image in the file
	 * @param y          the vertical position of the image in the file
	 */
	public ClientImageData(String resource, String alt, int width, int height, int fileWidth, int fileHeight, int x, int y) {
		this(resource, alt, width, height, fileWidth, fileHeight, x, y, 1.0);
	}

	private ClientImageData(String resource, String alt, int width, int height, int fileWidth, int fileHeight, int x, int y,
			double devicePixelRatio) {
		if (resource == null) {
			throw new NullPointerException("resource is null");
		}
		this.svgInfo = null;
		this.resource = resource;
		this.alt = alt;
		this.width = width;
		this.height = height;
		this.fileWidth = fileWidth;
		this.fileHeight = fileHeight;
		this.x = x;
		this.y = y;
		this.devicePixelRatio = devicePixelRatio;
	}

	private void checkNotCommitted() {
		if (committed) {
			throw new IllegalStateException("Client image data is committed");
		}
	}

	/**
	 * Adds a style variant of the image.
	 *
	 * @param resource   the URI of the image file of the variant
	 * @param matchMasks the state masks of the variant (see {@link IImageStyle#getMatchMasks()})
	 * @param x          the horizontal position of the variant in the file
	 * @param y          the vertical position of the variant in the file
	 * @throws IllegalStateException if committed
	 */
	public synchronized void addMulti(String resource, int matchMasks, int x, int y) {
		checkNotCommitted();
		if (svgInfo != null) {
			throw new IllegalStateException("An SVG image has no style variants");
		}
		variants.add(new Variant(resource, matchMasks, x, y));
		isMulti = true;
	}

	/**
	 * Adds a file of the image (and its style variants) for a device pixel ratio.
	 *
	 * @param devicePixelRatio the device pixel ratio, &gt; 0
	 * @param resource         the URI of the image file
	 * @param fileWidth        the width of the image file
	 * @param fileHeight       the height of the image file
	 * @param x                the horizontal position of the image in the file
	 * @param y                the vertical position of the image in the file
	 * @return the data of the resolution, to add its style variants to
	 * @throws IllegalStateException if committed
	 */
	public synchronized ClientImageData createMultiResolution(double devicePixelRatio, String resource, int fileWidth,
			int fileHeight, int x, int y) {
		checkNotCommitted();
		if (svgInfo != null) {
			throw new IllegalStateException("An SVG image has no resolutions");
		}
		if (!(devicePixelRatio > 0)) {
			throw new IllegalArgumentException("Invalid device pixel ratio: " + devicePixelRatio);
		}
		ClientImageData resolution = new ClientImageData(resource, alt, width, height, fileWidth, fileHeight, x, y,
				devicePixelRatio);
		resolutions.add(resolution);
		return resolution;
	}

	/**
	 * Adds a file holding only the image for the device pixel ratio given by the ratio of the file width to the
	 * width the image is shown with.
	 *
	 * @param resource   the URI of the image file
	 * @param fileWidth  the width of the image file
	 * @param fileHeight the height of the image file
	 * @throws IllegalStateException if committed
	 */
	public void createSingleResolution(String resource, int fileWidth, int fileHeight) {
		if (width <= 0) {
			throw new IllegalStateException("The image width is not set");
		}
		createSingleResolution((double) fileWidth / width, resource, fileWidth, fileHeight);
	}

	/**
	 * Adds a file holding only the image for a device pixel ratio.
	 *
	 * @param devicePixelRatio the device pixel ratio, &gt; 0
	 * @param resource         the URI of the image file
	 * @param fileWidth        the width of the image file
	 * @param fileHeight       the height of the image file
	 * @throws IllegalStateException if committed
	 */
	public void createSingleResolution(double devicePixelRatio, String resource, int fileWidth, int fileHeight) {
		createMultiResolution(devicePixelRatio, resource, fileWidth, fileHeight, 0, 0);
	}

	/**
	 * Commits the data: it no longer changes. Committing again does nothing.
	 */
	public synchronized void commit() {
		if (!committed) {
			committed = true;
			variants = Collections.unmodifiableList(variants);
			for (ClientImageData resolution : resolutions) {
				resolution.commit();
			}
			resolutions = Collections.unmodifiableList(resolutions);
		}
	}

	/**
	 * @return <code>true</code> for an SVG image
	 */
	public boolean isSVG() {
		return svgInfo != null;
	}

	/**
	 * @return <code>true</code> for a bitmap image
	 */
	public boolean isBitmap() {
		return svgInfo == null;
	}

	/**
	 * @return the URI of the image file of the default resolution of a bitmap image, <code>null</code> for an SVG
	 *         image
	 */
	public String getDefaultResource() {
		return resource;
	}

	/**
	 * The HTML markup of an SVG image shown at a size; when only one of width and height is given (&gt; 0), the
	 * other one keeps the aspect ratio; when none is given, the SVG size is used.
	 *
	 * @return the SVG markup, <code>null</code> for a bitmap image
	 */
	public String getSVGString(double width, double height) {
		return svgInfo != null ? svgInfo.getKStringSVG(width, height) : null;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof ClientImageData other)) {
			return false;
		}
		if (svgInfo != null || other.svgInfo != null) {
			return svgInfo == other.svgInfo;
		}
		List<Variant> otherVariants;
		List<ClientImageData> otherResolutions;
		synchronized (other) {
			otherVariants = new ArrayList<>(other.variants);
			otherResolutions = new ArrayList<>(other.resolutions);
		}
		List<Variant> ownVariants;
		List<ClientImageData> ownResolutions;
		synchronized (this) {
			ownVariants = new ArrayList<>(variants);
			ownResolutions = new ArrayList<>(resolutions);
		}
		return width == other.width && height == other.height && fileWidth == other.fileWidth
				&& fileHeight == other.fileHeight && x == other.x && y == other.y
				&& devicePixelRatio == other.devicePixelRatio && resource.equals(other.resource)
				&& Objects.equals(alt, other.alt) && ownVariants.equals(otherVariants)
				&& ownResolutions.equals(otherResolutions);
	}

	@Override
	public synchronized int hashCode() {
		if (svgInfo != null) {
			return svgInfo.hashCode();
		}
		return Objects.hash(resource, alt, Integer.valueOf(width), Integer.valueOf(height), Integer.valueOf(fileWidth),
				Integer.valueOf(fileHeight), Integer.valueOf(x), Integer.valueOf(y), Double.valueOf(devicePixelRatio),
				variants, resolutions);
	}

	@Override
	public String toString() {
		if (svgInfo != null) {
			return "ClientImageData[SVG," + width + "x" + height + "]";
		}
		return "ClientImageData[" + resource + "," + width + "x" + height + ",file=" + fileWidth + "x" + fileHeight
				+ ",x=" + x + ",y=" + y + ",dpr=" + devicePixelRatio + (isMulti ? ",variants=" + variants : "")
				+ (resolutions.isEmpty() ? "" : ",resolutions=" + resolutions) + "]";
	}
}
