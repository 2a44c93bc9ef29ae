package com.galvedor.prop.image;

import com.galvedor.Position;
import com.galvedor.Size;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropValueEvent;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IAssetReferenceListener;

public class StyledImageDefinition extends AbstractImageDefinition implements IAssetReferenceListener, IImageSize, IImageTarget
{
	private ClientImageData clientImageData;

	private Size multipleImageSize;
	private Size imageSize;

	public StyledImageDefinition()
	{
	}

	public StyledImageDefinition(Atom atom)
	{
		super(atom);
	}

	public Size getMultipleImageSize()
	{
		Size size = multipleImageSize;
		if (size == null)
		{
			final int width = getInt("width");
			final int height = getInt("height");
			// Cached only when both are positive; otherwise null is returned and the props are
			// read again on the next call.
			if (width > 0 && height > 0)
				size = multipleImageSize = new Size(width, height);
		}
		return size;
	}

	@Override
	public Size getImageSize()
	{
		Size size = imageSize;
		if (size == null)
		{
			final int width = getInt("imageWidth");
			final int height = getInt("imageHeight");
			if (width > 0 && height > 0)
				size = imageSize = new Size(width, height);
		}
		return size;
	}

	public AssetReference getAssetReference()
	{
		return getProp("fileName", AssetReference.class);
	}

	@Override
	public void onAssetReferenceChanged(AssetReference assetReference)
	{
		Object value = getPropValue();
		// The same value is passed as old and new, signalling that the referenced file changed
		// while the prop value did not.
		onEvent(new PropValueEvent(this, value, value));
	}

	@Override
	public void onEventSelf(GEvent event)
	{
		if (event.isClearCacheEvent())
		{
			// Cached sizes and client data are rebuilt from the props on the next access.
			clientImageData = null;
			imageSize = null;
			multipleImageSize = null;
		}

		super.onEventSelf(event);
	}

	@Override
	public boolean isImageTargetValid()
	{
		return true;
	}

	@Override
	public synchronized ClientImageData getClientImageData()
	{
		ClientImageData cic = clientImageData;
		// Built once and cached until a clear-cache event. While there is a prop error or a
		// required part is missing, null is returned and the build is retried on the next call.
		if (cic == null && !hasPropError())
		{
			// Alt
			final String alt = getString("alt");
			// File
			final AssetReference assetReference = getAssetReference();
			// Sizes
			final Size imageSize = getImageSize();
			final Size multipleImageSize = getMultipleImageSize();
			// Locations, Main
			ImageStyleLocation defaultLocation = null;

			if (assetReference != null && assetReference.isValid() && imageSize != null && multipleImageSize != null)
			{
				final String styledImageURI = assetReference.getClientResourceString();
				if (styledImageURI != null)
				{
					// Locations, Additional
					final GProp[] props = getProps();

					int i = 0;
					int iz = 0;
					// Sized to the prop count as an upper bound; iz and jz count the filled
					// entries.
					ImageStyleLocation[] locations = new ImageStyleLocation[props.length];

					int j = 0;
					int jz = 0;
					ImageStylesResolution[] resolutions = new ImageStylesResolution[props.length];

					for (GProp prop: props)
					{
						if (prop.hasPropError())
							continue;

						if (prop instanceof ImageStylesResolution)
						{
							resolutions[jz++] = (ImageStylesResolution)prop;
						}
						else if (prop instanceof ImageStyleLocation)
						{
							final ImageStyleLocation imageStyleLocation = (ImageStyleLocation)prop;
							if (imageStyleLocation.getLocation() != null)
							{
								locations[iz++] = imageStyleLocation;
								// The first usable location with no match masks is the default;
								// without one, no data is built. Other zero-mask locations are
								// skipped below.
								if (imageStyleLocation.getMatchMasks() == 0 && defaultLocation == null)
									defaultLocation = imageStyleLocation;
							}
						}
					}

					final Position defaultPosition;
					if (defaultLocation != null && (defaultPosition = defaultLocation.getLocation()) != null)
					{
						cic = new ClientImageData(styledImageURI, // image URI
								alt, // alt
								imageSize.width, // imageWidth
								imageSize.height, // imageHeight
								multipleImageSize.width, // width
								multipleImageSize.height, // height
								defaultPosition.x, // x
								defaultPosition.y); // y

						for (i = 0; i < iz; i++)
						{
							ImageStyleLocation location = locations[i];
							Position position = location.getLocation();
							int matchMasks = location.getMatchMasks();
							if (position != null && matchMasks != 0)
								cic.addMulti(styledImageURI, matchMasks, position.x, position.y);
						}

						for (j = 0; j < jz; j++)
						{
							ImageStylesResolution multi = resolutions[j];
							Size imageSize0 = multi.getImageSize();
							double devicePixelRatio = multi.getDevicePixelRatio();
							AssetReference assetReference0 = multi.getAssetReference();
							if (imageSize0 != null && assetReference0 != null && assetReference0.isValid() && devicePixelRatio > 0)
							{
								String imageURI = assetReference0.getClientResourceString();
								if (imageURI != null)
								{
									// Each resolution needs its own default location among its
									// props; a resolution without one is skipped.
									defaultLocation = null;
									final GProp[] multiProps = multi.getProps();
									int iz0 = 0;
									ImageStyleLocation[] locations0 = new ImageStyleLocation[multiProps.length];
									for (GProp prop: multiProps)
									{
										if (prop instanceof ImageStyleLocation && !prop.hasPropError())
										{
											ImageStyleLocation location = (ImageStyleLocation)prop;
											if (location.getLocation() != null)
											{
												locations0[iz0++] = location;
												if (location.getMatchMasks() == 0 && defaultLocation == null)
													defaultLocation = location;
											}
										}
									}

									final Position defaultPosition0;
									if (defaultLocation != null && (defaultPosition0 = defaultLocation.getLocation()) != null)
									{
										// The resolution's size scales the base size and
										// truncates: 32x20 at ratio 1.5 gives 48x30.
										ClientImageData cic0 = cic.createMultiResolution(devicePixelRatio, imageURI, // image URI
												(int)(multipleImageSize.width * devicePixelRatio), // width
												(int)(multipleImageSize.height * devicePixelRatio), // height
												defaultPosition0.x, // x
												defaultPosition0.y); // y

										for (i = 0; i < iz0; i++)
										{
											ImageStyleLocation location = locations0[i];
											Position position = location.getLocation();
											int matchMasks = location.getMatchMasks();
											if (position != null && matchMasks != 0)
												cic0.addMulti(imageURI, matchMasks, position.x, position.y);
										}
									}
								}
							}
						}

						// Committed only after every location and resolution has been added.
						cic.commit();

						clientImageData = cic;
					}
				}
			}
		}

		return cic;
	}
}
