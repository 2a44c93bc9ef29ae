package com.galvedor.util;

import com.galvedor.Utilities;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
* Implements reading and writing of INI files. Sections and their items are
* held in nested Hashtables, while the lines of the file are kept in a Vector
* so that the file can be written back with its comments and layout.
*
* INI file data items can be string, boolean or integer. Boolean
* values are stored as 0 (for false) and 1 (for true).
*/

public class IniFile
{
    /**
    * Name of the INI file.
    */
    private String fileName;

    /**
    * The lines of the INI file, in the order in which they are written when
    * the file is saved.
    */
    private Vector<String> lines;

    /**
    * Flag indicating if this INI file was changed. Returned from the hasChanged()
    * method.
    */
    private boolean changed;

    /**
    * Object that checks if the INI file was changed since it was read.
    */
    private FileChangedChecker changeChecker;

    /**
    * Value indicating case sensitiveness of section names in this INI file.
    * If true, section names are case sensitive allowing seperate sections
    * with names such as Map, map, and mAP. If false, section names are
    * converted to uppercase characters for internal storage.
    * Item names are converted to uppercase characters for internal storage;
    * item values are stored as they are.
    */
    private boolean caseSensitive;

    /**
    * If this has value true, setItem() will automatically
    * create untitled section headings above the section heading being
    * created. The default value of this member is false, whereas the
    * untitled section heading will not be created.
    * A section heading will be always created if the heading parameter
    * is not null regardless of the value of this member.
    */
    private boolean createUntitledSectionHeadings;

    /**
    * Maps each section name to a Hashtable that contains the item names
    * (keys) and item values (values) of that section.
    */
    private final Hashtable<String,Hashtable<String,String>> sections = new Hashtable<String,Hashtable<String,String>>();

    /**
    * Creates a new, empty RAM-based IniFile object which is ready for being used
    * by save2 or save, which write to a given file or stream instead of the
    * file named by the fileName member of the IniFile class.
    *
    * Section names are not case sensitive.
    *
    * @param fileName         the name of the RAM-base ini file for informational purposes
    */
    public static IniFile createNewIniFile(final String fileName)
    {
        final IniFile iniFile = new IniFile(false);

		iniFile.fileName = fileName;

        return iniFile;
    } //createNewIniFile()

    /**
    * Creates a new, empty RAM-based IniFile object which is ready for being used
    * by save2 or save, which write to a given file or stream instead of the
    * file named by the fileName member of the IniFile class.
    *
    * @param caseSensitive    the caseSensitive member variable is set to this value
    * @param fileName         the name of the RAM-base ini file for informational purposes
    */
    public static IniFile createNewIniFile(final boolean caseSensitive, final String fileName)
    {
        final IniFile iniFile = new IniFile(caseSensitive);

        iniFile.fileName = fileName;

        return iniFile;
    } //createNewIniFile()

    /**
    * Creates a new, empty IniFile object that keeps its lines for saving.
    *
    * @param caseSensitive   value assigned to the caseSensitive member
    */
    private IniFile(final boolean caseSensitive)
    {
        this.caseSensitive = caseSensitive;
        // lines is created so the writing methods work; nothing is parsed, so there is no change
        // checker and needsReload returns false.
        lines = new Vector<String>();

    } //IniFile() constructor - create new, empty ini file

    /**
    * Creates an IniFile object and reads the contents of the named INI file
    * into memory using ISO encoding.
    *
    * Section names are not case sensitive.
    *
    * @param fileName the name of the ini file to read
    * @exception FileNotFoundException if no such file exists
    */
    public IniFile(final String fileName) throws IOException, FileNotFoundException {
        this(false, fileName, false);
    } //IniFile() constructor -- keepLines is false

    /**
    * Creates an IniFile object and reads the contents of the named INI file
    * into memory using ISO encoding.
    *
    * @param caseSensitive   value assigned to the caseSensitive member
    * @param fileName the name of the ini file to read
    * @exception FileNotFoundException if no such file exists
    */
    public IniFile(final boolean caseSensitive, final String fileName) throws IOException, FileNotFoundException
    {
        this(caseSensitive, fileName, false);
    } // IniFile() constructor

 /**
    * Creates an IniFile object and reads the contents of the named INI file
    * into memory using ISO encoding. The keepLines parameter tells the
    * constructor if the contents of the INI file are needed for later saving.
    * Use false if the file will not be saved.
    *
    * Section names are not case sensitive.
    *
    * @param fileName         the name of the ini file to read
    * @param keepLines        if true, the lines of the file are kept for saving
    */
    public IniFile(final String fileName, final boolean keepLines) throws IOException, FileNotFoundException {
		this(false, fileName, keepLines);
    }

	/**
    * Creates an IniFile object and reads the contents of the named INI file
    * into memory using ISO encoding. The keepLines parameter tells the
    * constructor if the contents of the INI file are needed for later saving.
    * Use false if the file will not be saved.
    *
    * @param caseSensitive   value assigned to the caseSensitive member
    * @param fileName         the name of the ini file to read
    * @param keepLines        if true, the lines of the file are kept for saving
    */
    public IniFile(final boolean caseSensitive, final String fileName, final boolean keepLines) throws IOException, FileNotFoundException
    {
        this.caseSensitive = caseSensitive;
        this.fileName = fileName;

        // Without keepLines, lines stays null and the object can be read but not changed or saved.
        if (keepLines) {
            lines = new Vector<String>();
        }

		// The file opened here is also closed here; the constructors taking an XFile leave closing
		// to the caller.
		XFile iniFile = null;

		try {
			iniFile = new XFile(fileName);

			parse(iniFile);

		} finally {

			if (iniFile != null) {
				iniFile.close();
			}
		}

	} //IniFile() constructor

    public IniFile(final XFile iniFile) throws IOException
    {
        this(false, iniFile, false);
    } //IniFile() constructor -- keepLines is false

    public IniFile(final boolean caseSensitive, final XFile iniFile) throws IOException
    {
        this(caseSensitive, iniFile, false);
    } //IniFile() constructor -- keepLines is false

	public IniFile(final XFile iniFile, final boolean keepLines) throws IOException
    {
        this(false, iniFile, keepLines);
    } //IniFile() constructor

    /**
    * Creates an IniFile object and reads the contents of the given INI file
    * into memory using ISO encoding. The keepLines parameter tells the
    * constructor if the contents of the INI file are needed for later saving.
    * Use false if the file will not be saved.
    *
    * @param caseSensitive   value assigned to the caseSensitive member
    * @param iniFile          the ini file to read
    * @param keepLines        if true, the lines of the file are kept for saving
    */
    public IniFile(final boolean caseSensitive, final XFile iniFile, final boolean keepLines) throws IOException
    {
        this.caseSensitive = caseSensitive;
        this.fileName = iniFile.getFileName();

		// parse builds the change checker from fileName and reload reopens the file by name, so a
		// name is set even when the XFile has none.
		if (this.fileName == null) {
			this.fileName = "PhantomFile";
		}

        if (keepLines) {
            lines = new Vector<String>();
        }

		parse(iniFile);

    } //IniFile() constructor

    /**
     * If this has value true, setItem() will automatically
     * create untitled section headings above the section heading being
     * created. The default value of this member is false, whereas the
     * untitled section heading will not be created.
     * A section heading will be always created if the heading parameter
     * is not null regardless of the value of this member.
     *
     * @param createHeadings	value to which the createUntitledSectionHeadings member is set
     */
    public void setCreateUntitledSectionHeadings(final boolean createHeadings) {

		createUntitledSectionHeadings = createHeadings;
	}

    public boolean doCreateUntitledSectionHeadings() {

		return createUntitledSectionHeadings;
	}

    public synchronized boolean needsReload() {

		if (changeChecker == null) {

			return false;
		}

		return changeChecker.hasChanged();
	}

    public synchronized boolean reload(final boolean force) throws IOException {

		XFile iniFile = null;

		try {

			// With force false this needs a change checker, which only parse creates.
			if (force || changeChecker.hasChanged()) {

				iniFile = new XFile(fileName);

				// Both tables are emptied first because parse keeps only the first entry of each
				// name, so old entries would otherwise win over the reread ones.
				if (lines != null) {
					lines.clear();
				}

				sections.clear();

				parse(iniFile);
			} else {
				return false;
			}

		} finally {

			if (iniFile != null) {
				iniFile.close();
			}
		}

		return true;
	}

	/**
	* Reads the lines of the INI file and fills the sections table, and the
	* lines Vector if it exists. Afterwards a new change checker is created
	* for the file.
	*/
	private void parse(final XFile iniFile) throws IOException {
		Hashtable<String,String> sectionItems = null;

		while (true) {
			String line = readLogicalLine(iniFile);

			if (line == null)
				break;

			// Lines are kept trimmed, so a saved file loses indentation and the scans elsewhere
			// can test the first character directly.
			line = line.trim();

			// Every logical line, comments and blanks included, is kept so that saving reproduces
			// the layout; lines joined by a trailing backslash are saved as one line.
			if (lines != null)
				lines.addElement(line);

			int len = line.length();

			// skip empty lines and comment lines:

			if (len == 0 || line.charAt(0) == ';')
				continue;

			if (line.charAt(0) == '['  &&  line.charAt(len-1) == ']') {
				// A fresh table is made for every heading but stored only if the name is new, so
				// items under a repeated section heading are parsed into a table nothing keeps;
				// only the first section of a name is visible.
				sectionItems = new Hashtable<String,String>();

				String sectionName = line.substring(1, len-1);

				// Unless caseSensitive, keep names of sections uppercase:

				if (! caseSensitive) {
					sectionName = sectionName.toUpperCase();
				}

				// Only the first section of a given name is stored:

				if (sections.get(sectionName) == null){
					sections.put(sectionName, sectionItems);
				}

			} else {  // add lines between sections to the table:

				// Lines before the first heading are kept in lines but belong to no section.
				if (sectionItems == null) {  // no section defined yet
					// do nothing
				} else {
					String itemName, itemValue;

					// check if line contains '=' sign:

					final int equalPos = line.indexOf('=');

					// A line without '=' is an item with an empty value whose whole text is the
					// name. Example: "Verbose" gives item VERBOSE with value "".
					if (equalPos == -1) {
						itemName = line.toUpperCase();
						itemValue = "";
					} else {
						itemName = line.substring(0, equalPos).trim().toUpperCase();
						// Tabs in the value become spaces before trimming. Example: "Key =\ta\tb"
						// gives item KEY with value "a b".
						itemValue = line.substring(equalPos+1).replace('\t',' ').trim();
					}

					// Only the first item of a given name in a section is stored:

					if (sectionItems.get(itemName) == null) {
						sectionItems.put(itemName, itemValue);
					}
				}
			}
		}

		// The change checker is created only here, after a complete parse.
		changeChecker = new FileChangedChecker(fileName);
	} //parse()

    /**
    * Returns the file name of this INI file.
    */
    public synchronized String getFileName()
    {
        return fileName;

    } //getFileName()

    /**
    * This method returns the section names in the INI file.
    *
    * @return    the enumerated section names
    */
    public synchronized Enumeration<String> getSections()
    {
        // Names come back as stored, upper-cased unless caseSensitive, in no fixed order.
        return sections.keys();

    } //getSections()

    /**
    * Returns the names of the items in a certain section.
    *
    * @param sectionName   the name of the section
    * @return the enumerated names of the items in the given section, null if none
    */
    public synchronized Enumeration<String> getItems(final String sectionName)
    {
        final Hashtable<String,String> sectionItems = sections.get(caseSensitive ? sectionName : sectionName.toUpperCase());

        return (sectionItems == null ? null : sectionItems.keys());

    } //getItems()

    /**
    * Returns all items of a section in a HashMap. No value is null, but it
    * can be an empty string. The HashMap is a copy, so changing it does not
    * change the INI file; use setItem() for that.
    *
    * @param sectionName    the name of the section
    * @return the items indexed by their names, or null if no such section
    */
    public synchronized HashMap<String,String> getSectionItems(final String sectionName)
    {
        final Hashtable<String,String> sectionItems = sections.get(caseSensitive ? sectionName : sectionName.toUpperCase());
        return (sectionItems == null) ? null : new HashMap<String,String>(sectionItems);
    }

    /**
    * Returns the number of items in the named section. If no such section, or if
    * the section contains no items, returns 0.
    */
    public synchronized int getSize(final String sectionName)
    {
        final Hashtable<String,String> sectionItems = sections.get(caseSensitive ? sectionName : sectionName.toUpperCase());
        return (sectionItems == null) ? 0 : sectionItems.size();
    } //getSize()

    /**
    * Retrieves an item from a section. Returns the value assigned to the
    * named item in the named section, or null if the section was not found,
    * or if the item was not found.
    */
    public synchronized String getData(final String sectionName, final String itemName)
    {
        final Hashtable<String,String> section = sections.get(caseSensitive ? sectionName : sectionName.toUpperCase());
        // Item names are upper-cased even when caseSensitive is true; only section names can be
        // case sensitive.
        return (section == null) ? null : section.get(itemName.toUpperCase());
    } //getData()

    /**
    * Retrieves an item from a section. Returns the value assigned to the named
    * item in the named section. If the value is not found, or if there is no
    * such section, returns the default value.
    */
    public String getData(final String sectionName, final String itemName, final String defaultValue) {

		final String itemValue = getData(sectionName, itemName);

		return (itemValue == null ? defaultValue : itemValue);
	} //getData()

    /**
    * Retrieves an item from a section. Returns the value assigned to the named
    * item in the named section. If the value is not found, if there is no
    * such section, or if the value cannot be parsed as an integer, returns
    * the default value.
    */
    public int getData(final String sectionName, final String itemName, final int defaultValue) {

		final String itemValue = getData(sectionName, itemName);

		if (itemValue == null) {
			return defaultValue;
		} else {
			try {
				// Values read from the file were trimmed, so surrounding spaces from the file
				// don't stop parsing; text such as "1.5" or a number outside the int range gives
				// the default.
				return Integer.parseInt(itemValue);
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
	} //getData()

    /**
    * Retrieves an item from a section. Returns true for the value '1' and
    * false for the value '0'. If the value is not found, if there is no
    * such section, or if the value is something else, returns the default
    * value.
    */
    public boolean getData(final String sectionName, final String itemName, final boolean defaultValue) {

		// The empty default sends a missing item to the defaultValue branch. Only exactly "1" and
		// "0" are recognised, the values setItem(boolean) writes.
		final String itemValue = getData(sectionName, itemName, "");

		if (itemValue.equals("1")) {
			return true;
		} else if (itemValue.equals("0")) {
			return false;
		} else {
			return defaultValue;
		}
	} //getData()

    /**
    * Record an item under a section. Warning! For performance reasons, the
    * section or item name are not checked for illegal characters, so make sure
    * that they don't contain illegal characters when calling this method. See
    * setItem() for descriptions of parameters, except that no heading parameter
    * is supported.
    */
    public void setItem(final String section, final String item, final int value)
    {
        setItem(section, item, Integer.toString(value), null);
    } //setItem()

    /**
    * Record an item under a section. Warning! For performance reasons, the
    * section or item name are not checked for illegal characters, so make sure
    * that they don't contain illegal characters when calling this method. See
    * setItem() for descriptions of parameters, except that no heading parameter
    * is supported.
    */
    public void setItem(final String section, final String item, final boolean value)
    {
        // Booleans are stored as "1" and "0", the only values getData(boolean) accepts.
        setItem(section, item, value ? "1" : "0", null);
    }

    /**
    * Record an item under a section. Warning! For performance reasons, the
    * section or item name are not checked for illegal characters, so make sure
    * that they don't contain illegal characters when calling this method. See
    * setItem() for descriptions of parameters, except that no heading parameter
    * is supported.
    */
    public void setItem(final String section, final String item, final String value) {
        setItem(section, item, value, null);
    }

    /**
    * Record an item under a section. Warning! For performance reasons, the
    * section or item name are not checked for illegal characters, so make sure
    * that they don't contain illegal characters when calling this method.
    *
    * If the item was written, the hasChanged flag is set to true.
    *
    * @param section    name of the section in which the item will be recorded
    * @param item    name of the item to be recorded
    * @param value    value to assign to the item to be recorded; if null, the item is written without a value
    * @param heading    heading to write above the section heading when the section is created, can be null
    */
    public synchronized void setItem(final String section, final String item, final String value, final String heading) {

		// Like every writing method this edits lines, which exists only when the object was
		// created with keepLines true or by createNewIniFile. A null value is stored as an empty
		// string but written as the bare item name.
		final String newValue = value == null ? "" : value;

		// if no change, then no need to do anything:

		final String oldValue = getData(section, item);

		// Setting an item to the value it already has leaves the lines and the changed flag alone.
		// A missing item gives null here, so it is written even when the new value is empty.
		if (oldValue != null  &&  oldValue.equals(newValue)) {
			return;
		}

		String sectionName = section;
		final String itemName = item.toUpperCase();

		// Item names are always upper-cased for the table, section names only when caseSensitive
		// is false; the lines keep the caller's spelling and are compared upper-cased when
		// searched.
		if (! caseSensitive) {
			sectionName = sectionName.toUpperCase();
		}

		final String headingSeparator = "; ************************************************************************";
		final String leftSeparator    = "; *";

		final Hashtable<String,String> sectionItems = sections.get(sectionName);

		if (sectionItems == null) { // create a new section and add the item to it:

			// add the section heading and creation information:

			if (heading != null || createUntitledSectionHeadings) {
				if (lines.size() > 0) {
					lines.addElement("");  // empty line between sections
				}

				// In a non-empty file a new titled section reads: empty line, separator, "; *", ";
				// *  title", "; *", separator, empty line, section heading, item. The second empty
				// line comes from the check below, since the last line is then a separator.
				lines.addElement(headingSeparator);
				lines.addElement(leftSeparator);
				lines.addElement("; *  " + (heading != null ? heading : "<UNTITLED SECTION>"));
				lines.addElement(leftSeparator);
				lines.addElement(headingSeparator);
			}

			// if this is not the first section and there is no empty line after
			// the previous section, then add one.

			if (lines.size() > 0  &&  ! lines.lastElement().isEmpty()) {
				lines.addElement("");  // empty line between sections
			}

			// add the actual section:

			lines.addElement("[" + section + "]");  // NOT sectionName in case of caseSensitive
			lines.addElement(value==null ? item : item +"="+ value);

			// create new Hashtable for the section items and write first line to it:

			final Hashtable<String,String> newItems = new Hashtable<String,String>();
			sections.put(sectionName, newItems);

			newItems.put((value==null ? item : itemName), newValue);

			changed = true;

		} else { // modify the section itself

			try {
				int i, j, len;
				int n = 0;

				// Lines are scanned from the top and the first matching heading is used, which is
				// the same section parse kept when a name repeats.
				while (true) {
					// Get next line in the ini-file:
					final String ll = lines.elementAt(n);
					len = ll.length();

					if (len > 2 && ll.charAt(0) == '['  &&  ll.charAt(len-1) == ']') {
						String sectionHeading = ll.substring(1, len-1);

						if (! caseSensitive) {
							sectionHeading = sectionHeading.toUpperCase();
						}

						// Check if we found the section:
						if (sectionHeading.equals(sectionName)) {
							len = lines.size();

							// Check if item was not set before, then create a new
							// record at the end of section.

							if (sectionItems.get(itemName) == null) {

								// Loop through lines following section start line
								// until we hit the next section or end of file. The
								// new line is inserted after the last non-empty
								// non-comment line.

								j = n+1;

								// j is the position after the last non-empty, non-comment line in section:

								for (i=n+1; i<len; i++) {
									final String l = lines.elementAt(i);
									final int l_len = l.length();

									if (l_len > 2  &&  l.charAt(0) == '[' &&  l.charAt(l_len-1) == ']') {
										break;
									}

									// Blank and ';' lines do not move j, so they never count as
									// the end of the section's items.
									if (l.trim().length() > 0  &&  l.charAt(0) != ';') {
										j = i+1;
									}
								}

								// The new line goes after the last item line of the section, so
								// trailing blank and comment lines stay between it and the next
								// heading. Example: with [A], x=1, an empty line, ; note, [B] at
								// positions 0 to 4, j ends at 2 and the new line goes before the
								// empty line.
								final String newLine = (value == null ? item : item +"="+ value);

								if (j >= len)
									lines.addElement(newLine);
								else
									lines.insertElementAt(newLine, j);

								// Save the new value into the Hashtable object and update fields:

								sectionItems.put(itemName, newValue);
								changed = true;

								return;
							}

							// Loop through lines following section start line to try
							// finding the item -- note that infinite loop is impossible
							// because section items are read from the same source as
							// the are being compared to:

							for (i=n+1; ; i++) {
								// The search stops at the first line whose key matches, which is
								// the line parse took the value from, because parse keeps the
								// first item of a name.
								final String l = lines.elementAt(i);
								final int l_len = l.length();

								if (l_len > 2  &&  l.charAt(0) == '['  &&  l.charAt(l_len-1) == ']') {
									throw new InternalError("IniFile: Cannot find section "+ section +" and item "+ item +" in file "+ fileName);
								}

								// Check if the item was found:

								final int key = l.indexOf('=');
								final String lKey = (key == -1 ? l : l.substring(0, key).trim());

								if (lKey.toUpperCase().equals(itemName)) {
									// The key keeps its spelling from the file, everything after
									// '=' is replaced, and a null value is written as the key
									// followed by '=' rather than as the bare name used when the
									// item is added.
									lines.setElementAt(lKey +"="+ newValue, i);

									// Save the new value into the Hashtable object:

									sectionItems.put(itemName, newValue);
									changed = true;

									return;
								}

							} //for

						} //if

					} //if

					n++;

				} //while

			} catch (ArrayIndexOutOfBoundsException ex) {
				// elementAt throws ArrayIndexOutOfBoundsException once the index passes the last
				// line, which is how a missing heading ends the search; the table and the lines
				// are expected to agree, so this is reported as an internal error.
				throw new InternalError("Can't find section \""+ section +"\" or item \""+ item +"\" in the INI file");
			}

		} //else

    } //setItem()

    /**
    * Record items under a section. Warning! For performance reasons, the
    * section or item names are not checked for illegal characters, so make
    * sure that they don't contain illegal characters when calling this method.
    *
    * If the items were written successfully, the hasChanged flag
    * is set to true. No heading parameter is supported.
    *
    * @param section    name of the section in which the item will be recorded
    * @param items    names of the items to be recorded
    */
    public void setItems(final String section, final String[] items) {
        setItems(section, items, null);
    }

    /**
    * Record items under a section. Warning! For performance reasons, the
    * section or item names are not checked for illegal characters, so make
    * sure that they don't contain illegal characters when calling this method.
    *
    * If the items were written successfully, the hasChanged flag is set
    * to true. When the section is created, a section heading is inserted
    * above it; if the heading parameter is null, an untitled heading is used.
    *
    * @param section    name of the section in which the item will be recorded
    * @param items    names of the items to be recorded
    * @param heading    heading to write above the section heading on first write, can be null
    */
    public synchronized void setItems(final String section, final String[] items, final String heading)
    {
        final String headingSeparator = "; ************************************************************************";
        final String leftSeparator    = "; *";

		String sectionName = section;

        if (! caseSensitive) {
            sectionName = sectionName.toUpperCase();
        }

		final Hashtable<String,String> sectionItems = sections.get(sectionName);

        if (sectionItems == null) {
            // create a new section and add all the items to it

            // add the section heading and creation information:

			lines.addElement("");  // empty line between sections
			lines.addElement(headingSeparator);
			lines.addElement(leftSeparator);
			lines.addElement("; *  " + (heading != null ? heading : "<UNTITLED SECTION>"));
			lines.addElement(leftSeparator);
			lines.addElement(headingSeparator);
			lines.addElement("");  // empty line after heading
            lines.addElement("[" + section + "]");  // NOT sectionName in case of caseSensitive

            // create a new Hashtable object for the items to be added to the section:

			final Hashtable<String,String> newItems = new Hashtable<String,String>();

			for (int i = 0; i < items.length; i++) {
				// write item into the Hashtable object
                final String item = items[i];
                newItems.put(item.toUpperCase(), "");
                lines.addElement(item);
            }

            sections.put(sectionName, newItems);
			changed = true;

        } else { //  modify the section itself

            int n = 0;

			try {
				while (true) {
					// Get next line in the ini-file:
					final String ll = lines.elementAt(n);
					final int len = ll.length();

					if (len > 2  &&  ll.charAt(0) == '['  &&  ll.charAt(len-1) == ']') {

						String sectionHeading = ll.substring(1, len-1);

						if (! caseSensitive) {
							sectionHeading = sectionHeading.toUpperCase();
						}

						// Check if we found the section:
						if (sectionHeading.equals(sectionName)) {
							final int l = lines.size();

							// Loop through lines following section start line to find
							// the last line that still belongs to the section:

							int j = n+1;

							for (int i=n+1; i<l; i++) {

								final String line = lines.elementAt(i);
								final int line_len = line.length();

								if (line_len > 2  &&  line.charAt(0) == '['  &&  line.charAt(line_len-1) == ']') {
									break;
								}

								if (line.trim().length() > 0  &&  line.charAt(0) != ';') {
									j = i+1;
								}
							}

							for (int i = 0; i < items.length; i++) {

								final String item = items[i];

								if (j >= l) {
									lines.addElement(item);
								} else {
									lines.insertElementAt(item, j);
								}

								// Save the new value into the Hashtable object and update fields:

								sectionItems.put(item.toUpperCase(), "");
								changed = true;
							}

							return;
						}

					}

					n++;

				}  //while

			} catch (ArrayIndexOutOfBoundsException ex) {

				throw new InternalError("Can't find section \""+ section +"\" in the INI file");
			}

        }  //else

    } //setItems()

	/**
    * Record items under a section. Warning! For performance reasons, the
    * section or item names are not checked for illegal characters, so make
    * sure that they don't contain illegal characters when calling this method.
    *
    * If the items were written successfully, the hasChanged flag
    * is set to true. No heading parameter is supported.
    *
    * @param section  name of the section in which the item will be recorded
    * @param items    entries of the items to be recorded, keys -> item name, values -> values
    */
	public void setItems(final String section, final Hashtable<String,String> items) {
		setItems(section, items, null);
	}

    /**
    * Record items under a section. Warning! For performance reasons, the
    * section or item names are not checked for illegal characters, so make
    * sure that they don't contain illegal characters when calling this method.
    *
    * If the items were written successfully, the hasChanged flag
    * is set to true.
    *
    * @param section  name of the section in which the item will be recorded
    * @param heading  the heading of this section
    * @param items    entries of the items to be recorded, keys -> item name, values -> values
    */
	public void setItems(final String section, final Hashtable<String,String> items, final String heading) {
		setItems(section, items.entrySet(), heading);
	}

    /**
    * Record items under a section. Warning! For performance reasons, the
    * section or item names are not checked for illegal characters, so make
    * sure that they don't contain illegal characters when calling this method.
    *
    * If the items were written successfully, the hasChanged flag
    * is set to true. No heading parameter is supported.
    *
    * @param section    name of the section in which the item will be recorded
    * @param items    items to be recorded indexed by their names
    */

	public void setItems(final String section, final HashMap<String,String> items) {
		setItems(section, items.entrySet(), null);
	}

    /**
    * Record items under a section. Warning! For performance reasons, the
    * section or item names are not checked for illegal characters, so make
    * sure that they don't contain illegal characters when calling this method.
    *
    * If the items were written successfully, the hasChanged flag
    * is set to true.
    *
    * @param section  name of the section in which the item will be recorded
    * @param items    items to be recorded indexed by their names
    * @param heading  the heading of this section
    */
	public void setItems(final String section, final HashMap<String,String> items, final String heading) {
		setItems(section, items.entrySet(), heading);
	}

    /**
    * Record items under a section. Warning! For performance reasons, the
    * section or item names are not checked for illegal characters, so make
    * sure that they don't contain illegal characters when calling this method.
    *
    * If the items were written successfully, the hasChanged flag
    * is set to true. No heading parameter is supported.
    *
    * @param section    name of the section in which the item will be recorded
    * @param items      entries of the items to be recorded, keys -> item name, values -> values
    */
	public void setItems(final String section, final Set<Map.Entry<String,String>> items) {
		setItems(section, items, null);
	}

    /**
    * Record items under a section. Warning! For performance reasons, the
    * section or item names are not checked for illegal characters, so make
    * sure that they don't contain illegal characters when calling this method.
    *
    * If the items were written successfully, the hasChanged flag
    * is set to true.
    *
    * @param section  name of the section in which the item will be recorded
    * @param items      entries of the items to be recorded, keys -> item name, values -> values
    * @param heading  the heading of this section
    */
	public synchronized void setItems(final String section, final Set<Map.Entry<String,String>> items, final String heading) {

		final Iterator<Map.Entry<String,String>> i = items.iterator();

		while (i.hasNext()) {
			final Map.Entry<String,String> e = i.next();

			// The heading is used only by the call that creates the section. Lines follow the
			// set's iteration order, which for a Hashtable or HashMap is not defined.
			setItem(section, e.getKey(), e.getValue(), heading);
		}
	}

    /**
    * Drops all items from the named section; items from other sections will
    * remain intact. Comment lines and empty lines of the section are kept.
    *
    * @param sectionName    name of the section which items will be dropped
    */
    public synchronized void removeAllItems(final String sectionName)
    {
		String section = sectionName;
		if (! caseSensitive)
			section = section.toUpperCase();

		final Hashtable<String,String> sectionItems = sections.get(section);

        // Not in use, so nothing to do:

		if (sectionItems == null) {
            return;
		}

        // An empty section has no item lines, so the scan is skipped and changed stays as it is.
        if (sectionItems.size() == 0) {
            return;
		}

        try {
            int i, n = 0;

            while (true) {
                // Get next line in the ini-file:
                final String ll = lines.elementAt(n);
                final int len = ll.length();

                if (len > 2  &&  ll.charAt(0) == '['  &&  ll.charAt(len-1) == ']') {
                    String sectionHeading = ll.substring(1, len-1);

                    if (! caseSensitive) {
                        sectionHeading = sectionHeading.toUpperCase();
					}

					// Check if we found the section:

                    if (sectionHeading.equals(section)) {

						// Section found, replace its items with an empty Hashtable object.

                        final Hashtable<String,String> emptySectionItems = new Hashtable<String,String>();
                        // The section stays in the table with no items, so later setItem calls add
                        // under the existing heading instead of creating a new section.
                        sections.put(section, emptySectionItems);

                        int l = lines.size();

                        // Loop through lines following section start line and remove
						// the lines that belong to the section, except for the section
						// heading line of course.

                        for (i=n+1; i<l; i++) {
                            final String line = lines.elementAt(i);
                            final int line_len = line.length();

                            if (line_len > 2  &&  line.charAt(0) == '[' && line.charAt(line_len-1) == ']') {
								// end of section found

                                return;
                            }

                            // Only item lines are removed; blank and ';' lines stay in place under
                            // the heading.
                            if (line_len > 0  &&  line.charAt(0) != ';') {
								// not an empty line and not a comment line, so drop it:
                                lines.removeElementAt(i);

                                // Stepping back after removeElementAt keeps the index on the line
                                // that moved into this place, and the bound shrinks with the
                                // Vector.
                                i--;
                                l--;

								changed = true;
                            }
                        }

                        return;
                    }
                }

                n++;
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            return;
        }

    } //removeAllItems()

    /**
    * Drops the section: its items and its section heading line are removed.
    *
    * @param sectionName    actual name of the section
    * @return true for success, false for failure
    */
	public boolean deleteSection(final String sectionName) {

		return renameSection(sectionName, null);
	}

    /**
    * Renames the section. If a string is given as the second parameter,
    * a section is renamed to that string.  If the second parameter is null,
    * the section is erased.
    *
    * @param oldSectionName old name of the section
    * @param newSectionName new name of the section, or null to remove
    * @return true for success, false for failure
    */
	public synchronized boolean renameSection(final String oldSectionName, final String newSectionName) {
		String oldSection = oldSectionName;

		if (! caseSensitive) {
			oldSection = oldSection.toUpperCase();
		}

		final Hashtable<String,String> sectionItems = sections.get(oldSection);

        // Not in use, so nothing to do:

		if (sectionItems == null) {
            return false;
		}

        try {
            int n = 0;
            String curSectionHeading = null;

            while (true) {
                // Get next line in the ini-file:
                final String ll = lines.elementAt(n);
                final int len = ll.length();

                // Check if line looks like section start line and then check if we found the section:

                if (len > 2  &&  ll.charAt(0) == '['  &&  ll.charAt(len-1) == ']') {
                    curSectionHeading = ll.substring(1, len-1);

                    if (! caseSensitive) {
                        curSectionHeading = curSectionHeading.toUpperCase();
					}

                    if (curSectionHeading.equals(oldSection)) {
                        if (newSectionName == null) {
                            // Remove the lines that belong to the section, then
                            // the section heading line itself:

                            removeAllItems(oldSection);

                            sections.remove(oldSection);

                            lines.remove(n);
                            changed = true;

                        } else {
                            // The line gets the caller's spelling of the new name; the table key
                            // is upper-cased unless caseSensitive, and the items table moves over
                            // unchanged.
                            lines.setElementAt("["+ newSectionName +"]", n);

                            sections.remove(oldSection);

                            sections.put(caseSensitive ? newSectionName : newSectionName.toUpperCase(), sectionItems);
                            changed = true;
                        }

                        return true;
                    }
                }

                n++;
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw new InternalError("Can't find section \""+ sectionItems +"\" in the INI file");
        }

    } //renameSection()

    /**
    * Return the value of the hasChanged flag. It is false right after file
    * load or save.
    *
    * @return true if instance of INI is changed after the previous save
    */
    public synchronized boolean hasChanged()
    {
        return changed;
    }

    /**
    * Writes the lines of the INI file to the file named by the fileName
    * member. Writing will take place only if a data item was changed.
    *
    * If the operation was successful, the hasChanged flag is set
    * to false.
    *
    * @exception IOException if the write failed
    */
    public void saveFile() throws IOException
    {
        // if no changes to save, no need to save:

        if (! changed) {
            return;
		}

		XOutputFile isoFile = null;

		try {

			isoFile = new XOutputFile(fileName);

			save2(isoFile);

			// Everything has been saved as was told to be saved, so close file.

			isoFile.close();

			// Clearing the reference after a successful close stops the finally block from closing
			// again; after a failure the finally close swallows its own IOException so the first
			// one propagates.
			isoFile = null;

		} finally {

			if (isoFile != null) {

				try {
					isoFile.close();
				} catch (IOException ex) {
				}
			}
		}
    }

    /**
    * Saves the ini file lines to the given file as ISO lines. Called by saveFile().
    *
    * If the operation was successful, the hasChanged flag is set
    * to false.
    *
    * @param isoFile   output file to write the lines into
    * @exception IOException if the write failed
    */
    public synchronized void save2(final XOutputFile isoFile) throws IOException {

		for (String line : lines) {

			isoFile.writeISOLine(line);
		}

        // changed is cleared only after every line was written; an IOException leaves it set.
        changed = false;

    } //save2()

	/**
    * Saves the ini file to a stream. No formatting is used.
    *
    * If the operation was successful, the hasChanged flag is set
    * to false.
    *
    * @param  os Output stream to write the lines into
    * @exception IOException if the write failed
    */
    public synchronized void save(final OutputStream os) throws IOException {

		for (String line : lines) {

			os.write(Utilities.getBytes(line));
			os.write(XOutputFile.isoNewLine);
		}

        changed = false;

    } //save()

	/**
	* Reads a line from the INI file, but joins multiple physical lines
	* that end with "\\" together to the logical line (the final "\" is
	* removed and the next line read is appended).
	*
	* @param   in            the input file
	* @return                the next line or null if end of file
	* @exception IOException if the read failed
	*/
	private static String readLogicalLine(final XFile in) throws IOException {

		String str = in.readISOLine();

		if (str != null) {
			while (true) {
				// Trimming before the test lets a backslash followed by spaces still continue the
				// line.
				str = str.trim();

				if (! str.endsWith("\\")) {

					break;
					}

				// Only the final backslash is dropped and the next physical line is appended
				// untrimmed. Example: "a=1 \" followed by "  2" gives "a=1   2".
				str = str.substring(0, str.length()-1);

				final String nextLine = in.readISOLine();

				// A backslash on the last line of the file is dropped and the line is returned as
				// it stands.
				if (nextLine == null) {

					break;

				} else {

					str += nextLine;
				}

			}
		}

		return str;

	} //readLogicalLine();

} //Java class IniFile
