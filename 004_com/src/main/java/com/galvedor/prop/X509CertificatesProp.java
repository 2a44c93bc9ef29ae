package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A property holding X.509 certificates, stored as their DER encodings.
 * <p>
 * XML: one child element <code>&lt;item value="..."/&gt;</code> per certificate, the Base64 DER encoding.
 */
public class X509CertificatesProp extends GProp<byte[][]>
{
	private static final Class<?>[] valueClasses = { byte[][].class };

	protected X509CertificatesProp()
	{
	}

	/**
	 * @param atom The name of this property
	 */
	public X509CertificatesProp(Atom atom)
	{
		super(atom);
	}

	/**
	 * @return The certificates, <code>null</code> if not set
	 * @throws CertificateException If a certificate cannot be decoded
	 */
	public X509Certificate[] getCertificates()
	throws CertificateException
	{
		byte[][] encodings = getPropValue();
		if(encodings==null)
			return null;

		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		X509Certificate[] certificates = new X509Certificate[encodings.length];
		for(int index = 0; index<encodings.length; index++)
			certificates[index] = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(encodings[index]));
		return certificates;
	}

	/**
	 * @param certificates The certificates, <code>null</code> for none
	 * @return If the value was modified
	 * @throws CertificateEncodingException If a certificate cannot be encoded
	 * @throws PropException If the value cannot be set
	 */
	public boolean setCertificates(X509Certificate[] certificates)
	throws CertificateEncodingException, PropException
	{
		byte[][] encodings = null;
		if(certificates!=null)
		{
			encodings = new byte[certificates.length][];
			for(int index = 0; index<certificates.length; index++)
				encodings[index] = certificates[index].getEncoded();
		}
		return setPropValue(encodings);
	}

	@Override
	public Class<?>[] getValueClasses()
	{
		return valueClasses;
	}

	@Override
	protected void appendPropValue(PropMgr propMgr, SendTransaction sendTransaction, Object nativeValue)
	{
		byte[][] encodings = (byte[][]) nativeValue;
		sendTransaction.appendUnsigned(encodings.length);
		for(byte[] encoding:encodings)
		{
			sendTransaction.appendUnsigned(encoding.length);
			sendTransaction.append(encoding);
		}
	}

	@Override
	public boolean initializeValue(PropMgr propMgr, ReadTransaction readTransaction)
	throws PropException
	{
		byte[][] encodings = new byte[readTransaction.readUnsigned()][];
		for(int index = 0; index<encodings.length; index++)
			encodings[index] = readTransaction.readBytes(readTransaction.readUnsigned());
		return setPropValue(encodings, propMgr);
	}

	@Override
	public void initializeProp(Element element)
	throws PropException
	{
		ArrayList<byte[]> list = new ArrayList<>();
		for(Node node = element.getFirstChild(); node!=null; node = node.getNextSibling())
		{
			if(node instanceof Element&&node.getNodeName().equals("item"))
			{
				try
				{
					list.add(Base64.getMimeDecoder().decode( ((Element) node).getAttribute("value")));
				}
				catch(IllegalArgumentException exception)
				{
					throw new PropException(this, "Invalid certificate encoding in XML element", exception);
				}
			}
		}
		setPropValue(list.toArray(new byte[list.size()][]));
	}

	@Override
	public void initializeElement(Element element)
	{
		while(element.hasChildNodes())
			element.removeChild(element.getLastChild());

		Document document = element.getOwnerDocument();
		byte[][] encodings = getPropValue();
		if(encodings!=null)
		{
			for(byte[] encoding:encodings)
			{
				Element itemElement = document.createElement("item");
				itemElement.setAttribute("value", Base64.getEncoder().encodeToString(encoding));
				element.appendChild(itemElement);
			}
		}
	}

	@Override
	protected String paramValue(Object value)
	{
		return (value==null) ? "<null>" : ((byte[][]) value).length+" certificate(s)";
	}
}
