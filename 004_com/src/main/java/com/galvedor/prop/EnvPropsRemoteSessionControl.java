package com.galvedor.prop;

import com.galvedor.ILog;
import com.galvedor.device.DeviceParameter;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IRemoteSessionControl;
import com.galvedor.gyro.ISensitiveParameterHandler;
import com.galvedor.gyro.IWindowCloseListener;
import com.galvedor.gyro.WindowOptions;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The remote control of the client of a session, given by {@link EnvProps#registerSession}: device parameters,
 * statistics and windows, through remote events of the environment properties.
 * <p>
 * Remote events of the environment properties: 2 opens a window, 3 closes it, 7 saves device parameters, 8 sends
 * statistics. The device parameters are read with a {@link DevParams} container (remote event 9).
 */
public class EnvPropsRemoteSessionControl implements IRemoteSessionControl {

    /** Remote event ID saving device parameters */
    private static final int SAVE_DEVICE_PARAMETERS = 7;
    /** Remote event ID sending statistics */
    private static final int SEND_STAT = 8;
    /** Remote event ID closing the window */
    private static final int CLOSE_WINDOW = 3;
    /** Prefix of the names of the parameter properties; '.' is not allowed in parameter names */
    private static final String PREFIX = "dp.";
    /** Time to wait for the reply of the client, in milliseconds */
    private static final long REPLY_TIMEOUT = 30000L;

    private static final AtomicInteger requestCounter = new AtomicInteger();

    /** The environment properties of the session */
    public final EnvProps envProps;

    private final IClientSessionGyro clientSession;

    /**
     * @param envProps      the environment properties of the session
     * @param clientSession the client session
     */
    public EnvPropsRemoteSessionControl(final EnvProps envProps, final IClientSessionGyro clientSession) {
        this.envProps = envProps;
        this.clientSession = clientSession;
    }

    @Override
    public void sendStat(final String url, final DeviceParameter... parameters) {
        if (envProps.isDisposed()) {
            return;
        }
        final PropCnr data = new PropCnr();
        data.setString(Atom.SYSTEM, url);
        for (final DeviceParameter parameter : parameters) {
            final String value = parameter.getValue();
            data.setString(PREFIX + parameter.getName(), value != null ? value : "");
        }
        envProps.triggerRemoteEvent(SEND_STAT, data);
    }

    @Override
    public boolean saveDeviceParameters(final ISensitiveParameterHandler handler, final DeviceParameter... parameters) {
        if (envProps.isDisposed()) {
            return false;
        }
        final String deviceUUID = envProps.getDeviceUUID(false);
        final PropCnr data = new PropCnr();
        for (final DeviceParameter parameter : parameters) {
            final String value = parameter.getValue();
            final String key = PREFIX + (parameter.isSensitive() ? "$" : "") + parameter.getName();
            if (parameter.isSensitive() && value != null) {
                try {
                    // The device UUID is checked when the value is read back
                    data.setString(key, handler.encodeParameter(deviceUUID + '\n' + value));
                } catch (final Exception e) {
                    ILog.SEVERE(getClass(), "Failed encrypting the device parameter " + parameter.getName(), e);
                    parameter.setState(DeviceParameter.State.ENCRYPT_ERROR);
                    continue;
                }
            } else {
                // A null value removes the parameter
                data.setString(key, value);
            }
            parameter.setState(DeviceParameter.State.SUCCESS);
        }
        envProps.triggerRemoteEvent(SAVE_DEVICE_PARAMETERS, data);
        return true;
    }

    @Override
    public boolean getDeviceParameters(final ISensitiveParameterHandler handler, final DeviceParameter... parameters) {
        if (envProps.isDisposed()) {
            return false;
        }
        final DevParams request = new DevParams(Atom.get("$devParams" + requestCounter.incrementAndGet()));
        for (final DeviceParameter parameter : parameters) {
            request.setString(PREFIX + (parameter.isSensitive() ? "$" : "") + parameter.getName(), null);
        }

        final CountDownLatch replied = new CountDownLatch(1);
        final DeviceParameter[][] reply = new DeviceParameter[1][];
        final DeviceParametersReplyListener listener = new DeviceParametersReplyListener(this, request, PREFIX, PREFIX.length(), handler, getAppName(), refreshed -> {
            reply[0] = refreshed;
            replied.countDown();
        });
        request.addPropListener(listener);
        try {
            envProps.addProp(request);
            request.triggerRemoteEvent(DevParams.REMOTE_EVENT_ID);
            if (!replied.await(REPLY_TIMEOUT, TimeUnit.MILLISECONDS)) {
                ILog.WARNING(getClass(), "No reply of the client reading the device parameters", request);
                return false;
            }
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (final PropException e) {
            ILog.SEVERE(getClass(), "Failed requesting the device parameters", e);
            return false;
        } finally {
            request.removePropListener(listener);
            try {
                envProps.removeProp(request);
            } catch (final PropException e) {
                ILog.WARNING(getClass(), "Failed removing the device parameters request", request, e);
            }
        }

        final HashMap<String, DeviceParameter> byName = new HashMap<>();
        for (final DeviceParameter parameter : reply[0]) {
            byName.put(parameter.getName(), parameter);
        }
        for (final DeviceParameter parameter : parameters) {
            final DeviceParameter found = byName.get(parameter.getName());
            if (found != null) {
                parameter.setValue(found.getValue(), found.getState());
            } else {
                parameter.setValue(null, DeviceParameter.State.NOT_FOUND);
            }
        }
        return true;
    }

    @Override
    public boolean triggerRemoteOpenWindow(final String location, final String target, final WindowOptions options, final IWindowCloseListener listener) {
        return envProps.openWindow(location, target, options, listener);
    }

    /**
     * Asks the client to close the window; the client answers with the remote event 3 (window closed), which
     * notifies the window close listener.
     */
    @Override
    public boolean triggerRemoteCloseWindow(final boolean fromWindow) {
        if (envProps.isDisposed()) {
            return false;
        }
        PropCnr data = null;
        if (fromWindow) {
            data = new PropCnr();
            data.setBool(Atom.SYSTEM, true);
        }
        envProps.triggerRemoteEvent(CLOSE_WINDOW, data);
        return true;
    }

    /** @return the name of the application of the session, for the logs */
    private String getAppName() {
        final IAppSessionGyro appSession = clientSession != null ? clientSession.getAppSessionGyro() : null;
        return appSession != null ? appSession.toString() : "?";
    }
}
