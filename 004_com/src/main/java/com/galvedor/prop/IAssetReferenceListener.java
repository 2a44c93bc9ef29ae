package com.galvedor.prop;

/**
 * A property container told by its {@link AssetReference} sub-properties when the asset file they refer to
 * changes: another reference, a found, changed, moved or removed file.
 */
public interface IAssetReferenceListener {

  /**
   * Called when the asset file of an asset reference child has changed.
   *
   * @param assetReference the asset reference
   */
  void onAssetReferenceChanged(AssetReference assetReference);
}
