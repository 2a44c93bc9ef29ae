/*
 * Loads property definitions from schema-validated XML files, a base file plus one file per
 * registered plug-in, and creates an instance of each client, server and (in the editor) editor
 * prop class they name. It then rebuilds indexes by class name and value class from all those
 * instances. With the definitions it builds prop trees from XML, choosing each element's class by
 * program type, and serializes trees back to XML by matching each prop's class and constraints to
 * a definition tag. loadPropDefinitions or registerPlugIn must run before trees are loaded, since
 * loadPropElement rejects any tag without a definition. Class-name maps and property managers are
 * derived from the same definitions and index.
 */
package com.galvedor.prop;

import com.galvedor.ILog;
import com.galvedor.IPluginDescriptor;
import com.galvedor.Messages;
import com.galvedor.RunMode;
import com.galvedor.XMLUtilities;
import com.galvedor.event.GEvent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class PropFactory
{
	/**
	 * Prop class name to prop class, rebuilt by rebuildIndex and handed to each PropMgr made by
	 * createPropertyManager.
	 */
	private final HashMap<String, Class<? extends GProp<?>>> propClassesByName = new HashMap<>();
	/**
	 * Keyed by each prop's first value class (index 0); because putIfAbsent is used, the earliest
	 * loaded prop keeps the key.
	 */
	private final HashMap<Class<?>, GProp<?>> propsByValueClass = new LinkedHashMap<>();
	/**
	 * Entries for value classes at index 1 and above, sorted by class name then index, with
	 * adjacent duplicates dropped.
	 */
	private final ArrayList<ValueEntry> valueEntries = new ArrayList<>();
	/**
	 * Keyed as "<value class name>|<prop class name>", e.g. value class a.V on prop a.P gives
	 * "a.V|a.P".
	 */
	private final HashMap<String, ValueEntry> valueEntriesByKey = new HashMap<>();
	/**
	 * Every instance created by loadDefinitions, in load order; it is never cleared, so each
	 * rebuild covers the base file and all plug-ins.
	 */
	private final ArrayList<GProp<?>> props = new ArrayList<>();
	/**
	 * Definition tag name to its definition; a name already present makes loadDefinitions throw.
	 */
	private final HashMap<String, PropDefinition> definitions = new HashMap<>();
	/**
	 * One of CLIENT, SERVER or EDITOR; it selects which class of each definition is created and
	 * serialized.
	 */
	private final int programType;
	private ClassLoader classLoader;
	/**
	 * Filled only after a plug-in's definitions load without an exception.
	 */
	private final HashMap<String, IPluginDescriptor<?>> plugins = new HashMap<>();
	/**
	 * Set at most once, and only in Designer run mode, by setDesignerInterface.
	 */
	private static IPropFactory designerInterface;

	public static final int CLIENT = 0;
	public static final int SERVER = 1;
	public static final int EDITOR = 2;

	/**
	 * Shared by every factory and guarded by the PropFactory class lock in getValidator.
	 */
	private static Validator schemaValidator;

	/**
	 * Clears the four derived indexes and refills them from props; loadDefinitions calls it after
	 * every file, so the indexes always reflect all files loaded so far.
	 */
	private void rebuildIndex()
	{
		this.propClassesByName.clear();
		this.propsByValueClass.clear();
		this.valueEntries.clear();
		this.valueEntriesByKey.clear();

		ArrayList<ValueEntry> allValueClasses = new ArrayList<>(1024);
		for (GProp<?> prop : this.props)
		{
			@SuppressWarnings("unchecked")
			Class<? extends GProp<?>> propClass = (Class<? extends GProp<?>>) prop.getClass();
			this.propClassesByName.put(propClass.getName(), propClass);

			Class<?>[] valueClasses = prop.getValueClasses();
			// Index 0 is indexed through propsByValueClass below, so only the extra value classes
			// become ValueEntry objects; a prop with a single value class adds no entry.
			for (int i = 1; i < valueClasses.length; i++)
				allValueClasses.add(new ValueEntry(valueClasses[i], i, prop));

			// Use putIfAbsent that will not overwrite previous entries, meaning
			// the first one is the one registered.
			this.propsByValueClass.putIfAbsent(valueClasses[0], prop);
		}

		// Sort the classes to detect duplicates
		Collections.sort(allValueClasses);
		// The last entry kept, which is what each new entry is compared against.
		ValueEntry previousValueEntry = null;

		for (ValueEntry valueEntry : allValueClasses)
		{
			// Because the value entries are already sorted, a duplicate entry
			// is detected by comparing with the previous kept entry.
			if (!valueEntry.isDuplicate(previousValueEntry))
			{
				// Not a duplicate
				previousValueEntry = valueEntry;
				this.valueEntries.add(valueEntry);
				this.valueEntriesByKey.put(valueEntry.valueClass.getName() + "|" + valueEntry.prop.getClass().getName(), valueEntry);
			}
		}
	}

	public PropFactory(int programType)
	{
		// Uses the loader that loaded PropFactory itself.
		this(programType, PropFactory.class.getClassLoader());
	}

	public PropFactory(int programType, ClassLoader classLoader)
	{
		// Any value outside 0..2 fails with InternalError.
		if (programType >= CLIENT && programType <= EDITOR)
			this.programType = programType;
		else
			throw new InternalError("Invalid program type");
		// A null loader falls back to the system class loader.
		if (classLoader == null)
			classLoader = ClassLoader.getSystemClassLoader();
		this.classLoader = classLoader;
	}

	public int getProgramType()
	{
		return this.programType;
	}

	public Class<? extends GProp<?>> getPropClass(String recordClassName)
	{
		// Gives null for a name that no loaded definition produced.
		return this.propClassesByName.get(recordClassName);
	}

	private Validator getValidator() throws IOException
	{
		// The validator is created once and shared by all factories.
		synchronized (PropFactory.class)
		{
			// Built on first use; if the schema fails to load the field stays null, so a later
			// call tries again.
			if (schemaValidator == null)
			{
				SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);

				URL file = getFile("com/galvedor/schema/property-definition-1.0.xsd");
				try
				{
					schemaValidator = factory.newSchema(file).newValidator();
				}
				catch (SAXException e)
				{
					throw new IOException("Failed loading schema " + file, e);
				}
			}
		}
		return schemaValidator;
	}

	protected URL getFile(String name)
	{
		// The class path is tried first; only when the resource is absent is the name used as a
		// path relative to the working directory.
		URL url = this.classLoader.getResource(name);

		if (url == null)
		{
			// Disk file?
			try
			{
				// A file URL is returned even when no such file exists, so the failure appears
				// later when the URL is opened.
				url = new File(name).toURI().toURL();
			}
			catch (MalformedURLException e)
			{
			}
		}
		return url;
	}

	public synchronized void loadPropDefinitions() throws IOException
	{
		// Base definitions are loaded with a null plug-in name, so serializeProp writes no plugin
		// attribute for them.
		URL baseFile = getFile("com/galvedor/schema/base-properties.xml");
		logInfo(Messages.getString("PropertyFactory.register.base", baseFile));
		loadDefinitions(null, baseFile, getValidator(), null);
	}

	private void loadDefinitions(String plugin, URL file, Validator validator, ClassLoader classLoader) throws IOException
	{
		// A null loader means the factory's own loader, which is what the base file uses.
		if (classLoader == null)
			classLoader = this.classLoader;
		Document document;
		try
		{
			// I/O failures are logged and rethrown unchanged; parse and validation failures are
			// logged and wrapped in an IOException.
			document = XMLUtilities.loadXMLDocument(file);

			// Validate the document (after it has been loaded).
			validator.validate(new DOMSource(document));
		}
		catch (IOException e)
		{
			String message = Messages.getString("PropertyFactory.error.loading.file", file);
			logException(message, e);
			throw e;
		}
		catch (Exception e)
		{
			String message = Messages.getString("PropertyFactory.error.loading.file", file);
			logException(message, e);
			throw new IOException(message + ": " + e);
		}

		Element top = document.getDocumentElement();
		// The root tag must be property-definition, otherwise nothing from the file is registered.
		if (!top.getNodeName().equals("property-definition"))
		{
			String message = Messages.getString("PropertyFactory.no.property.definition.element");
			logError(message);
			throw new IOException(message);
		}

		// For each property element
		for (Node child = top.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (!(child instanceof Element) && !child.getNodeName().equals("property"))
				continue; // probably an empty text node

			Element element = (Element) child;
			// DOM getAttribute returns an empty string for a missing attribute, so each emptiness
			// check also catches an absent one.
			String className = element.getAttribute("name");
			if (className.isEmpty())
			{
				String message = Messages.getString("PropertyFactory.invalid.property", className, "name");
				logError(message);
				throw new IOException(message);
			}

			// Checked before any class is loaded, so a name repeated from an earlier file or
			// plug-in fails without creating new instances.
			if (this.definitions.containsKey(className))
				throw new IOException(Messages.getString("PropertyFactory.duplicate.property", className));

			// All four class attributes are required whatever the program type, even though only
			// some of them are loaded.
			if (element.getAttribute("jsclient").isEmpty())
			{
				String message = Messages.getString("PropertyFactory.invalid.property", className, "jsclient");
				logError(message);
				throw new IOException(message);
			}

			if (element.getAttribute("client").isEmpty())
			{
				String message = Messages.getString("PropertyFactory.invalid.property", className, "client");
				logError(message);
				throw new IOException(message);
			}

			if (element.getAttribute("server").isEmpty())
			{
				String message = Messages.getString("PropertyFactory.invalid.property", className, "server");
				logError(message);
				throw new IOException(message);
			}

			if (element.getAttribute("editor").isEmpty())
			{
				String message = Messages.getString("PropertyFactory.invalid.property", className, "editor");
				logError(message);
				throw new IOException(message);
			}

			PropDefinition definition = new PropDefinition();
			definition.plugin = plugin;
			// Records which attribute is being processed so that a failure message names it.
			String errorKey = null;
			try
			{
				errorKey = "jsclient";
				definition.jsClientName = PropDefinition.readClassName(errorKey, element);
				errorKey = "client";
				definition.clientClass = definition.loadClass(classLoader, errorKey, element);
				// Each class needs a no-argument constructor; the new instance is kept in props so
				// rebuildIndex can read its value classes.
				this.props.add(definition.clientClass.getDeclaredConstructor().newInstance());
				errorKey = "server";
				definition.serverClass = definition.loadClass(classLoader, errorKey, element);
				this.props.add(definition.serverClass.getDeclaredConstructor().newInstance());
				// The editor class is loaded only in the editor, so editorClass stays null for
				// client and server factories.
				if (this.programType == EDITOR)
				{
					errorKey = "editor";
					definition.editorClass = definition.loadClass(classLoader, errorKey, element);
					this.props.add(definition.editorClass.getDeclaredConstructor().newInstance());
				}
			}
			catch (Throwable t)
			{
				String message = Messages.getString("PropertyFactory.invalid.property2", className, errorKey);
				logException(message, t);
				throw new IOException(message + ": " + t);
			}
			if (this.definitions.put(className, definition) != null)
				throw new IOException(Messages.getString("PropertyFactory.duplicate.property", className, plugin));
			logDebug(Messages.getString("PropertyFactory.loaded.property.definition", className, definition));
		}

		try
		{
			// Index errors, for example a prop whose getValueClasses array is empty, are logged
			// and reported as an IOException.
			rebuildIndex();
		}
		catch (Exception e)
		{
			String message = Messages.getString("PropertyFactory.error.loading.file");
			logException(message, e);
			throw new IOException(message + ": " + e);
		}
	}

	public PropCnr loadPropTree(PropMgr propMgr, File propTreeFile, boolean initializeMgr) throws IOException, PropException
	{
		logDetail(Messages.getString("PropertyFactory.loading.property.tree"), propTreeFile);
		Document document;
		try
		{
			// Any load failure is reported as an IOException naming the file; a PropException from
			// building the tree passes through unchanged.
			document = XMLUtilities.loadXMLDocument(propTreeFile);
		}
		catch (IOException e)
		{
			String message = Messages.getString("PropertyFactory.load.error", propTreeFile);
			throw new IOException(message, e);
		}
		catch (Exception e)
		{
			String message = Messages.getString("PropertyFactory.load.error", propTreeFile);
			throw new IOException(message, e);
		}

		return loadPropTree(propMgr, document, initializeMgr);
	}

	public PropCnr loadPropTree(PropMgr propMgr, String name, InputStream in, boolean initializeMgr) throws IOException, PropException
	{
		logDetail(Messages.getString("PropertyFactory.loading.property.tree"), name);
		Document document;
		try
		{
			document = XMLUtilities.loadXMLDocument(in);
		}
		catch (IOException e)
		{
			String message = Messages.getString("PropertyFactory.load.error", name);
			throw new IOException(message, e);
		}
		catch (Exception e)
		{
			String message = Messages.getString("PropertyFactory.load.error", name);
			throw new IOException(message, e);
		}

		try
		{
			return loadPropTree(propMgr, document, initializeMgr);
		}
		catch (PropException e)
		{
			// Unlike the File overload, this one also turns a PropException into an IOException
			// that names the stream.
			throw new IOException("Failed loading file '" + name + "': " + e.getMessage(), e);
		}
	}

	/**
	 * Create the associated property tree from the XML description.
	 * 
	 * @param document
	 *            XML Document
	 * @param initializeMgr
	 *            true for the ->REAL<- main PropCnr
	 * @return The main (top-level) container.
	 * @throws IOException
	 * @throws PropException
	 */
	public PropCnr loadPropTree(PropMgr propMgr, Document document, boolean initializeMgr) throws IOException, PropException
	{
		// The root element is built under a temporary PrivProp parent, and the manager is passed
		// down only for the main tree, so only its props receive IInitializePropMgr.initialize.
		GProp<?> topProp = loadPropElement(new PrivProp(Atom.RESOLVE), document.getDocumentElement(), initializeMgr ? propMgr : null);

		// The root must be a container, otherwise a PropException is thrown.
		if (!(topProp instanceof PropCnr))
		{
			String error = Messages.getString("PropertyFactory.top.level.not.container", topProp);
			logError(error);
			throw new PropException(topProp, error);
		}

		// Called only once the whole tree has been built.
		topProp.onPropTreeInitialized();
		return (PropCnr) topProp;
	}

	public GProp<?> loadPropTree(GProp<?> parent, Element element) throws PropException
	{
		// Builds a subtree under an existing parent with no manager and without the
		// onPropTreeInitialized call.
		return loadPropElement(parent, element, null);
	}

	private GProp<?> loadPropElement(GProp<?> parent, Element element, PropMgr propMgr) throws PropException
	{
		GProp<?> prop = null;
		// The element's tag name is the key into definitions.
		String className = element.getNodeName();
		// Get property definition
		PropDefinition definition = this.definitions.get(className);
		if (definition == null)
		{
			String error = Messages.getString("PropertyFactory.class.undefined", className);
			logError(error);
			throw new PropException(parent, error);
		}

		// Does this prop already exist?
		String propName = element.getAttribute("name");
		try
		{
			// EDITOR takes the editor class, SERVER the server class, and CLIENT the client class.
			Class<? extends GProp<?>> propClass = this.programType == EDITOR ? definition.editorClass : this.programType == SERVER ? definition.serverClass : definition.clientClass;
			if (parent instanceof PropCnr)
			{
				// An existing child with the same name is reused and refilled, so loading into an
				// existing container merges instead of duplicating; a child of another class is an
				// error.
				prop = ((PropCnr) parent).getProp(propName);
				if (prop != null && !prop.getClass().equals(propClass))
				{
					String error = "Property " + prop + " is already created in " + parent + ": class is " + prop.getClass().getName() + " instead of " + propClass.getName();
					logError(error);
					throw new PropException(parent, error);
				}
			}
			if (prop == null)
				prop = GProp.newInstance(this.programType == CLIENT, propName, propClass);
			if (propMgr != null && prop instanceof IInitializePropMgr)
				((IInitializePropMgr) prop).initialize(propMgr);
			// Any exception in this block, including the PropException above, is logged and
			// rethrown as a PropException with the class.exception message.
			prop.initializeGProp(element);
		}
		catch (Exception e)
		{
			String message = Messages.getString("PropertyFactory.class.exception", className);
			logException(message, e);
			throw new PropException(parent, message, e);
		}

		if (prop instanceof PropCnr)
		{
			PropCnr container = (PropCnr) prop;
			ArrayList<GProp<?>> elements = new ArrayList<>();

			// Read-only is lifted while children are added and restored once predefined props are
			// in place.
			boolean wasReadOnly = container.isPropReadOnly();
			if (wasReadOnly)
				container.setPropReadOnly(false);

			// Process children elements
			for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
			{
				if (child instanceof Element)
				{
					Element childElement = (Element) child;
					// The container decides which child elements become props; each accepted child
					// is built recursively before the tree is reorganised.
					if (container.shouldCreateProps(childElement))
						elements.add(loadPropElement(container, childElement, propMgr));
				}
			}

			// Editor-only props are kept only when running the Editor.
			boolean keepDesigner = this.programType == EDITOR;

			// Once every element's related prop has been created,
			// reorganise the tree
			for (GProp<?> om : elements)
			{
				// Skip the editor props unless running the Editor
				if (!keepDesigner && om.isPropForEditor())
					continue;

				// Newly created props have no parent yet, reused ones already sit in this
				// container and are left alone, and a prop attached anywhere else is an error.
				PropCnr oldParent = om.getParent();
				if (oldParent == null)
				{
					// Let the container convert the loaded prop
					GProp<?> newProp = container.convertLoadedProp(om);
					// convertLoadedProp may substitute another prop, or return null so the loaded
					// prop is not added.
					if (newProp != null)
						container.setProp(newProp);
				}
				else if (oldParent != container)
				{
					String error = "Property " + om + " already has a parent " + oldParent + " that should have been " + container;
					logError(error);
					throw new PropException(container, error);
				}
			}

			// Provide an opportunity for this container to load default
			// (internal) elements once the XML elements are loaded.
			container.getPredefinedProps();

			if (wasReadOnly)
				container.setPropReadOnly(true);
		}

		return prop;
	}

	/**
	 * Creates the class name map for the client side.
	 * 
	 * @param jsClient
	 *            true for the IJSClient
	 * @return An hashmap containing className -> className mappings that relate
	 *         the (Server) name to the (Client) name.
	 */
	public HashMap<String, String> createClientClassNameMap(boolean jsClient)
	{
		HashMap<String, String> map = new HashMap<>(64);
		for (PropDefinition def : this.definitions.values())
		{
			// The key is the class used by this factory's program type; the value is the JS client
			// name or the client class name.
			String refName = this.programType == SERVER ? def.serverClass.getName() : this.programType == CLIENT ? def.clientClass.getName() : def.editorClass.getName();
			String altName = jsClient ? def.jsClientName : def.clientClass.getName();
			// Identity pairs are skipped; if two definitions share a key, the first one met in
			// HashMap order wins. For example, a server factory with server class S and client
			// class C gets S mapped to C.
			if (!altName.equals(refName))
				map.putIfAbsent(refName, altName);
		}

		return map;
	}

	// Maps the editor class names to the server class names and back.
	public HashMap<String, String> createEditorServerClassNameMap()
	{
		HashMap<String, String> map = new HashMap<>(64);
		for (PropDefinition def : this.definitions.values())
		{
			// Fails with a NullPointerException unless editor classes were loaded, which only
			// happens in the editor.
			String editorName = def.editorClass.getName();
			String serverName = def.serverClass.getName();
			if (!editorName.equals(serverName))
			{
				// Both directions are stored, so a differing pair E and S adds two entries.
				map.put(serverName, editorName);
				map.put(editorName, serverName);
			}
		}

		return map;
	}

	public Document createDocument(PropCnr root)
	{
		// Only an editor in Designer run mode, or a server in a server or Designer run mode, may
		// serialize; a client factory is always rejected.
		if (this.programType == EDITOR)
		{
			if (!RunMode.isDesignerRunMode())
				throw new IllegalStateException("Program type " + this.programType + " is not the Designer");
		}
		else if (this.programType == SERVER)
		{
			if (!RunMode.isAnyServerRunMode() && !RunMode.isDesignerRunMode())
				throw new IllegalStateException("Program type " + this.programType + " is not the Server (or Designer)");
		}
		else
		{
			throw new IllegalStateException("Program type " + this.programType + " is not allowed to create documents");
		}

		if (!root.shouldSerializeToXML(this.programType))
			throw new InternalError("createDocument called for non-XML-serializable property: " + root);

		DocumentBuilder db;
		try
		{
			db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		}
		catch (ParserConfigurationException e)
		{
			throw new InternalError(Messages.getString("XMLUtilities.jaxp.parser.error", e));
		}

		Document document = db.newDocument();
		// The editor flag makes serializeProp match editor classes; otherwise server classes are
		// matched.
		document.appendChild(serializeProp(document, root, root, this.programType == EDITOR));
		return document;
	}

	private Element serializeProp(Document document, GProp<?> prop, PropCnr root, boolean editor)
	{
		Element element;

		Class<?> propClass = prop.getClass();
		String className = null;
		// Find the right className for serialization
		// It is the name of the property definition tag which represents this class.
		// The jsClient field is unused here.
		for (Map.Entry<String, PropDefinition> entry : this.definitions.entrySet())
		{
			PropDefinition def = entry.getValue();
			// Each definition is scanned in turn; a prop matches only when both its class and its
			// constraints equal the definition's.
			if (propClass.equals(editor ? def.editorClass : def.serverClass))
			{
				String constraints = prop.getConstraints();
				// Null constraints are treated as empty, so they match a definition whose
				// constraints are empty.
				if (constraints == null)
					constraints = "";
				if (!def.constraints.equals(constraints))
					continue;
				className = entry.getKey();
				element = document.createElement(className);
				element.setAttribute("name", prop.getPropName());
				if (def.plugin != null)
					element.setAttribute("plugin", def.plugin);

				prop.initializeGElement(element);

				if (prop instanceof PropCnr)
				{
					PropCnr op = (PropCnr) prop;
					for (GProp<?> child : op.getProps())
					{
						// A child is written only when both the container and the child itself
						// agree it should be serialized for this program type.
						if (!op.shouldSerializeToXML(this.programType, child))
							continue;

						if (child.shouldSerializeToXML(this.programType))
							element.appendChild(serializeProp(document, child, root, editor));
					}
				}
				return element;
			}
		}

		StringWriter buf = new StringWriter();
		PrintWriter out = new PrintWriter(buf);
		root.list(out);

		// The partial XML is best effort; if rendering fails, the message carries only the tree
		// listing.
		String xml = "";
		try
		{
			xml = "\nXML = " + XMLUtilities.getXMLDocument(document);
		}
		catch (Exception e)
		{
			// Ignore
		}
		throw new InternalError("No matching Element tagName found for class " + propClass + ":\nTree = " + buf.toString() + xml);
	}

	public synchronized boolean isPlugInRegistered(String plugin)
	{
		return this.plugins.containsKey(plugin);
	}

	public synchronized void registerPlugIn(String plugin, URL file, ClassLoader classLoader, IPluginDescriptor<?> descriptor) throws IOException
	{
		// Registering a name that is already present does nothing, and the descriptor is recorded
		// only after loadDefinitions succeeds.
		if (!this.plugins.containsKey(plugin))
		{
			logInfo(Messages.getString("PropertyFactory.register.plugin", plugin, file));
			Validator validator = getValidator();
			loadDefinitions(plugin, file, validator, classLoader);
			this.plugins.put(plugin, descriptor);
		}
	}

	public synchronized IPluginDescriptor<?>[] getLoadedPlugins()
	{
		// Copy the descriptors into a new array.
		return this.plugins.values().toArray(new IPluginDescriptor[this.plugins.size()]);
	}

	/**
	 * @param plugins
	 *            The requested plug-in names separated by ,
	 * @return The descriptors of the requested plug-ins, in the requested order.
	 * @throws IOException
	 */
	public List<IPluginDescriptor<?>> getLoadedPlugins(String plugins) throws IOException
	{
		ArrayList<IPluginDescriptor<?>> ids = new ArrayList<>();
		// A null or empty string gives an empty list.
		if (plugins != null && !plugins.isEmpty())
		{
			// A linked set drops repeated names but keeps first-seen order, so "a,b,a" yields the
			// descriptors for a then b; tokens are not trimmed, so "a, b" looks up " b".
			LinkedHashSet<String> pluginNames = new LinkedHashSet<>();
			StringTokenizer st = new StringTokenizer(plugins, ",");
			while (st.hasMoreTokens())
				pluginNames.add(st.nextToken());
			// Prepare the plugin descriptor array
			synchronized (this)
			{
				for (String pluginName : pluginNames)
				{
					// The first name that is not registered aborts the whole call with an
					// IOException.
					IPluginDescriptor<?> pluginDescriptor = this.plugins.get(pluginName);
					if (pluginDescriptor != null)
						ids.add(pluginDescriptor);
					else
						throw new IOException("Plug-in descriptor '" + pluginName + "' is not loaded");
				}
			}
		}
		return ids;
	}

	public synchronized PropMgr createPropertyManager(int messageIdBase, Map<String, String> clientClassNameMap)
	{
		// Uses the class-name index as it stands, so definitions should be loaded before managers
		// are created.
		return new PropMgr(this.propClassesByName, messageIdBase, clientClassNameMap);
	}

	private void logError(String message)
	{
		ILog.log(1, getClass(), message);
	}

	private void logException(String message, Throwable throwable)
	{
		ILog.log(1, getClass(), message, throwable);
	}

	private void logInfo(String message)
	{
		ILog.log(3, getClass(), message);
	}

	private void logDebug(String message)
	{
		ILog.log(7, getClass(), message);
	}

	private void logDetail(String message, Object details)
	{
		ILog.log(7, getClass(), message, details);
	}

	public GProp<?> createProp(String propName, Atom atom)
	{
		// Only an editor factory may create props this way.
		if (this.programType != EDITOR)
			throw new InternalError("Not the Editor");
		try
		{
			return this.definitions.get(propName).instantiate(atom);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any failure is printed and rethrown as an InternalError.
			throw new InternalError(e.getMessage(), e);
		}
	}

	public static synchronized void setDesignerInterface(IPropFactory interf)
	{
		// A second call, or a call outside Designer run mode, throws InternalError.
		if (PropFactory.designerInterface != null || !RunMode.isDesignerRunMode())
			throw new InternalError("Only once for Designer!");
		PropFactory.designerInterface = interf;
	}

	public static void processQueryDesignerProps(PropReference ref, GEvent event)
	{
		// Ask the Designer
		PropFactory.designerInterface.processQueryDesignerProps(ref, event);
	}

	/**
	 * One value class of a prop together with its position in that prop's getValueClasses array.
	 */
	static class ValueEntry implements Comparable
	{
		final Class<?> valueClass;
		final int index;
		final GProp<?> prop;

		ValueEntry(Class<?> valueClass, int index, GProp<?> prop)
		{
			this.valueClass = valueClass;
			this.index = index;
			this.prop = prop;
		}

		public int compareByClass(ValueEntry other)
		{
			// Order by value class name, then by index
			int diff = this.valueClass.getName().compareTo(other.valueClass.getName());
			if (diff == 0)
				diff = this.index - other.index;
			return diff;
		}

		boolean isDuplicate(ValueEntry other)
		{
			// Compares class names rather than Class objects, so equal names from different
			// loaders still count as duplicates.
			return other != null && this.valueClass.getName().equals(other.valueClass.getName()) && this.index == other.index
					&& this.prop.getClass().getName().equals(other.prop.getClass().getName());
		}

		@Override
		public String toString()
		{
			return this.valueClass.getName() + " <-> " + this.prop.getClass().getName();
		}

		@Override
		public int compareTo(Object o)
		{
			// Casts its argument to ValueEntry, so comparing against any other type throws
			// ClassCastException.
			return compareByClass((ValueEntry) o);
		}
	}
}
