package com.galvedor.device.flash;

/**
 * The flashlight (torch) of the client device. A client session returns {@link #DEFAULT_IMPL}
 * when its client has no flashlight support.
 */
public interface IFlashlight {

  /**
   * The implementation used when the client device has no flashlight support.
   */
  IFlashlight DEFAULT_IMPL = new IFlashlight() {
    @Override
    public String toString() {
      return IFlashlight.class.getName() + "[unsupported]";
    }
  };
}
