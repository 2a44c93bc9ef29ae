package com.galvedor.server.app.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.StringArrayProp;

import java.util.Collections;

/**
 * The settings of the distribution of an application (the file <code>.iiziApp</code> of its main module
 * project): the destination jar file, the other module projects to include and the jar options.
 */
public class ServerAppDistributionProps extends PropCnr
{
	/** The name of the application. */
	public static final String NAME = "name";
	/** The destination jar file, relative to the module project directory. */
	public static final String DESTINATION_JAR = "destJar";
	/** The other module projects to include (a string array of directory names). */
	public static final String OTHER_MODULES = "otherModules";
	/** Include the application sources. */
	public static final String INCLUDE_APP_SOURCE = "includeAppSource";
	/** Include the external libraries. */
	public static final String INCLUDE_EXTERNALS = "includeExternals";
	/** Compress the jar entries (default true). */
	public static final String JAR_COMPRESSION = "jarCompression";
	/** Seal the jar packages. */
	public static final String JAR_SEAL = "jarSeal";

	public ServerAppDistributionProps()
	{
	}

	/**
	 * @return The name of the application, <code>null</code> if none
	 */
	public String getName()
	{
		return getString(NAME);
	}

	/**
	 * @return The description of the application, <code>null</code> if none
	 */
	public String getDescription()
	{
		return getString(Atom.DESCR);
	}

	/**
	 * @return The destination jar file, relative to the module project directory, <code>null</code> if undefined
	 */
	public String getDestinationJar()
	{
		return getString(DESTINATION_JAR);
	}

	/**
	 * @return The directory names of the other module projects to include, relative to the parent directory of
	 *         the module project
	 */
	public Iterable<String> getOtherModules()
	{
		StringArrayProp prop = getProp(OTHER_MODULES, StringArrayProp.class);
		return (prop!=null) ? prop.getArrayList() : Collections.emptyList();
	}

	/**
	 * @return If the application sources are included
	 */
	public boolean doIncludeAppSource()
	{
		return getBool(INCLUDE_APP_SOURCE, false);
	}

	/**
	 * @return If the external libraries are included
	 */
	public boolean doIncludeExternals()
	{
		return getBool(INCLUDE_EXTERNALS, false);
	}

	/**
	 * @return If the jar entries are compressed
	 */
	public boolean doJarCompression()
	{
		return getBool(JAR_COMPRESSION, true);
	}

	/**
	 * @return If the jar packages are sealed
	 */
	public boolean doJarSeal()
	{
		return getBool(JAR_SEAL, false);
	}
}
