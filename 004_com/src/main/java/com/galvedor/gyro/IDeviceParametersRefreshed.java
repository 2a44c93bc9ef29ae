package com.galvedor.gyro;

import com.galvedor.device.DeviceParameter;

/**
 * Callback receiving the device parameters of the client device once they have been retrieved
 * (refreshed) from the device.
 */
@FunctionalInterface
public interface IDeviceParametersRefreshed {

    /**
     * Called with the device parameters retrieved from the device.
     *
     * @param parameters the device parameters, an empty array if the device has none; the value of an
     *                   encrypted parameter that could not be decrypted is empty and its state is
     *                   {@link DeviceParameter.State#DECRYPT_ERROR}
     */
    void onDeviceParamsRefreshed(DeviceParameter[] parameters);
}
