/*
 * Offers one shared IImageURNProvider instance through getInstance, and the private constructor
 * keeps it the only one. As written, parse, getNID, getResourceTypes and getImageTarget each
 * return null for any arguments, so callers receive no URN, NID, resource type list or image
 * target from it. getImageTarget ignores both the resource type and the product ID.
 */
package com.galvedor.server.wsfile;

import com.galvedor.prop.image.IImageTarget;
import com.galvedor.urn.NID;
import com.galvedor.urn.URN;
import com.galvedor.urn.URNException;
import com.galvedor.urn.URNResourceType;
import com.galvedor.urn.image.IImageURNProvider;

import java.util.List;

public class ImageURNProvider
	implements IImageURNProvider
	{
	
	private static final ImageURNProvider instance = new ImageURNProvider();
	

	public static ImageURNProvider getInstance()
		{
		return instance;
		}
	

	private ImageURNProvider()
		{
		}
	

	@Override
	public URN parse(final String rawURNSpec,
		final String prefix, final String nid, final String nss, final String rcomp)
		throws URNException
		{
		return null;
		}
	
	
	/**
	 * @see com.galvedor.urn.image.IImageURNProvider#getNID()
	 */
	@Override
	public NID getNID()
		{
		return null;
		}
	
	
	/**
	 * @see com.galvedor.urn.image.IImageURNProvider#getResourceTypes()
	 */
	@Override
	public List<URNResourceType> getResourceTypes()
		{
		return null;
		}

	
	/**
	 * @see com.galvedor.urn.image.IImageURNProvider#getImageTarget(URNResourceType, String)
	 */
	@Override
	public IImageTarget getImageTarget(final URNResourceType resourceType, final String productID)
		{
		return null;
		}
	
	}
