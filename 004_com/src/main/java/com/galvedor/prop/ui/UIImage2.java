package com.galvedor.prop.ui;

import com.galvedor.GenericListener;
import com.galvedor.ILog;
import com.galvedor.RunMode;
import com.galvedor.Size;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropCnrEvent;
import com.galvedor.event.PropValueEvent;
import com.galvedor.event.RemoteEvent;
import com.galvedor.image.ImageType;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ByteArrayProp;
import com.galvedor.prop.GProp;
import com.galvedor.prop.GRect;
import com.galvedor.prop.GSize;
import com.galvedor.prop.ImageReference;
import com.galvedor.prop.Int4Prop;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.ReferenceString;
import com.galvedor.prop.SizeProp;
import com.galvedor.prop.StringProp;
import com.galvedor.prop.image.ClientImageData;
import com.galvedor.prop.image.IImageTarget;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * UIImage2 component lets the user select and crop an image given cropping,
 * orientation and zoom factor.
 *
 * Use the <code>setViewport</code> to set the desired viewport size. Use
 * <code>getViewport</code> to get the viewport size.
 */
public class UIImage2 extends UIComp implements IUIContextMenuOwner, IUIFocusComp {

    /**
     * When set, property changes seen by onEventSelf are written to standard error.
     */
    static boolean debugLogging = false;

	/**
     * Default viewport size.
	 */
    public static final GSize DEFAULT_VIEWPORT_SIZE = new GSize(100, 100);

    /**
     * Default supported image media types.
     */
    public static final String DEFAULT_SUPPORTED_IMAGE_TYPES = ".jpg,.jpeg,image/jpeg,.png,image/png";

    // ////////////////////////////////////////////////////////////////////////
    //
    // Members
    //
    // ////////////////////////////////////////////////////////////////////////

    private volatile GenericListener<IUIImage2Listener> imageListeners;
	
    // ////////////////////////////////////////////////////////////////////////
    //
    // Constructors
    //
    // ////////////////////////////////////////////////////////////////////////

    /**
	 * Default constructor.
	 */
	public UIImage2() {
        super();
	}
	
	/**
	 * Constructor.
	 */
	public UIImage2(Atom atom) {
		super(atom);
	}

	/**
	 * Constructor from an array of properties.
	 */
	public UIImage2(Atom atom, GProp<?>[] props) throws PropException {
		super(atom, props);
	}

    @Override
    public UIImage2 clone() {
        return (UIImage2)super.clone();
    }

    // ////////////////////////////////////////////////////////////////////////
    //
    // GProp
    //
    // ////////////////////////////////////////////////////////////////////////

    /**
     * Set of properties that are not serialized to XML.
     */
    private static final Set<String> serializeExcludedProps = Set.of(
            "type", // icon's file extension
            "name", // name of the uploaded file
            "$value", // byte array of the image uploaded
            "cx",   // original image width (before orientation)
            "cy",   // original image height (before orientation)
            "points", // crop rectangle
            "zoom", // zoom level
            "orient"); // image orientation

    /**
     * Returns true if the property should be serialized to XML.
     */
    @Override
    protected boolean shouldSerializeToXML(int index, final GProp<?> prop) {
        return !serializeExcludedProps.contains(prop.getPropName());
    }

    // ////////////////////////////////////////////////////////////////////////
    //
    // IComp
    //
    // ////////////////////////////////////////////////////////////////////////

    /**
     * Returns the IComp device type.
     */
    @Override
    public final int getDeviceType() {
        return 0;
    }

    // ////////////////////////////////////////////////////////////////////////
    //
    // UIComp
    //
    // ////////////////////////////////////////////////////////////////////////

    @Override
    public boolean isMobileContextMenuSupported() {
        return false;
    }

    // UIImage2 ////////////////////////////////////////////////////////////////

    private void fireImageSelection() {
        // Read the volatile field once so the null check and the loop below use the same listener
        // set.
        final GenericListener<IUIImage2Listener> listeners = this.imageListeners;
        final String name = this.getString("name");
        final String typeName = this.getString("type");
        final ByteArrayProp imageFileDataProp = this.getProp(Atom.VALUE, ByteArrayProp.class);
        final int originalWidth = this.getInt("cx"); // original size before orientation.
        final int originalHeight = this.getInt("cy"); // original size before orientation.
        final int orientation = this.getInt("orient", 1);
        final double zoom = this.getNumber("zoom", 1.0);
        final Int4Prop c = this.getProp("points", Int4Prop.class);
        // Absent orientation and zoom default to 1, but a stored zero or an absent name, type,
        // data or crop aborts the selection without notifying listeners.
        if (name == null || typeName == null || imageFileDataProp == null || originalWidth == 0 || originalHeight == 0 || orientation == 0 || zoom == 0 || c == null) {
            ILog.SEVERE(getClass(), "UImage2: missing property values for user selected image");
            return;
        }
        // Zero is rejected above, so this catches negative zoom values only.
        if (zoom <= 0) {
            ILog.SEVERE(getClass(), "UImage2: invalid zoom level = "+zoom);
            return;
        }
        final ImageType imageType;
        // These are the only two values setImage writes to "type"; anything else aborts without
        // notifying listeners.
        switch (typeName) {
        case "png": imageType = ImageType.PNG; break;
        case "jpeg": imageType = ImageType.JPEG; break;
        default:
            ILog.SEVERE(getClass(), "UImage2: unknown image type for user selected image: \""+typeName+"\"");
            return;
        }
        final byte[] imageFileData = imageFileDataProp.getByteArray();
        if (imageFileData == null) {
            ILog.SEVERE(getClass(), "UImage2: missing image data for user selected image, property value \"value\" as ByteArrayProp");
            return;
        }
        final ImageOrientation orient = ImageOrientation.from(orientation);
        if (orient == ImageOrientation.UNDEFINED) {
            ILog.SEVERE(getClass(), "UImage2: undefined image orientation for user selected image");
            return;
        }
        final int x1 = c.getPropValue(0).intValue();
        final int y1 = c.getPropValue(1).intValue();
        final int x2 = c.getPropValue(2).intValue();
        final int y2 = c.getPropValue(3).intValue();
        // The corners may come in any order; for example (50,60),(20,10) gives x=20, y=10, cx=30,
        // cy=50.
        final int x = Math.min(x1, x2);
        final int y = Math.min(y1, y2);
        final int cx = Math.max(x1, x2) - x;
        final int cy = Math.max(y1, y2) - y;
        final GRect rect = new GRect(x, y, cx, cy);

        if (rect.getCX() == 0 || rect.getCY() == 0) {
            ILog.SEVERE(getClass(), "UImage2: crop rectangle size is zero = "+rect);
            return;
        }

        final boolean circle = this.getBool("circle");

        String msg = "UIImage2: onImageSelection"+
            "(name="+name+
            ",type="+imageType+
            ",dataSize="+imageFileData.length+
            ",width="+originalWidth+
            ",height="+originalHeight+
            ",orient="+orient+
            ",zoom="+zoom+
            ",rect="+rect+
            ",circle="+circle;
        System.err.println(msg);

        if (listeners != null) {
            listeners.forEach(listener->listener.onImageSelection(this, name, imageType, imageFileData, originalWidth, originalHeight, orient, zoom, rect, circle));
        }
    }

    @Override
    public void onEventSelf(final GEvent e) {
        super.onEventSelf(e);
        if (isDisposed()) return;
        // In designer run mode, changes arriving while properties are being communicated are
        // ignored here.
        if (RunMode.isDesignerRunMode() && isPropCommunicating()) return;

        if (debugLogging) {
            System.err.println("UImage2: event["+e.getEventTarget().getPropName()+"] - "+e);
        }

        if (!e.isPropertyChangeIn(this)) return;

        final String propName = e.getEventTarget().getPropName();
        if (!eventPropNames.contains(propName)) return;

        Object newValue = null;
        // Other event IDs leave newValue null, which for "$icon" reports a null image to
        // listeners.
        switch (e.getEventID()) {
        case 1: // property value event
            newValue = ((PropValueEvent)e).getNewValue();
            break;
        case 2: // property create/remove event
            newValue = ((PropCnrEvent)e).getProperty().getPropValue();
            break;
        }

        final GenericListener<IUIImage2Listener> listeners = this.imageListeners;

        switch (propName) {
        case "$icon":
            // A removed icon reaches listeners as a null image.
            final IImageTarget image = (newValue != null) ? ((ImageReference)newValue).getTargetReference() : null;
            if (listeners != null) {
                listeners.forEach(listener->listener.onImageChanged(this, image));
            }
            break;
        case "$value":
            if (debugLogging) {
                if (newValue == null) {
                    System.err.println("UImage2: $value removed");
                } else {
                    final byte[] imageData = (byte[])newValue;
                    System.err.println("UImage2: $value added, image file size = "+imageData.length);
                }
            }
            break;
        case "points":
            if (newValue != null) {
                final Object[] rect = (Object[])newValue;
                // Element 0 supplies the value for any null coordinate among elements 1 to 4, and
                // it is 0 if itself null. The four coordinates are two corner points.
                final int c = (rect[0] != null) ? ((Integer)rect[0]).intValue() : 0;
                final int x1 = (rect[1] != null) ? ((Integer)rect[1]).intValue() : c;
                final int y1 = (rect[2] != null) ? ((Integer)rect[2]).intValue() : c;
                final int x2 = (rect[3] != null) ? ((Integer)rect[3]).intValue() : c;
                final int y2 = (rect[4] != null) ? ((Integer)rect[4]).intValue() : c;
                // The corners may arrive in any order, so take min and max to get a top-left
                // origin and a non-negative size. Corners (30,40) and (10,5) give x=10, y=5,
                // cx=20, cy=35.
                final int x = Math.min(x1, x2);
                final int y = Math.min(y1, y2);
                final int cx = Math.max(x1, x2) - x;
                final int cy = Math.max(y1, y2) - y;
                final GRect crop = new GRect(x, y, cx, cy);
                if (crop.getCX() == 0 || crop.getCY() == 0) {
                    ILog.SEVERE(getClass(), "UImage2: crop rectangle size is zero = "+crop);
                    // This return only skips the debug log below, because the superclass has
                    // already seen the event.
                    return;
                }
                if (debugLogging) {
                    System.err.println("UImage2: crop = "+crop);
                }
            }
            break;
        case "zoom":
            if (debugLogging && newValue != null) {
                final double zoom = ((Double)newValue).doubleValue();
                System.err.println("UImage2: zoom = "+zoom);
            }
            break;
        case "orient":
            if (debugLogging && newValue != null) {
                final ImageOrientation orientation = ImageOrientation.from((Integer)newValue);
                System.err.println("UImage2: orientation = "+newValue+" -> "+orientation);
            }
            break;
        }
    }

    /**
     * List of properties that will trigger an event that is of interest so we
     * can fire it off to the image listeners.
     */
    private static final Set<String> eventPropNames = Set.of(
            "$icon",
            "$value",
            "type",
            "points",
            "zoom",
            "orient");

    @Override
    public void onRemoteEvent(final RemoteEvent remoteEvent) {
        switch (remoteEvent.getLocalID()) {
        case 1: // image selected by the user
            fireImageSelection();
            // Only the selection event is passed on to the superclass, after listeners have been
            // notified. The modification event is handled here alone.
            super.onRemoteEvent(remoteEvent);
            break;
        case 2: // image crop, orientation or zoom modified
            // Listeners are only told about the change if the crop is non-empty, the orientation
            // is defined and the zoom is non-zero.
            final GenericListener<IUIImage2Listener> listeners = this.imageListeners;
            if (listeners != null) {
                final Int4Prop c = this.getProp("points", Int4Prop.class);
                if (c == null) {
                    ILog.SEVERE(getClass(), "UImage2: changed - crop rectangle missing");
                    return;
                }
                final int x1 = c.getPropValue(0).intValue();
                final int y1 = c.getPropValue(1).intValue();
                final int x2 = c.getPropValue(2).intValue();
                final int y2 = c.getPropValue(3).intValue();
                final int x = Math.min(x1, x2);
                final int y = Math.min(y1, y2);
                final int cx = Math.max(x1, x2) - x;
                final int cy = Math.max(y1, y2) - y;
                final GRect rect = new GRect(x, y, cx, cy);

                if (rect.getCX() == 0 || rect.getCY() == 0) {
                    ILog.SEVERE(getClass(), "UImage2: changed - crop rectangle size is zero = "+rect);
                    return;
                }

                final ImageOrientation imageOrientation = this.getImageOrientation();
                if (imageOrientation == ImageOrientation.UNDEFINED) {
                    ILog.SEVERE(getClass(), "UImage2: changed - undefined image orientation");
                    return;
                }
                final double zoom = this.getNumber("zoom", 1.0);
                if (zoom == 0) {
                    ILog.SEVERE(getClass(), "UImage2: changed - zoom is zero");
                    return;
                }
                listeners.forEach(listener->listener.onImageModified(this, imageOrientation, zoom, rect));
            }
            break;
        default:
            super.onRemoteEvent(remoteEvent);
            break;
        }
    }

    @Override public boolean mustHaveWidth() { return true; }
    @Override public boolean mustHaveHeight() { return true; }
    @Override public boolean mustHaveExplicitWidth() { return true; }
    @Override public boolean mustHaveExplicitHeight() { return true; }

    @Override public boolean hasImplicitAlignFillX() { return true; }
    @Override public boolean hasImplicitAlignFillY() { return true; }
    @Override public boolean canAlignX() { return false; }
    @Override public boolean canAlignY() { return false; }

    @Override
    public Size getApproximateSize() {
        final IImageTarget image = this.getImage();
        if (image != null) {
            final ClientImageData imageData = image.getClientImageData();
            // The size of the current image is used when one is set; otherwise a fixed 200x200
            // estimate is returned.
            return new Size(imageData.width, imageData.height);
        }
        return new Size(200, 200);
    }

    // Listeners ///////////////////////////////////////////////////////////////

	/**
     * Adds the specified listener for image events.
     */
	public boolean addListener(IUIImage2Listener listener) {
        // Double-checked creation on the volatile field: the listener set is created once, even
        // when several threads add listeners at the same time.
        GenericListener<IUIImage2Listener> listeners = this.imageListeners;
        if (listeners == null) {
            synchronized(this) {
                listeners = this.imageListeners;
                if (listeners == null) {
                    this.imageListeners = listeners = new GenericListener<>(IUIImage2Listener.class);
                }
            }
        }
        return listeners.addListener(listener);
    }

	/**
     * Removes the specified listener for image events.
     */
	public boolean removeListener(final IUIImage2Listener listener) {
        final GenericListener<IUIImage2Listener> listeners = this.imageListeners;
        return (listeners != null) ? listeners.removeListener(listener) : false;
	}

	/**
     * Returns the image. This may return null if the image has not been set.
	 */
	public IImageTarget getImage() {
		final ImageReference value = this.getProp(Atom.ICON, ImageReference.class);
        return (value != null) ? value.getTargetReference() : null;
	}

	/**
     * Sets the image. If the image is null, the icon and image file data will
     * be removed from the UIImage2 component properties.
	 * <p>
     * The image must be of bitmap type.
	 */
	public boolean setImage(IImageTarget image) {
        boolean modified = false;
        if (image == null) {
            // Only the icon, file data and name are removed here; type, orientation and crop
            // properties are left as they are.
            modified |= this.removeProp2(Atom.ICON);
            modified |= this.removeProp2(Atom.VALUE);
            modified |= this.removeProp2("name");
        } else {
            if (!image.getClientImageData().isBitmap()) {
                throw new IllegalArgumentException("Image must be of bitmap type");
            }

            // The icon property holds a reference by name, and the target image is then attached
            // to that property.
            modified |= this.setPropValue(Atom.ICON, new ReferenceString(image.getReferencePropName()), ImageReference.class);
            final ImageReference imageProp = this.getProp(Atom.ICON, ImageReference.class);
            if (imageProp != null) {
                imageProp.setImage(image);
            }

            // Get the originating file extension.
            String mediaSubType = null;
            final String defaultResource = image.getClientImageData().getDefaultResource();
            int nExtPos = defaultResource.lastIndexOf('.');
            // The post-increment tests the dot position first and then steps past the dot, so the
            // substring holds only the extension. The slash test rejects a dot that belongs to a
            // directory name. For "photos/cat.JPG" the dot is at 10, the extension is "JPG", which
            // becomes "jpeg"; "dir.v2/cat" has a slash after the dot and yields no type.
            if (nExtPos++ >= 0 && defaultResource.indexOf('/', nExtPos) < 0) {
                final String ext = defaultResource.substring(nExtPos).toLowerCase(Locale.ENGLISH);
                if (ext.equals("png")) {
                    mediaSubType = ext;
                } else if (ext.equals("jpg") || ext.equals("jpeg")) {
                    mediaSubType = "jpeg";
                }
            }
            if (mediaSubType != null) {
                this.setString("type", mediaSubType);
            } else {
                this.removeProp2("type");
            }

            // Clear out the previous image data, dimensions, orientation and crop rectangle.
            this.removeProp2(Atom.VALUE);
            this.removeProp2("name");
            this.removeProp2("width");
            this.removeProp2("height");
            this.removeProp2("orient");
            this.removeProp2("points");
        }
		return modified;
	}

	/**
     * Sets the viewport to the width and height of the supplied
     * <code>GSize</code> object. The valid range for the width and height is 10
     * to 99999.
     * <p>
     * Setting the supplied <code>GSize</code> object to null will remove the
     * viewport property.
	 */
	public boolean setViewport(GSize viewport) {
        // A null viewport removes the property, so getViewport returns the 100x100 default.
        if (viewport == null) {
            return this.removeProp2("view");
        }
        final int cx = viewport.getCX();
        // Both dimensions must lie in 10..99999; width is checked before height.
        if (cx < 10 || cx > 99999) {
            throw new IllegalArgumentException("Width range is invalid (10 to 99999): "+cx);
        }
        final int cy = viewport.getCY();
        if (cy < 10 || cy > 99999) {
            throw new IllegalArgumentException("Height range is invalid (10 to 99999): "+cy);
        }
        return this.setProp2(new SizeProp(Atom.get("view"), viewport));
    }

    /**
     * Returns the viewport size. The default is 100x100 if this value has not
     * been set.
     */
    public GSize getViewport() {
        final GSize viewport = this.getPropValue("view", GSize.class);
        return (viewport != null) ? viewport : DEFAULT_VIEWPORT_SIZE;
    }

    /**
     * Returns the zoom factor.
     */
    public double getZoomFactor() {
        return this.getNumber("zoom", 1.0);
    }

    /**
     * Sets the zoom factor. The default is 1.
     */
    public boolean setZoomFactor(double zoom) {
        // Zero and negative values are rejected; any positive value is stored, including the
        // default 1.
        if (zoom <= 0) {
            throw new IllegalArgumentException("Invalid zoom factor: "+zoom);
        }
        return this.setNumber("zoom", zoom);
    }

    /**
     * Returns true if the circle flag is set.
     */
    public boolean isCircle() {
        return this.getBool("circle");
    }

    /**
     * Sets the circle flag.
     */
    public boolean setCircle(final boolean circle) {
        // False is stored as absence, so isCircle reads false from a missing property.
        return circle ? this.setBool("circle", true) : this.removeProp2("circle");
    }

    /**
     * Returns the minimum width &amp; height (square). If not specified, the
     * minimum width &amp; height is 50.
     */
    public int getMinimumWidthOrHeight() {
        return this.getInt("min", 50);
    }

    /**
     * Returns the maximum width &amp; height (square). If not specified, the
     * maximum width &amp; height is 4096.
     */
    public int getMaximumWidthOrHeight() {
        return this.getInt("max", 4096);
    }

    /**
     * Sets the minimum &amp; maximum width &amp; height. The default is 50 and 4096.
     */
    public boolean setMinMaxWidthOrHeight(int minimum, int maximum) {
        // Zero means "use the default" for either bound. A bound equal to its default is removed
        // rather than stored, so the getters fall back to 50 or 4096.
        if (minimum == 0) {
            minimum = 50;
        } else if (minimum < 0) {
            throw new IllegalArgumentException("minimum < 0: "+minimum);
        }
        if (maximum == 0) {
            maximum = 4096;
        } else if (maximum < 0) {
            throw new IllegalArgumentException("maximum < 0: "+maximum);
        }
        if (minimum > maximum) {
            throw new IllegalArgumentException("minimum("+minimum+") > maximum("+maximum+")");
        }
        boolean modified = false;
        // Both properties are always touched, so passing (0, 0) clears any stored bounds.
        modified |= (minimum != 50) ? this.setInt("min", minimum) : this.removeProp2("min");
        modified |= (maximum != 4096) ? this.setInt("max", maximum) : this.removeProp2("max");
        return modified;
    }

    /**
     * Returns the maximum file size in bytes. The default is 5 Mb.
     */
    public int getMaximumFileSize() {
        return this.getInt("size", 5*1024*1024);
    }

    /**
     * Sets the maximum file size in bytes. The default is 5 Mb.
     */
    public boolean setMaximumFileSize(final int n) {
        // The upper limit is 8*1024*1024 = 8_388_608 bytes. The default of 5_242_880 is stored as
        // an absent property.
        if (n <= 0 || n > 8*1024*1024) {
            throw new IllegalArgumentException("Size range 1 to 8_388_608: "+n);
        }
        return (n != 5*1024*1024) ? this.setInt("size", n) : this.removeProp2("size");
    }

    /**
     * Returns the image file byte array. This may return null if the image file
     * data has not been set.
     */
    public byte[] getImageFileData() {
        return this.getPropValue(Atom.VALUE, byte[].class);
    }

    /**
     * Sets the image file byte array.
     * <p>
     * The image file name is required but may be set to null if and only if the
     * image file data is null.
     * <p>
     * If the image file data is null, the image together with the properties
     * related to the zoom factor, crop rectangle, orientation and image
     * dimensions are removed.
     */
    public boolean setImageFileData(final String fileName, final byte[] imageFileData) {
        boolean modified = false;
        // Type, circle, viewport and the limit properties are not touched when clearing.
        if (imageFileData == null) {
            // Clear out everything including the icon.
            modified |= this.removeProp2(Atom.VALUE);
            modified |= this.removeProp2(Atom.ICON);
            modified |= this.removeProp2("name");
            modified |= this.removeProp2("width");
            modified |= this.removeProp2("height");
            modified |= this.removeProp2("orient");
            modified |= this.removeProp2("points");
            modified |= this.removeProp2("zoom");
        } else {
            // A file name is required whenever data is given.
            if (fileName == null) throw new NullPointerException("fileName is null");
            modified |= this.setString("name", fileName);

            // Save the image file byte array.
            modified |= this.setProp2(new ByteArrayProp(Atom.VALUE, imageFileData));
        }
        return modified;
    }

    /**
     * Returns the image width.
     */
    public int getImageWidth() {
        return this.getInt("width");
    }

    /**
     * Returns the image height.
     */
    public int getImageHeight() {
        return this.getInt("height");
    }

    /**
     * Returns the image type.
     */
    public ImageType getImageType() {
        final String type = this.getString("type");
        if (type != null) {
            switch (type) {
            case "png": return ImageType.PNG;
            case "jpeg": return ImageType.JPEG;
            }
        }
        return ImageType.UNKNOWN;
    }

    /**
     * Returns comma separated string containing a list of media types and file
     * extensions supported by this widget. Example:<blockquote>
     *
     * <pre>
     * .jpg,.jpeg,image/jpeg,.png,image/png
     * </pre>
     *
     * </blockquote> The string is lower case.
     */
    public String getSupportedImageTypes() {
        String types = this.getString("types");
        // An empty stored string also falls back to the default list.
        if (types == null || types.isEmpty()) {
            types = DEFAULT_SUPPORTED_IMAGE_TYPES;
        }
        return types;
    }

    /**
     * Sets a comma separated string containing a list of media types and file
     * extensions supported by this widget. The string must be in lower case.
     */
    public boolean setSupportedImageTypes(final String types) {
        if (types == null || types.isEmpty()) {
            return this.removeProp2("types");
        }
        // Case is checked on the whole string before splitting, so the switch below only needs
        // lower-case entries.
        if (!types.toLowerCase(Locale.ENGLISH).equals(types)) {
            throw new IllegalArgumentException("Image type string not in lower case: "+types);
        }

        // Keeps the given order.
        final Set<String> supportedTypes = new LinkedHashSet<>();
        // Each entry must be one of the five known forms, and a repeat is rejected. An empty
        // entry, as in ".png,,.jpg", fails as an unsupported media type because it has no leading
        // dot.
        for (final String type : types.split(",")) {
            switch (type) {
            case ".jpg":
            case ".jpeg":
            case ".png":
            case "image/jpeg":
            case "image/png":
                break;
            default:
                if (type.startsWith(".")) throw new IllegalArgumentException("Unsupported image file extension: "+type);
                throw new IllegalArgumentException("Unsupported image media type: "+type);
            }
            if (!supportedTypes.add(type)) {
                throw new IllegalArgumentException("Image type '"+type+"' is already specified in '"+types+"'");
            }
        }

        // Join them back.
        final String s = String.join(",", supportedTypes);

        // If the supported image types is the same as the default, remove the
        // property rather than setting the types property.
        return (s.equals(DEFAULT_SUPPORTED_IMAGE_TYPES)) ? this.removeProp2("types") : this.setString("types", s);
    }

    /**
     * Returns the image orientation that will be applied when the image is
     * cropped and has a zoom factor applied.
     */
    public ImageOrientation getImageOrientation() {
        // An absent orientation is read as 1 before mapping.
        return ImageOrientation.from(this.getInt("orient", 1));
    }

    /**
     * Returns the original image file name.
     */
    public String getOriginalImageFileName() {
        return this.getString("name");
    }

    @Override
    public boolean verify(final PropVerification verification) {
        if (!super.verify(verification)) return false;

        final StringProp typesProp = this.getProp("types", StringProp.class);
        if (typesProp != null) {
            // Problems are warnings unless an entry is empty. Only the first problem found is
            // reported, because each check breaks out of the loop.
            PropVerificationError.Severity severity = PropVerificationError.Severity.WARNING;
            String msg = null;
            final Set<String> supportedTypes = new HashSet<>();
            for (final String type : typesProp.getString("").split(",")) {
                if (type.isEmpty()) {
                    msg = "Image type is empty";
                    severity = PropVerificationError.Severity.ERROR;
                    break;
                }
                if (!type.equals(type.toLowerCase(Locale.ENGLISH))) {
                    msg = "Image type '"+type+"' should be specified in lower case";
                    break;
                }
                if (type.charAt(0) == '.') {
                    if (ImageType.fromExtension(type) == null) {
                        msg = "Image file extension '"+type+"' is unknown";
                        break;
                    }
                    if (!supportedTypes.add(type)) {
                        msg = "Image file extension '"+type+"' is already specified";
                        break;
                    }
                } else {
                    if (!type.equals("image/jpeg") && !type.equals("image/png")) {
                        msg = "Unknown image media type '"+type+"'";
                        break;
                    }
                    if (!supportedTypes.add(type)) {
                        msg = "Media type '"+type+"' is already specified";
                        break;
                    }
                }
            }
            // If the first entry already fails, nothing was accepted, and the report becomes an
            // error that at least one type is required.
            if (msg != null && supportedTypes.isEmpty()) {
                msg = "At least one of the image type or file extension must be specified";
                severity = PropVerificationError.Severity.ERROR;
            }
            if (msg != null) {
                verification.add(new PropVerificationError("types", severity, "Supported image types", typesProp, msg, "DeleteProperty"));
            }
        }

        final IntProp minProp = this.getProp("min", IntProp.class);
        final IntProp maxProp = this.getProp("max", IntProp.class);
        // An absent min or max takes the same defaults as the getters, 50 and 4096.
        final double min = (minProp != null) ? minProp.getInt(50) : 50;
        final double max = (maxProp != null) ? maxProp.getInt(4096) : 4096;
        // Equal values count as an error here. The error is attached to the max property if
        // present, otherwise to min.
        if (min >= max) {
            if (maxProp != null) {
                verification.add(new PropVerificationError("range", PropVerificationError.Severity.ERROR, "Maximum width/height", maxProp, "Maximum value ("+max+") must be larger than minimum value ("+min+")", "DeleteProperty"));
            } else if (minProp != null) {
                verification.add(new PropVerificationError("range", PropVerificationError.Severity.ERROR, "Minimum width/height", minProp, "Minimum value ("+min+") must be smaller than maximum value ("+max+")", "DeleteProperty"));
            }
        }
        if (minProp != null && min < 0) {
            verification.add(new PropVerificationError("min", PropVerificationError.Severity.ERROR, "Minimum width/height", minProp, "Minimum value ("+min+") cannot be negative", "DeleteProperty"));
        }
        if (maxProp != null && (max < 0 || max > 50000)) {
            verification.add(new PropVerificationError("max", PropVerificationError.Severity.ERROR, "Maximum width/height", maxProp, "Maximum value ("+max+") range is 100 to 50000", "DeleteProperty"));
        }

        final IntProp sizePropMax = this.getProp("size", IntProp.class);
        if (sizePropMax != null) {
            final int sizeMax = sizePropMax.getInt(5*1024*1024);
            if (sizeMax < 0 || sizeMax > 8*1024*1024) {
                verification.add(new PropVerificationError("size", PropVerificationError.Severity.ERROR, "Maximum file size", sizePropMax, "Maximum file size ("+sizeMax+") value range is 0 to 8 MB (8_388_608 bytes)", "DeleteProperty"));
            }
        }

        // Errors found after the superclass check go into the verification list; the method still
        // returns true.
        return true;
    }
}
