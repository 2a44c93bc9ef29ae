/*
 * Turns a reply event that carries device parameter props into DeviceParameter objects and hands
 * them to a refresh callback. On the matching remote event, the listener unregisters itself and
 * scans the string props whose names start with the prefix. A leading '$' after the prefix marks
 * an encrypted entry, which the handler decodes. That value is kept only when the decoded text
 * starts with this device's UUID and a newline; otherwise it becomes empty with DECRYPT_ERROR. The
 * collected array, or the shared empty array, goes to the refreshed callback.
 */
package com.galvedor.prop;

import com.galvedor.ILog;
import com.galvedor.device.DeviceParameter;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.event.RemoteEvent;
import com.galvedor.gyro.IDeviceParametersRefreshed;
import com.galvedor.gyro.ISensitiveParameterHandler;

import java.util.ArrayList;

class DeviceParametersReplyListener implements EventListener {

	final DevParams params;
	final String prefix;
	final int prefixLength;
	final ISensitiveParameterHandler handler;
	final String appId;
	final IDeviceParametersRefreshed refreshed;
	final EnvPropsRemoteSessionControl outer;
	
	DeviceParametersReplyListener(
			EnvPropsRemoteSessionControl env, DevParams params,
			String prefix, int prefixLength,
			ISensitiveParameterHandler handler,
			String appId,
			IDeviceParametersRefreshed destination) {
		this.outer = env;
		this.params = params;
		this.prefix = prefix;
		this.prefixLength = prefixLength;
		this.handler = handler;
		this.appId = appId;
		this.refreshed = destination;
	}

	@Override //from EventListener
	public void onEvent(GEvent ev) {
		// Other events fall through untouched; the RemoteEvent cast happens only after the event
		// ID is confirmed as REMOTE.
		if (ev.getEventID() == GEvent.REMOTE && ((RemoteEvent)ev).getLocalID() == DevParams.REMOTE_EVENT_ID) {
			//one-shot listener: collect the device parameters from the reply props
			params.removePropListener(this);
			String deviceUUID = null;
			ArrayList<DeviceParameter> deviceParameters = new ArrayList<>();
			for (GProp p: params.getProps()) {
				if (!(p instanceof StringProp))
					continue;
				String s = p.getPropName();
				if (s.startsWith(prefix)) {
					// prefixLength is the count of leading characters dropped; a null value or an
					// empty remaining name skips the prop.
					s = s.substring(prefixLength);
					StringProp vProp = (StringProp)p;
					String value = vProp.getString();
					if (value == null || s.isEmpty())
						continue;
					DeviceParameter param;
					if (s.charAt(0) == '$') { // encrypted parameter
						s = s.substring(1);
						if (s.isEmpty())
							continue;
						boolean failed = true;
						// The UUID is fetched at most once per reply, when the first encrypted
						// entry appears.
						if (deviceUUID == null)
							deviceUUID = outer.envProps.getDeviceUUID(false);
						DeviceParameter.State state = DeviceParameter.State.SUCCESS;
						try {
							value = handler.decodeParameter(value);
							int splitter = value.indexOf('\n');
							// Example: UUID "abc" and decoded text "abc\nsecret" give the value
							// "secret".
							if (value.startsWith(deviceUUID + "\n")) {
								value = value.substring(deviceUUID.length() + 1);
								failed = false;
							} else {
								// splitter > 0 needs a non-empty first line; otherwise the log
								// shows {Unknown}.
								String idUUID = splitter > 0 ? value.substring(0, splitter) : "{Unknown}";
								ILog.SEVERE(getClass(), "Failed decoding DeviceParameter " + s +
										" for App ID " + appId + ": the saved value came from the device with UUID '" +
										idUUID + "' but should have been from '" + deviceUUID +
										"': somebody could have tampered with the device settings data.");
							}
						} catch (Throwable t) {
							// Any throw while decoding, including a null decoded value, leaves
							// failed true.
							ILog.SEVERE(getClass(), "Failed decryption DeviceParameter " + s, t);
						}
						if (failed) {
							value = "";
							state = DeviceParameter.State.DECRYPT_ERROR;
						}
						param = new DeviceParameter(s, value, true, state);
					} else { // Clear text condition
						param = new DeviceParameter(s, value, false, DeviceParameter.State.SUCCESS);
					}
					deviceParameters.add(param);
				}
			}
			try
			{
				final int length = deviceParameters.size();
				// Callback exceptions are logged here so they never escape onEvent.
				refreshed.onDeviceParamsRefreshed(length == 0 ? EnvProps.emptyParameters: deviceParameters.toArray(new DeviceParameter[length]));
			}
			catch (Throwable t)
			{
				ILog.SEVERE(getClass(), "DeviceParameter callback failed after reply from getAllDeviceParameters(..)", t);
			}
		}
	}
}
