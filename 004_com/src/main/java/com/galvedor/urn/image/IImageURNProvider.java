package com.galvedor.urn.image;

import com.galvedor.prop.image.IImageTarget;
import com.galvedor.urn.IURNProvider;
import com.galvedor.urn.NID;
import com.galvedor.urn.URNResourceType;

import java.util.List;

/**
 * Provider of the image URNs, NID {@link NID#IMAGE} (<code>"urn:iz-img:..."</code>): they name images stored in the
 * storage of a {@link URNResourceType}, which the client shows through their {@link IImageTarget}.
 */
public interface IImageURNProvider extends IURNProvider
{
  /**
   * @return {@link NID#IMAGE}
   */
  @Override
  NID getNID();

  /**
   * @return the resource types whose images this provider names
   */
  @Override
  List<URNResourceType> getResourceTypes();

  /**
   * Gets the image stored under a product ID in the storage of a resource type.
   * 
   * @param resourceType the resource type where the image is stored
   * @param productID the ID of the image in that storage
   * @return the image for the client, or {@code null} if there is no such image
   */
  IImageTarget getImageTarget( URNResourceType resourceType, String productID );
}
