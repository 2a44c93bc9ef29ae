package com.galvedor.prop;

/**
 * The root container of the property tree shared by a client and the server for one client session: it holds
 * the environment ({@link EnvProps}: client and server environment variables, geolocation, ...) and the UI
 * property containers of the application. The client creates it and sends it completely to the server.
 */
public class ClientProps extends PropCnr implements IPropRoot, IInitializePropMgr
{
	private PropMgr propMgr;
	private EnvProps envProps;

	public ClientProps()
	{
	}

	@Override
	public void initialize(PropMgr mgr)
	{
		this.propMgr = mgr;
	}

	/**
	 * @return the {@link PropMgr} of this root.
	 */
	@Override
	public final PropMgr getPropRootPropMgr()
	{
		return propMgr;
	}

	@Override
	protected void addPredefinedProps()
		throws PropException
	{
		super.addPredefinedProps();
		envProps = maybeAddProp(new EnvProps(Atom.ENV));
	}

	@Override
	protected void getPredefinedProps()
	{
		super.getPredefinedProps();
		envProps = getProp(Atom.ENV, EnvProps.class);
	}

	/**
	 * @return the environment properties of the client session.
	 */
	@Override
	public EnvProps getEnvironment()
	{
		EnvProps env = envProps;
		return (env!=null) ? env : getProp(Atom.ENV, EnvProps.class);
	}

	/**
	 * @return the client environment variables
	 */
	public StringMapProp getClientEnv()
	{
		EnvProps env = getEnvironment();
		return (env!=null) ? env.getClientEnv() : null;
	}

	/**
	 * Sets the UI themes the client applies, see {@link com.galvedor.prop.ui.device.GThemes#toClientThemesString()}.
	 *
	 * @param themes The client themes string
	 * @return If the themes were modified
	 */
	public boolean setUIThemes(String themes)
	{
		return setString(Atom.THEMES, themes);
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
	 * @return the root from a node name that must have been returned by {@link #getRootName(GProp)}.
	 *         Returns <code>null</code> if the name is invalid.
	 */
	@Override
	public PropCnr getRootFromName(GProp<?> prop, String name)
	{
		return name!=null&&name.isEmpty() ? this : null;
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
		return !isDisposed();
	}

	/**
	 * @return true if the tree is valid for using references to its properties.
	 */
	@Override
	public final boolean isPropReferenceTreeValid()
	{
		return !isDisposed();
	}

	/**
	 * This root is never saved as an XML file.
	 */
	@Override
	protected boolean shouldSerializeToXML(int programType)
	{
		return false;
	}
}
