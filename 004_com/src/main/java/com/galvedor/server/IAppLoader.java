package com.galvedor.server;

import com.galvedor.IPluginDescriptor;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropMgr;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Loads the property files and plug-ins of applications and configuration.
 */
public interface IAppLoader {

	/**
	 * Gets the executor used for loading files in parallel.
	 *
	 * @return the executor, or null when files are loaded in the calling thread
	 */
	public ExecutorService getExecutorService();

	/**
	 * Loads plug-ins.
	 *
	 * @param plugins the comma-separated plug-in names, may be empty
	 * @return the descriptors ({@link IPluginDescriptor}) of the plug-ins in the requested order; the list is raw so
	 *         that implementations may return a list of a parameterized descriptor type
	 * @throws IOException when a plug-in cannot be loaded
	 */
	@SuppressWarnings("rawtypes")
	public List loadPlugins(String plugins) throws IOException;

	/**
	 * @return the property manager of the loaded properties
	 */
	public PropMgr getPropertyManager();

	/**
	 * Loads a property tree from a stream.
	 *
	 * @param fileName the name of the file, used in messages
	 * @param in the stream
	 * @return the root of the tree
	 * @throws IOException on I/O error
	 * @throws PropException on property error
	 */
	public PropCnr loadFile(String fileName, InputStream in) throws IOException, PropException;

	/**
	 * Loads a property tree from a file.
	 *
	 * @param file the file
	 * @return the root of the tree
	 * @throws IOException on I/O error
	 * @throws PropException on property error
	 */
	public PropCnr loadFile(File file) throws IOException, PropException;
}
