package com.galvedor.server.prop;

import com.galvedor.comm.IPortController;
import com.galvedor.comm.PortConfig;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IWebServerPortConfig;
import com.galvedor.prop.PKCS12IdentityProp;
import com.galvedor.prop.PasswordProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.server.acme.LetsEncryptDomain;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

/**
 * Properties for one HTTP / HTTPS Web Server listening port.
 */
@SuppressWarnings("serial")
public class WebServerPortConfig
	extends PropCnr
	implements IWebServerPortConfig
{
	/**
	 * Default constructor.
	 */
	public WebServerPortConfig()
	{
	}

	public WebServerPortConfig(Atom name)
	{
		super(name);
	}

	@Override
	protected GProp<?> convertLoadedProp(GProp<?> gProp)
		throws PropException
	{
		String name = gProp.getPropName();
		// A loaded "port.start" is kept under PORT. "port.end" returns null and is not converted.
		if (name.equals("port.start"))
			gProp.renameProp2(Atom.get(PORT));
		else if (name.equals("port.end"))
			return null;
		
		return gProp;
	}

	@Override
    public String getType()
    {
		return isLocalHTTP() ? "HTTP" : "HTTPS";
    }

	/**
	 * The un-secure http request must be done through a front-end that converts it to https before
	 * forwarded it to this port.
	 * 
	 * @return true if the un-secure http requests to this port are redirected through a front-end
	 */
    @Override
    public boolean isFrontEndSecured()
    {
        return getBool(FRONT_END_SECURED);
    }

    @Override
    public String getDescription()
    {
    	String description = getString(Atom.DESCR);
    	return description == null || description.isEmpty() ? null : description;
    }

    @Override
    public String getPortDescription()
    {
    	int port = getPort();

    	StringBuilder sb = new StringBuilder();
    	
		sb.append("Port ").append(port).append(", ").append(getType());
		
    	String bindAddress = getBindAddress();
    	if (bindAddress != null)
    		sb.append(", bind ").append(bindAddress);

		if (isFrontEndSecured())
			sb.append(", front-end secured");

		String externalHostName = getExternalHostName();
    	if (externalHostName != null)
    		sb.append(", external host name ").append(externalHostName);
    	
    	int externalPort = getExternalPort();
    	if (externalPort > 0)
    		sb.append(", external port ").append(externalPort);
    	
    	Set<String> domainNames = getDomainNamesSet();
    	int cnt = domainNames.size();
    	// One domain is written as "domain x"; several are joined with spaces after "domains".
    	if (cnt == 1)
    		sb.append(", domain ").append(domainNames.iterator().next());
    	else if (cnt > 1)
    		sb.append(", domains ").append(domainNames.stream().collect(Collectors.joining(" ")));
    	
    	String description = getDescription();
    	if (description != null)
    		sb.append(", description ").append(description);
    	
    	return sb.toString();
    }

	/**
	 * @see java.lang.Object#clone()
	 */
	@Override
	public WebServerPortConfig clone()
	{
		try
		{
			WebServerPortConfig clone = (WebServerPortConfig)super.clone();
			// The clone starts with no runtime properties, so it never shares the original's map.
			// setProperty creates a new map when needed.
			clone.properties = null;
			return clone;
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError("Shouldn't be", e);
		}
	}

	/**
	 * @return the listening port of this port instance or port session
	 */
	@Override
	public int getPort()
	{
		int port = getInt(PORT);
		// Values outside 1..65534 fall back to 80 for HTTP and 443 for HTTPS. For example, 0 on
		// HTTPS gives 443.
		return port <= 0 || port >= 0xFFFF ? (isLocalHTTP() ? 80 : 443) : port;
	}
	
	/**
	 * @return true if the server should use HTTP 2 for this port.
	 */
	@Override
	public boolean useHTTP2()
	{
		return getBool(HTTP2, true);
	}
	
	/**
	 * @return true if HTTP/3 is enabled for this port.
	 */
	@Override
	public boolean useHTTP3()
	{
		// HTTP/3 is only on when HTTP/2 is also on. HTTP2 defaults to true, HTTP3 to false.
		return useHTTP2() && getBool(HTTP3);
	}
	
	@Override
	public int getUDPPort()
	{
		int port = getInt(UDP_PORT);
		// Without a valid UDP port, the listening port is reused, so HTTP/3 shares the TCP port
		// number.
		return port <= 0 || port >= 0xFFFF ? getPort() : port;
	}
	
	/**
	 * @return the protocol to accept: 0 for both TCP/IPv4 and TCPIPv6 ,1 for TCP IPv4 only.
	 */
	@Override
	public int getProtocol()
	{
		int protocol = getInt(PROTOCOL, 0);
		// Only 0 and 1 are accepted. Any other value reads as 0.
		return protocol < 0 || protocol > 1 ? 0 : protocol;
	}

	/**
	 * @return the bind address of this port instance or null if no specific address is specified.
	 */
	@Override
	public String getBindAddress()
	{
		String bindAddress = getString(BIND_ADDRESS);
		return bindAddress == null || bindAddress.isEmpty() ? null : bindAddress;
	}
	
	@Override
	public String getExternalHostName()
	{
		String hostName = getString(EXTERNAL_HOST_NAME);
		return hostName == null || hostName.isEmpty() ? null : hostName;
	}

	@Override
	public int getExternalPort()
	{
		int externalPort = getInt(EXTERNAL_PORT);
		// 0 means no external port. getPortDescription then leaves it out.
		return externalPort <= 0 || externalPort >= 0xFFFF ? 0 : externalPort;
	}

	/**
	 * @return password to the key store, or null if none is set.
	 */
	@Override
	public String getKeyStorePassword()
	{
		PasswordProp idPassword = getProp(ID_PASSWORD, PasswordProp.class);
		return idPassword == null ? null : idPassword.getPropValue();
	}

	/**
	 * @return the register certificates and private keys for this port.
	 */
	@Override
	public KeyStore getKeyStore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableEntryException
	{
		return getKeyStore(null);
	}

	/**
	 * @return the register certificates and private keys for this port.
	 */
	@Override
    public KeyStore getKeyStore(StringBuilder passwordHolder) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableEntryException
	{
		// Use Let's Encrypt if only one domain name registered.
		Set<String> letsEncryptdomainNames = new HashSet<>(getLetsEncryptDomainNamesSet());
		Set<String> httpsDomainNames = new HashSet<>(getDomainNamesSet());
		// Leaves only the domains that no Let's Encrypt certificate covers.
		httpsDomainNames.removeAll(letsEncryptdomainNames);
		
		// Exactly one Let's Encrypt domain and no other domain: that domain's key store is
		// returned as is, and its own password fills passwordHolder.
		if (letsEncryptdomainNames.size() == 1 && httpsDomainNames.isEmpty())
		{
			String domainName = letsEncryptdomainNames.iterator().next();
			LetsEncryptDomain letsEncryptDomain = getLetsEncryptDomain(domainName);
			return letsEncryptDomain == null ? null : letsEncryptDomain.getKeyStore(passwordHolder);
		}

		PKCS12IdentityProp idPKCS12 = getProp(ID_PKCS12, PKCS12IdentityProp.class);
		
		String keyStorePassword = getKeyStorePassword();
		// The PKCS12 identity is opened only when a password is set. Otherwise DEFAULT_PASSWORD
		// protects the entries added below. The null check must happen before the default is
		// assigned.
		KeyStore keyStore = keyStorePassword == null ? null : idPKCS12.getKeyStore(keyStorePassword.toCharArray());
		if (keyStorePassword == null)
			keyStorePassword = DEFAULT_PASSWORD;

		// Add all the domain names certificates
		if (!letsEncryptdomainNames.isEmpty())
		{
			Set<String> aliases = new HashSet<>();
			// Seed with existing aliases so added entries never overwrite entries from the PKCS12
			// identity.
			if (keyStore != null)
				aliases.addAll(Collections.list(keyStore.aliases()));
			else
			{
				// Create an empty key store
				keyStore = KeyStore.getInstance("PKCS12");
				// A new KeyStore must be loaded, here as empty, before setEntry can be called.
				keyStore.load(null, null);
			}

			KeyStore.PasswordProtection keyStorePasswordProtection = new KeyStore.PasswordProtection(keyStorePassword.toCharArray());

			for (LetsEncryptDomain domain : getLetsEncryptDomains())
			{
				StringBuilder sb = new StringBuilder();
				KeyStore entryKeyStore = domain.getKeyStore(sb);
				if (entryKeyStore == null)
					continue;
				
				// Entries are read with each domain's own password and stored again under the
				// port's password.
				KeyStore.PasswordProtection passwordProtection = new KeyStore.PasswordProtection(sb.toString().toCharArray());

				Iterator<String> aliasesIterator = Collections.list(entryKeyStore.aliases()).iterator();
				while (aliasesIterator.hasNext())
				{
					String alias = aliasesIterator.next();
					KeyStore.Entry entry = entryKeyStore.getEntry(alias, passwordProtection);
					
					// Avoid duplicates
					String name = domain.getDomain().replace('*', 'X');
					alias = name;
					for (int cnt = 2; !aliases.add(alias); cnt++)
						alias = name + '-' + cnt;
					
					keyStore.setEntry(alias, entry, keyStorePasswordProtection);
				}
			}
		}
		
		// The holder gets the password that protects the returned entries, which may be
		// DEFAULT_PASSWORD.
		if (passwordHolder != null)
		{
			passwordHolder.setLength(0);
			passwordHolder.append(keyStorePassword);
		}

		return keyStore;
	}

	/**
	 * @param name a non <code>null</code> name for this property
	 * @param value a non <code>null</code> {@link Serializable} value, or <code>null</code> to
	 *            remove its value.
	 * @param type the Class of the object
	 * @return the specified <code>type</code> of the previous value, or <code>null</code> if none
	 *         existed.
	 * @throws ClassCastException if the previous value was not instance of the specified class
	 * @throws NullPointerException if the value is not <code>null</code> while the type is.
	 */
	@Override
    public synchronized <T> T setProperty(String name, T value, Class<T> type)
    	throws ClassCastException
    {
    	// A removal on an empty config creates no map.
    	if (properties == null)
    	{
    		if (value == null)
    			return null;
    		
    		properties = new HashMap<>();
    	}
    	
    	// The previous value is cast to type. A mismatch throws ClassCastException even though the
    	// map has already changed.
    	return type.cast(
    		value != null ?
	    		properties.put(name, value) :
	    		properties.remove(name));		
    }

	@Override
    public synchronized <T> T getProperty(String name, Class<T> type)
    	throws ClassCastException
    {
    	return type.cast(properties == null ? null : properties.get(name));		
    }

	public String getDomainNames()
	{
		String domainNames = getString(DOMAIN_NAMES);
		return domainNames == null ? null : domainNames.trim().toLowerCase();
	}

	public Set<String> getDomainNamesSet()
	{
    	String domainNames = getDomainNames();
    	if (domainNames == null || domainNames.isEmpty())
    		return Collections.emptySet();

    	LinkedHashSet<String> domains = new LinkedHashSet<>();

        // Comma separated; blank entries are skipped and order is kept. Duplicates collapse: "
        // A.com, ,b.com,a.com" gives [a.com, b.com].
        StringTokenizer st = new StringTokenizer(domainNames, ",");
        while (st.hasMoreTokens())
        {
            String domain = st.nextToken().trim();
            if (!domain.isEmpty())
            	domains.add(domain);
        }
        
        return domains;    	
	}
	
	@Override
	public String getLetsEncryptDomainNames()
	{
		String domainNames = getString(LETS_ENCRYPT_DOMAINS);
		return domainNames == null ? null : domainNames.trim().toLowerCase();
	}
	
	@Override
	public Set<String> getLetsEncryptDomainNamesSet()
	{
		LinkedHashSet<String> letsEncryptDomains = new LinkedHashSet<>();
    	String domainNames;
		if ((domainNames = getLetsEncryptDomainNames()) != null)
    	{
	        StringTokenizer st = new StringTokenizer(domainNames, ",");
	        while (st.hasMoreTokens())
	        {
	            String domain = st.nextToken().trim();
	            if (!domain.isEmpty())
	            	letsEncryptDomains.add(domain);
	        }
    	}

		return letsEncryptDomains;
	}

	public LetsEncryptDomain getLetsEncryptDomain(String name)
	{
		PropCnr cnr = getParent();
		// Let's Encrypt domains are props of the parent container, looked up by domain name.
		// Without a parent there are none.
		return cnr == null ? null : cnr.getProp(name, LetsEncryptDomain.class);
	}
	
	public LetsEncryptDomain[] getLetsEncryptDomains()
	{
		ArrayList<LetsEncryptDomain> list = new ArrayList<>();
		PropCnr cnr = getParent();
		if (cnr != null)
			for (String domainName : getLetsEncryptDomainNamesSet())
			{
				LetsEncryptDomain letsEncryptDomain = cnr.getProp(domainName, LetsEncryptDomain.class);
				// Names with no matching domain prop are skipped, so the array can be shorter than
				// the name set.
				if (letsEncryptDomain != null)
					list.add(letsEncryptDomain);
			}
		
		return list.toArray(new LetsEncryptDomain[list.size()]);
	}
	
	@Override
    public void setConfig(PortConfig portConfig)
    {
		this.portConfig = portConfig;
    }

	public void restartConnector()
	{
		// The field is read once so the null check and the call use the same reference.
		PortConfig portConfig = this.portConfig;
		if (portConfig != null)
			portConfig.restartConnector();
	}
	
	public IPortController getController()
	{
		PortConfig portConfig = this.portConfig;
		return portConfig == null ? null : portConfig.controller;
	}

	/**
	 * @return A non <code>null</code> list of SSL protocols to exclude, selected by the
	 *         {@link #EXCLUDE_TLS_VERSION} value clamped to 0..2 (default 2).
	 */
	@Override
	public String[] getExcludedSecureProtocols()
	{
		// Clamped index: 5 gives 2, which excludes TLSv1 and TLSv1.1; -1 gives 0, which excludes
		// nothing.
		int excludeTSLValue = Math.min(2, Math.max(0, getInt(EXCLUDE_TLS_VERSION, 2)));
		return (String[])excludedProtocolSets[excludeTSLValue];
	}

	// Some names for use in the property configuration file(s)
	public static final String PORT = "port";

	public static final String PROTOCOL = "protocol";

	public static final String HTTP2 = "http2";
	
	public static final String HTTP3 = "http3";
	
	public static final String BIND_ADDRESS = "bindAddress";

	public static final String FRONT_END_SECURED = "frontEndSecured";

	public static final String EXTERNAL_HOST_NAME = "externalHostName";

	public static final String UDP_PORT = "udpPort";

	public static final String EXTERNAL_PORT = "externalPort";

	public static final String ID_PKCS12 = "idPKCS12";
	
	public static final String ID_PASSWORD = "idPassword";
	
	public static final String DOMAIN_NAMES = "domainNames";
	
	public static final String LETS_ENCRYPT_DOMAINS = "letsEncryptDomain";

	public static final String DEFAULT_PASSWORD = "changeit";

	public static final String EXCLUDE_TLS_VERSION = "excludeTLSVersion";

	private static final Object excludedProtocolSets[] =
	{
		// 0: exclude nothing
		new String[] {},
		// 1: exclude TLSv1
		new String[] { "TLSv1" },
		// 2: exclude TLSv1 and TLSv1.1
		new String[] { "TLSv1", "TLSv1.1" },
	};
	
	private HashMap<String, Object> properties;

	private PortConfig portConfig;
}
