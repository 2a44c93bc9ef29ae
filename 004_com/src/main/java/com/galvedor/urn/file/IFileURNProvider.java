package com.galvedor.urn.file;

import com.galvedor.urn.IURNProvider;
import com.galvedor.urn.NID;
import com.galvedor.urn.URNResourceType;

import java.util.List;

/**
 * Provider of the file URNs, NID {@link NID#FILE} (<code>"urn:iz-file:..."</code>): they name files stored in the
 * storage of a {@link URNResourceType}.
 */
public interface IFileURNProvider extends IURNProvider
{
  /**
   * @return {@link NID#FILE}
   */
  @Override
  NID getNID();

  /**
   * @return the resource types whose files this provider names
   */
  @Override
  List<URNResourceType> getResourceTypes();
}
