package com.galvedor.prop.image;

import com.galvedor.Size;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * The base of the image definition properties: an image whose data the client gets as a {@link ClientImageData}.
 * The static {@link #builder(String, String, String)} builds a {@link RuntimeImageDefinition} of bitmap files in
 * several resolutions.
 */
public class AbstractImageDefinition extends PropCnr {

	/** public no-arg constructor */
	public AbstractImageDefinition() {
	}

	public AbstractImageDefinition(Atom propName) {
		super(propName);
	}

	/**
	 * @return the size in pixels of the image, or <code>null</code> if not known; by default the size of the
	 *         client image data when this definition is an {@link IImageTarget}
	 */
	public Size getImageSize() {
		if (this instanceof IImageTarget target) {
			ClientImageData data = target.getClientImageData();
			if (data != null) {
				return new Size(data.width, data.height);
			}
		}
		return null;
	}

	/**
	 * Starts building a runtime image definition of bitmap files found at the given URL.
	 *
	 * @param name      the name of the image definition
	 * @param folderURL the client URL of the folder of the image files, ending with <code>/</code>
	 * @param title     the alternative text (title) of the image
	 * @return the builder
	 */
	public static Builder builder(String name, String folderURL, String title) {
		return new Builder(name, folderURL, title);
	}

	/**
	 * Builder of a {@link RuntimeImageDefinition}: a base image file, shown at its own or at a given size, then
	 * files of higher resolutions of the same image.
	 */
	public static final class Builder {

		private final String name;
		private final String folderURL;
		private final String title;
		private ClientImageData clientImageData;

		Builder(String name, String folderURL, String title) {
			if (name == null) {
				throw new NullPointerException("name is null");
			}
			this.name = name;
			this.folderURL = folderURL != null ? folderURL : "";
			this.title = title;
		}

		/**
		 * Sets the base image file, shown at its size.
		 *
		 * @param fileName the file name in the folder
		 * @param width    the width of the image file
		 * @param height   the height of the image file
		 */
		public Builder withBaseImage(String fileName, int width, int height) {
			clientImageData = new ClientImageData(folderURL + fileName, title, width, height);
			return this;
		}

		/**
		 * Sets the base image file, shown at the given size.
		 *
		 * @param fileName   the file name in the folder
		 * @param width      the width the image is shown with
		 * @param height     the height the image is shown with
		 * @param fileWidth  the width of the image file
		 * @param fileHeight the height of the image file
		 */
		public Builder withBaseImage(String fileName, int width, int height, int fileWidth, int fileHeight) {
			clientImageData = new ClientImageData(folderURL + fileName, title, width, height, fileWidth, fileHeight);
			return this;
		}

		/**
		 * Adds an image file of a higher resolution of the base image.
		 *
		 * @param fileName   the file name in the folder
		 * @param fileWidth  the width of the image file
		 * @param fileHeight the height of the image file
		 * @throws IllegalStateException if the base image is not set
		 */
		public Builder addImage(String fileName, int fileWidth, int fileHeight) {
			if (clientImageData == null) {
				throw new IllegalStateException("The base image is not set");
			}
			clientImageData.createSingleResolution(folderURL + fileName, fileWidth, fileHeight);
			return this;
		}

		/**
		 * @return the runtime image definition of the images
		 * @throws IllegalStateException if the base image is not set
		 */
		public RuntimeImageDefinition asRuntimeImageDefinition() {
			if (clientImageData == null) {
				throw new IllegalStateException("The base image is not set");
			}
			return new RuntimeImageDefinition(name, clientImageData);
		}
	}
}
