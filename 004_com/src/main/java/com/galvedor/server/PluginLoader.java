package com.galvedor.server;

import com.galvedor.ILog;
import com.galvedor.IPluginDescriptor;
import com.galvedor.prop.PropFactory;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ServiceLoader;
import java.util.StringTokenizer;

/**
 * Loads plug-ins: the {@link IPluginDescriptor} implementations declared as services
 * (<code>META-INF/services/com.galvedor.IPluginDescriptor</code>) of a class loader. A loaded plug-in has its property
 * definitions registered in the property factory.
 */
public class PluginLoader {

	private final PropFactory propFactory;
	private final ClassLoader classLoader;

	/**
	 * Creates the loader.
	 *
	 * @param propFactory the property factory to register the plug-ins in
	 * @param classLoader the class loader to find the plug-ins with
	 */
	public PluginLoader(PropFactory propFactory, ClassLoader classLoader) {
		this.propFactory = propFactory;
		this.classLoader = classLoader;
	}

	/**
	 * Loads plug-ins not loaded yet and returns their descriptors.
	 *
	 * @param plugins the comma-separated plug-in IDs, may be null or empty
	 * @return the descriptors, in the requested order
	 * @throws IOException when a plug-in is not found or its property definitions cannot be loaded
	 */
	@SuppressWarnings("rawtypes")
	public List<IPluginDescriptor<?>> loadPlugins(String plugins) throws IOException {
		final LinkedHashSet<String> missing = new LinkedHashSet<>();
		if (plugins != null) {
			final StringTokenizer st = new StringTokenizer(plugins, ",");
			while (st.hasMoreTokens()) {
				final String id = st.nextToken().trim();
				if (!id.isEmpty() && !propFactory.isPlugInRegistered(id)) {
					missing.add(id);
				}
			}
		}
		if (!missing.isEmpty()) {
			for (final IPluginDescriptor descriptor : ServiceLoader.load(IPluginDescriptor.class, classLoader)) {
				final String id = descriptor.getID();
				if (missing.remove(id)) {
					ILog.INFO(getClass(), "Loading plug-in " + id + ": " + descriptor.getDescription());
					propFactory.registerPlugIn(id, descriptor.getPropertiesURL(), descriptor.getClassLoader(), descriptor);
				}
			}
			if (!missing.isEmpty()) {
				throw new IOException("Plug-ins not found: " + String.join(", ", missing));
			}
		}
		return propFactory.getLoadedPlugins(plugins);
	}
}
