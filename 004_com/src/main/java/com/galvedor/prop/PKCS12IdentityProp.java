package com.galvedor.prop;

import com.galvedor.Utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

/**
 * Byte array property holding a PKCS#12 {@link KeyStore} identity, stored as a zero-terminated
 * UTF-8 description followed by the key store bytes.
 */
public class PKCS12IdentityProp
extends ByteArrayProp
{
	// Cached key managers, reset whenever the property value is set
	private KeyManager[] keyManagers;
	
	protected PKCS12IdentityProp() {}
	
	/**
	 * @param sessionAtom The atom of this property
	 */
	public PKCS12IdentityProp(Atom sessionAtom)
	{
		super(sessionAtom);
	}
	
	@Override
	public PKCS12IdentityProp clone()
	{
		return (PKCS12IdentityProp)super.clone();
	}
	
	@Override
	public boolean setPropValue(byte[] newValue)
	{
		// Cleared before storing so that cached key managers never outlive the bytes they came
		// from.
		keyManagers = null;
		return super.setPropValue(newValue);
	}
	
	/**
	 * Create a property value from a PKCS#12 identity file.
	 * 
	 * @param fileName The file to create the property value with
	 * @param password The password to view its content
	 * @return If the property value was modified
	 * 
	 * @throws IOException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws UnrecoverableKeyException
	 * @throws FileNotFoundException
	 */
	public boolean setIdentity(String fileName, char[] password)
	throws FileNotFoundException, IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException
	{
		File fileKeystore = new File(fileName);
		if(!fileKeystore.exists())
			throw new FileNotFoundException(fileKeystore.getAbsolutePath());
		
		KeyStore keystore = KeyStore.getInstance("PKCS12");
		byte[] keyData, byteView = null;
		String identity = "File name '"+fileName+"'";
		try(FileInputStream is = new FileInputStream(fileName))
		{
			// available() is taken as the file length and must equal it, and a single read must
			// return every byte; otherwise IOException is thrown.
			int fileLength = is.available();
			if(fileLength!=fileKeystore.length())
				throw new IOException("Different file size and data");
			
			keyData = new byte[fileLength];
			if(is.read(keyData)!=fileLength)
				throw new IOException("Different file size and data");
			
			// Try to find a proper identity name
			keystore.load(new ByteArrayInputStream(keyData), password);
			// The first alias with a key or a certificate ends the search. Its alias, subject, key
			// algorithm and creation date form the description.
			Enumeration<String> aliasEnumeration = keystore.aliases();
			while(aliasEnumeration.hasMoreElements())
			{
				String aliasName = aliasEnumeration.nextElement();
				Certificate certificate = keystore.getCertificate(aliasName);
				if(certificate!=null&&certificate instanceof X509Certificate)
				{
					X509Certificate x509Certificate = (X509Certificate)certificate;
					identity = "Alias \""+aliasName+"\", "+x509Certificate.getSubjectX500Principal().getName();
				}
				Key certificateKey = keystore.getKey(aliasName, password);
				if(certificateKey!=null)
				{
					identity = (certificate==null)?("Alias \""+aliasName+"\": "):(identity+", ");
					identity += certificateKey.getAlgorithm()+" Private Key, Creation Date "+keystore.getCreationDate(aliasName);
					break;
				}
				if(certificate!=null)
				{
					identity += ", Creation Date "+keystore.getCreationDate(aliasName);
					break;
				}
			} // while
			
			byteView = identity.getBytes(Utilities.UTF8);
			// UTF-8 yields zero bytes only for U+0000. Replacing them with spaces keeps the first
			// zero as the separator.
			for(int i = byteView.length; --i>=0;)
			{
				// Ensure UTF8-encoded identity does not have zeros
				if(byteView[i]==0)
					byteView[i] = 0x20;
			}
		} // try
		
		// Layout: description bytes, one 0x00 separator, then the PKCS#12 bytes exactly as read
		// from the file.
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		output.write(byteView);
		output.write(0x00); // identity separator
		output.write(keyData);
		
		// store into 'this' property
		boolean changed = setPropValue(output.toByteArray());
		
		// Must come after setPropValue, which clears keyManagers.
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagerFactory.init(keystore, password);
		
		keyManagers = keyManagerFactory.getKeyManagers();
		return changed;
	}
	
	public KeyManager[] getKeyManagers(char[] password)
	throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException
	{
		KeyManager[] keyManagers;
		// Once cached, the managers are returned without using password. The cache is cleared only
		// by setPropValue.
		if((keyManagers = this.keyManagers)==null)
		{
			KeyStore keystore = getKeyStore(password);
			if(keystore==null)
				return null;
			
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagerFactory.init(keystore, password);
			
			keyManagers = keyManagerFactory.getKeyManagers();
			this.keyManagers = keyManagers;
		}
		return keyManagers;
	}
	
	public String getIdentityDescription()
	{
		byte[] propValue = getByteArray();
		if(propValue!=null)
		{
			int index = 0;
			// Expects at least one zero byte, since the description ends at the first one.
			for(; propValue[index]!=0x00; index++);
			return new String(propValue, 0, index, Utilities.UTF8);
		}
		return null;
	}
		
	/**
	 * @param password The password to view the identity properties
	 * @return The key store from the property's bytes
	 * 
	 * @throws IOException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 */
	public KeyStore getKeyStore(char[] password)
	throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
	{
		byte[] propValue = getByteArray();
		if(propValue==null)
			return null;
		
		KeyStore keystore = KeyStore.getInstance("PKCS12");
		ByteArrayInputStream input = new ByteArrayInputStream(propValue);
		while(input.read()>0); // skip description
		keystore.load(input, password);
		return keystore;
	}
	
	/**
	 * Set a key store to the property.
	 * 
	 * @param keystore The key store to set to the property
	 * @param password The password used to protect the key store
	 * @param description The description of the key store
	 * 
	 * @throws IOException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 */
	public void setKeyStore(KeyStore keystore, char[] password, String description)
	throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// The description is written unchanged, so it must not contain U+0000, whose zero byte
		// would end it early.
		output.write(description.getBytes(Utilities.UTF8));
		output.write(0x00);
		keystore.store(output, password);
		setPropValue(output.toByteArray());
	}
}
