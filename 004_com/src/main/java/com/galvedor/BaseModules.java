package com.galvedor;

import com.galvedor.prop.PropCnr;
import com.galvedor.prop.Styles;
import com.galvedor.prop.TextTable;
import com.galvedor.prop.image.AbstractImageDefinition;
import com.galvedor.prop.ui.UIContextMenu;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.vs.VirtualSpace;

import java.net.URL;
import java.util.List;

/**
 * The base modules of every IIZI module project: the directories of <code>iiziModule/</code> holding the
 * VirtualSpaces, panels, images, texts, styles and asset files. Their property definitions are part of the base
 * property definitions, so they have no properties URL of their own.
 */
public final class BaseModules {

	/**
	 * A base module.
	 *
	 * @param <T> the type of the properties of the module
	 */
	private static final class BaseModule<T extends PropCnr> implements IPluginDescriptor<T> {

		private final String id;
		private final String description;
		private final String moduleDirectory;
		private final String fileExtension;
		private final Class<T> propertyClass;
		private final Class<T>[] propertyClasses;

		@SafeVarargs
		private BaseModule(String moduleDirectory, String description, String fileExtension, Class<T> propertyClass, Class<? extends T>... propertyClasses) {
			this.id = "com.galvedor." + moduleDirectory;
			this.description = description;
			this.moduleDirectory = moduleDirectory;
			this.fileExtension = fileExtension;
			this.propertyClass = propertyClass;
			@SuppressWarnings("unchecked")
			final Class<T>[] classes = propertyClasses.length == 0 ? null : (Class<T>[]) propertyClasses.clone();
			this.propertyClasses = classes;
		}

		@Override
		public String getID() {
			return id;
		}

		@Override
		public String getServerID() {
			return id;
		}

		@Override
		public String getDescription() {
			return description;
		}

		@Override
		public URL getPropertiesURL() {
			return null;
		}

		@Override
		public ClassLoader getClassLoader() {
			return BaseModules.class.getClassLoader();
		}

		@Override
		public String getModuleDirectory() {
			return moduleDirectory;
		}

		@Override
		public String getModuleFileExtension() {
			return fileExtension;
		}

		@Override
		public Class<T> getPropertyClass() {
			return propertyClass;
		}

		/**
		 * @return the classes of the property files of the module, or null when its files are plain files (assets)
		 */
		@Override
		public Class<T>[] getPropertyClasses() {
			return propertyClasses != null ? propertyClasses.clone() : null;
		}

		@Override
		public List<URL> getClasspathEntries() {
			return IPluginDescriptor.classpathEntriesFromClasses(propertyClass);
		}

		@Override
		public String toString() {
			return "BaseModule[" + moduleDirectory + "]";
		}
	}

	/**
	 * The VirtualSpaces, files <code>vs/*.vs</code>.
	 */
	public static final IPluginDescriptor<VirtualSpace> VS = new BaseModule<>("vs", "VirtualSpaces", ".vs", VirtualSpace.class, VirtualSpace.class);

	/**
	 * The panels and context menus, files <code>panel/*.panel</code>.
	 */
	public static final IPluginDescriptor<PropCnr> PANEL = new BaseModule<>("panel", "Panels", ".panel", PropCnr.class, UIPanelBase.class,
		UIContextMenu.class);

	/**
	 * The image definitions, files <code>image/*.image</code>.
	 */
	public static final IPluginDescriptor<AbstractImageDefinition> IMAGE = new BaseModule<>("image", "Images", ".image", AbstractImageDefinition.class,
		AbstractImageDefinition.class);

	/**
	 * The text tables, files <code>text/*.text</code>.
	 */
	public static final IPluginDescriptor<TextTable> TEXT = new BaseModule<>("text", "Texts", ".text", TextTable.class, TextTable.class);

	/**
	 * The styles, files <code>style/*.style</code>.
	 */
	public static final IPluginDescriptor<Styles> STYLE = new BaseModule<>("style", "Styles", ".style", Styles.class, Styles.class);

	/**
	 * The asset files (any file, kept as is), directory <code>assets</code>.
	 */
	public static final IPluginDescriptor<PropCnr> ASSETS = new BaseModule<>("assets", "Assets", null, PropCnr.class);

	private static final List<IPluginDescriptor<?>> BASE_MODULES = List.of(VS, PANEL, IMAGE, TEXT, STYLE, ASSETS);

	private BaseModules() {
	}

	/**
	 * @return the base modules, in loading order
	 */
	public static List<IPluginDescriptor<?>> getBaseModulesList() {
		return BASE_MODULES;
	}
}
