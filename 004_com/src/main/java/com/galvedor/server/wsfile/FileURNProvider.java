/*
 * Offers one shared IFileURNProvider instance through getInstance, and the private constructor
 * keeps it the only one. As written, parse, getNID and getResourceTypes each return null whatever
 * their arguments, so callers receive no URN, NID or resource type list from it.
 */
package com.galvedor.server.wsfile;

import com.galvedor.urn.NID;
import com.galvedor.urn.URN;
import com.galvedor.urn.URNException;
import com.galvedor.urn.URNResourceType;
import com.galvedor.urn.file.IFileURNProvider;

import java.util.List;

public class FileURNProvider
	implements IFileURNProvider
	{
	
	private static final FileURNProvider instance = new FileURNProvider();
	

	public static FileURNProvider getInstance()
		{
		return instance;
		}
	

	private FileURNProvider()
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
	 * @see com.galvedor.urn.file.IFileURNProvider#getNID()
	 */
	@Override
	public NID getNID()
		{
		return null;
		}
	
	
	/**
	 * @see com.galvedor.urn.file.IFileURNProvider#getResourceTypes()
	 */
	@Override
	public List<URNResourceType> getResourceTypes()
		{
		return null;
		}
	
	}
