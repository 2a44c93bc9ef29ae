package com.galvedor.util;

import java.io.File;
import java.util.HashMap;

import javax.swing.filechooser.FileFilter;

/**
 * A convenience implementation of FileFilter that filters out all
 * files except for those type extensions that it knows about.
 * <p>
 * Extensions are of the type ".foo", which is typically found on
 * Windows and Unix boxes, but not on Macintosh. Case is ignored.
 * <p>
 * Example - create a new filter that filter out all files
 * but gif and jpg image files:
 * <pre>
 *     JFileChooser chooser = new JFileChooser();
 *     WinFileFilter filter = new WinFileFilter(
 *     new String[] {"gif", "jpg"}, "JPEG & GIF Images");
 *     chooser.setFileFilter(filter);
 *     int returnVal = chooser.showOpenDialog(myWindow);
 * </pre>
 *
 * @see FileFilter
 */
public class WinFileFilter extends FileFilter {

    /**
     * Used as a set of lower-cased extensions; the value only marks presence.
     */
    private HashMap<String, WinFileFilter> filters = null;
    private String description = null;
    private String fullDescription = null;
    private boolean useExtensionsInDescription = true;

    /**
     * Creates a file filter. If no extensions are added, then only
     * directories are accepted.
     *
     * @see #addExtension
     */
    public WinFileFilter() {
        // Starts with an empty map, so accept and getDescription work before any extension is
        // added.
        this.filters = new HashMap<>();
    }

    /**
     * Creates a file filter that accepts files with the given extension.
     * Example: new WinFileFilter("jpg");
     *
     * @see #addExtension
     */
    public WinFileFilter(String extension) {
        this(extension, null);
    }

    /**
     * Creates a file filter that accepts the given file type.
     * Example: new WinFileFilter("jpg", "JPEG Image Images");
     * <p>
     * The extension is given without the leading ".".
     *
     * @see #addExtension
     */
    public WinFileFilter(String extension, String description) {
        this();
        if (extension != null) {
            addExtension(extension);
        }
        if (description != null) {
            setDescription(description);
        }
    }

    /**
     * Creates a file filter from the given string array.
     * Example: new WinFileFilter(new String[] {"gif", "jpg"});
     * <p>
     * The extensions are given without the leading ".".
     *
     * @see #addExtension
     */
    public WinFileFilter(String[] filters) {
        this(filters, null);
    }

    /**
     * Creates a file filter from the given string array and description.
     * Example: new WinFileFilter(new String[] {"gif", "jpg"}, "Gif and JPG Images");
     * <p>
     * The extensions are given without the leading ".".
     *
     * @see #addExtension
     */
    public WinFileFilter(String[] filters, String description) {
        this();
        // A null array, or a null element reaching addExtension, throws NullPointerException.
        for (String filter : filters) {
            addExtension(filter);
        }
        if (description != null) {
            setDescription(description);
        }
    }

    /**
     * Return true if this file should be shown in the directory pane,
     * false if it shouldn't.
     * <p>
     * Files that begin with "." and have no other "." are not accepted.
     *
     * @see #getExtension
     * @see FileFilter#accept
     */
    @Override
    public boolean accept(File f) {
        if (f != null) {
            // Directories are always accepted so the user can still navigate.
            if (f.isDirectory()) {
                return true;
            }
            String extension = getExtension(f);
            // Both sides are lower-cased, so "PHOTO.JPG" matches an added "jpg".
            return extension != null && filters.get(getExtension(f)) != null;
        }
        return false;
    }

    /**
     * Return the extension portion of the file's name.
     *
     * @see #getExtension
     * @see FileFilter#accept
     */
    public String getExtension(File f) {
        if (f != null) {
            String filename = f.getName();
            int i = filename.lastIndexOf('.');
            // i > 0 rejects ".profile". The upper bound rejects a trailing dot, as in "a.".
            // "archive.tar.gz" yields "gz".
            if (i > 0 && i < filename.length() - 1) {
                return filename.substring(i + 1).toLowerCase();
            }
        }
        return null;
    }

    /**
     * Adds a filetype "dot" extension to filter against.
     * <p>
     * For example: the following code will create a filter that filters
     * out all files except those that end in ".jpg" and ".tif":
     * <p>
     * WinFileFilter filter = new WinFileFilter();
     * filter.addExtension("jpg");
     * filter.addExtension("tif");
     * <p>
     * The extension is given without the leading ".".
     */
    public void addExtension(String extension) {
        if (filters == null) {
            filters = new HashMap<>(5);
        }
        // Adding an extension twice keeps one entry.
        filters.put(extension.toLowerCase(), this);
        // Clears the cached description so the next call rebuilds it.
        fullDescription = null;
    }


    /**
     * Returns the human readable description of this filter. For
     * example: "JPEG and GIF Image Files (.jpg, .gif)"
     *
     * @see FileFilter#getDescription
     */
    @Override
    public String getDescription() {
        if (fullDescription == null) {
            // The extension list is also used when there is no description, as with no description
            // and "jpg" giving "(.jpg)".
            if (description == null || isExtensionListInDescription()) {
                fullDescription = "";
                // HashMap order is unspecified, so the listed order may differ from the order of
                // addition: "Images (.gif, .jpg)".
                for (String extension : filters.keySet()) {
                    if (!fullDescription.isEmpty()) {
                        fullDescription += ", ";
                    }
                    fullDescription += "." + extension;
                }
                if (description == null) {
                    fullDescription = "(" + fullDescription + ")";
                } else {
                    fullDescription = description + " (" + fullDescription + ")";
                }
            } else {
                fullDescription = description;
            }
        }
        return fullDescription;
    }

    /**
     * Sets the human readable description of this filter. For
     * example: filter.setDescription("Gif and JPG Images");
     *
     * @see #setDescription
     * @see #setExtensionListInDescription(boolean)
     * @see #isExtensionListInDescription()
     */
    public void setDescription(String description) {
        this.description = description;
        fullDescription = null;
    }

    /**
     * Determines whether the extension list (.jpg, .gif, etc) should
     * show up in the human readable description.
     * <p>
     * Only relevent if a description was provided in the constructor
     * or using setDescription();
     *
     * @see #getDescription()
     * @see #setDescription(String)
     * @see #isExtensionListInDescription()
     */
    public void setExtensionListInDescription(boolean b) {
        useExtensionsInDescription = b;
        fullDescription = null;
    }

    /**
     * Returns whether the extension list (.jpg, .gif, etc) should
     * show up in the human readable description.
     * <p>
     * Only relevent if a description was provided in the constructor
     * or using setDescription();
     *
     * @see #getDescription()
     * @see #setDescription(String)
     * @see #setExtensionListInDescription(boolean)
     */
    public boolean isExtensionListInDescription() {
        return useExtensionsInDescription;
    }
}
