package com.galvedor.server.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropRoot;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.StringMapProp;
import com.galvedor.server.ServerShell;

import java.io.File;
import java.io.IOException;

/**
 * Server properties
 *
 */
public class ServerProps extends PropCnr implements IPropRoot
{
	/**
	 * @return new server properties for the specified property manager.
	 */
	public static ServerProps createServerProps(PropMgr propMgr)
	{
		ServerProps props = new ServerProps(Atom.SERVER, propMgr);
		
		// Clears change flags left by adding the predefined props, so a fresh tree starts with no
		// changes.
		props.resetChangedTree();	// initially nothing has changed, may be useful to save a new property file
		return props;
	}

	/**
	 * Default Constructor
	 */
	public ServerProps()
	{
		// With this constructor getPropRootPropMgr returns null.
		propMgr = null;
	}
	protected ServerProps(Atom name, PropMgr propMgr)
	{
		super(name);
		
		this.propMgr = propMgr;
	}

	/**
	 * Override this because this prop must not be saved as an XMl file.
	 */
	@Override
	protected boolean shouldSerializeToXML(int ser)
	{
		return false;
	}

	/**
	 * @return the tag name of this property. Should be unique with only one root for now.
	 */
	@Override
	public String getRootName(GProp<?> prop)
	{
		return "";
	}

	/**
	 * @return the root from a node name that must have been returned by {@link #getRootName(GProp)}.  Returns
	 * <code>null</code> if the name is invalid.
	 */
	@Override
	public PropCnr getRootFromName(GProp<?> prop, String name)
	{
		// Only the empty name resolves to this root, matching the empty string from getRootName;
		// null or any other name gives null.
		return name != null && name.isEmpty() ? this : null;
	}

	/**
	 * @return <code>true</code> because this class is a prop root.
	 */
	@Override
	public final boolean isPropRoot()
	{
		return true;
	}

	/**
	 * @return true when changes to this property tree are allowed.
	 */
	@Override
	protected boolean isPropRootTreeModificationsAllowed()
	{
		// Once disposed, the tree refuses modifications and prop references.
		return !isDisposed();
	}

	/**
	 * @return true if the tree is valid for using JPropReferences to its properties.
	 */
	@Override
	public final boolean isPropReferenceTreeValid()
	{
		return !isDisposed();
	}

	/**
	 * @return the {@link PropMgr} for this root.
	 */
	@Override
	public final PropMgr getPropRootPropMgr()
	{
		return propMgr;
	}

	/**
	 * Subclasses can override this to supply their own settings type; addPredefinedProps adds
	 * whatever it returns.
	 */
	protected ServerSettings createServerSettings()
	{
		return new ServerSettings(Atom.SETTINGS);
	}

	/**
	 * Adds all the predefined properties to this properties.
	 * 
	 * @throws PropException when one of the predefined properties have a problem with its name
	 *             or its value.
	 */
	@Override
	protected void addPredefinedProps()
		throws PropException
	{
		super.addPredefinedProps();

		// These atoms must match the ones getPredefinedProps reads back, or the fields stay null
		// after a reload.
		envProps = maybeAddProp(new EnvProps(Atom.ENV));
		serverSettings = maybeAddProp(createServerSettings());
	}

	/**
	 * Retrieves all the predefined properties previously added to this property
	 */
	@Override
	protected void getPredefinedProps()
	{
		super.getPredefinedProps();

		envProps = getProp(Atom.ENV, EnvProps.class);
		serverSettings = getProp(Atom.SETTINGS, ServerSettings.class);
	}

	@Override
	public ServerProps clone()
	{
		try
		{
			return (ServerProps)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError("Shouldn't be", e);
		}
	}

	@Override
	public EnvProps getEnvironment()
	{
		return envProps;
	}

	public StringMapProp getServerEnv()
	{
		return envProps.getServerEnv();
	}

	public StringMapProp getClientEnv()
	{
		return envProps.getClientEnv();
	}

	public ServerSettings getServerSettings()
	{
		return serverSettings;
	}

	public ServerSettings loadServerSettings(ServerShell serverShell, File settingsPropFile)
		throws IOException, PropException
	{
		GProp<?> gProp = serverShell.loadFile(settingsPropFile);
		if (!(gProp instanceof ServerSettings))
			throw new PropException(this, "File '" + settingsPropFile.getAbsolutePath() + "' is not a Server Settings property file");
		
		ServerSettings newServerSettings = (ServerSettings)gProp;
		// The loaded file may carry another name. Renaming first makes the new settings sit under
		// the same atom that getPredefinedProps looks up.
		newServerSettings.renameProp(Atom.SETTINGS);

		// Remove the old settings before adding, so only one prop is held under Atom.SETTINGS. The
		// field is updated only after the swap, so getServerSettings returns the new settings once
		// they are in the tree.
		removeProp2(Atom.SETTINGS);
		addProp2(newServerSettings);
		serverSettings = newServerSettings;
		
		return newServerSettings;
	}

	private final PropMgr propMgr;

	protected EnvProps envProps;

	protected ServerSettings serverSettings;
}
