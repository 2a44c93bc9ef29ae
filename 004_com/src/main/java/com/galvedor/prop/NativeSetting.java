package com.galvedor.prop;

import com.galvedor.ILog;
import com.galvedor.device.settings.INativeSetting;
import com.galvedor.device.settings.IOpenNativeSettings;
import com.galvedor.device.settings.IOpenSettingFailure;
import com.galvedor.device.settings.IOpenSettingSuccess;
import com.galvedor.device.settings.OpenSettingError;
import com.galvedor.device.settings.Settings_Android;
import com.galvedor.device.settings.Settings_iOS;
import com.galvedor.event.RemoteEvent;
import com.galvedor.gyro.IClientSessionDisposeListener;
import com.galvedor.gyro.IClientSessionGyro;

/** A NativeSetting is a PropCnr whose "d" property holds the client device type. */
public class NativeSetting
extends PropCnr
implements IOpenNativeSettings
{
	private PendingOpen pendingOpen;

	/**
	 * 0 means not yet read from the "d" property; -1 means unknown or disposed.
	 */
	private int deviceType;

	public NativeSetting() {}
	public NativeSetting(Atom sessionAtom) {super(sessionAtom);}

	@Override protected void onPropDispose()
	{
		// Setting -1 rather than 0 stops getDeviceType from reading "d" again after disposal.
		deviceType = -1;
		super.onPropDispose();
	}

	@Override public NativeSetting clone()
	{
		try
		{
			NativeSetting clone = (NativeSetting)super.clone();
			// The clone reads its own "d" property and starts with no pending operation.
			clone.deviceType = 0;
			clone.pendingOpen = null;
			return clone;
		}
		catch(CloneNotSupportedException cannotHappen)
		{
			throw new InternalError("Shouldn't be", cannotHappen);
		}
	}

	/* Additional methods */

	/** Returns the device type: 1 for Android, 2 for iOS, -1 if unknown or disposed. */
	private int getDeviceType()
	{
		int type = deviceType;
		if(type==0)
		{
			type = deviceType = getInt("d", -1);
		}
		return type;
	}

	@Override public boolean isSupported() {return getDeviceType()>0;}
	@Override public boolean isClient_Android() {return getDeviceType()==1;}
	@Override public boolean isClient_iOS() {return getDeviceType()==2;}

	@Override public boolean isReady()
	{
		if(!isSupported()) return false;
		IClientSessionGyro session = getClientSessionGyro();
		if(session==null||session.isDisposed()) return false;
		synchronized(this)
		{
			// A non-null pendingOpen means an open is waiting for the client's reply.
			return pendingOpen==null;
		}
	}

	@Override public boolean openNativeSettings(
		INativeSetting setting,
		IOpenSettingSuccess onSuccess, IOpenSettingFailure onFailure)
	{
		IClientSessionGyro session = getClientSessionGyro();
		if(session==null) {notifyFailure(null, setting, onFailure, OpenSettingError.DISPOSED); return false;}

		String op;
		switch(getDeviceType())
		{
			case 1: // Android
			{
				// Unsupported settings throw before the pending slot is reserved, so no callback
				// is called for them.
				if(!Settings_Android.isValid(setting))
					throw new IllegalArgumentException(
						"Setting "+setting+" is not supported on Android devices");
				op = setting.getNativeOp_Android();
				break;
			}
			case 2: // iOS
			{
				if(!Settings_iOS.isValid(setting))
					throw new IllegalArgumentException(
						"Setting "+setting+" is not supported on iOS devices");
				op = setting.getNativeOp_iOS();
				break;
			}
			default:
			{
				throw new IllegalArgumentException(
					"Setting "+setting
					+" is not supported: client device is not running iiziRun under Android or iOS");
			}
		}

		PendingOpen open;
		synchronized(this)
		{
			// Only one open may be pending at a time. A concurrent caller gets BUSY through its
			// failure callback.
			open = (pendingOpen==null) ? (pendingOpen = new PendingOpen(session, setting, onSuccess, onFailure)) : null;
		}
		if(open==null) {notifyFailure(session, setting, onFailure, OpenSettingError.BUSY); return false;}

		session.addDisposeListener(open);

		// the session may have been disposed before the listener above was set.
		if(session.isDisposed()) {open.release(true); return false;}

		// The client receives the native op string as property "s" with remote event 0.
		PropCnr properties = new PropCnr(Atom.SYSTEM);
		properties.setString("s", op);
		triggerRemoteEvent(0, properties);
		return true;
	}

	@Override public IClientSessionGyro getClientSession()
	{
		return getClientSessionGyro();
	}

	@Override public void onRemoteEvent(RemoteEvent eventID)
	{
		// Read without the lock. release only acts while this instance is still the pending one,
		// so a stale reference does nothing.
		PendingOpen open = pendingOpen;
		switch(eventID.getLocalID())
		{
			case 0: // success
			{
				if(open!=null) open.notifySuccess();
				break;
			}
			case 1: // failure
			{
				if(open!=null) open.notifyFailure(OpenSettingError.ERROR);
				break;
			}
			default:
			{
				ILog.SEVERE(getClass(), "Unknown remote event received", eventID, new Exception("StackTrace"));
				break;
			}
		}
	}

	/**
	 * Notifies a pending open setting operation failure.
	 * 
	 * @param session The client session
	 * @param setting The setting
	 * @param failure The failure callback
	 * @param error The error code
	 */
	private static void notifyFailure(
		IClientSessionGyro session,
		INativeSetting setting,
		IOpenSettingFailure failure,
		OpenSettingError error)
	{
		// Exceptions from the callback are logged and not propagated. session is null when no
		// client session exists.
		if(failure==null) return;
		try {failure.onFailure(session, setting, error);}
		catch(Throwable throwable)
		{
			ILog.SEVERE(NativeSetting.class, "Failed invoking the open native setting failure callback", throwable);
		}
	}

	/**
	 * Manages a pending open setting operation.
	 * <p>
	 * The instance keeps strong references to the success and failure callback objects
	 * until they are notified.  The life of this instance is tied to the underlying
	 * client session.  If the session is disposed, the failure callback is notified.
	 */
	private class PendingOpen
	implements IClientSessionDisposeListener
	{
		private final IClientSessionGyro gyro;
		private final INativeSetting setting;
		private final IOpenSettingSuccess success;
		private final IOpenSettingFailure failure;
		private boolean completed; // whether the disposal failure was already notified

		private PendingOpen(
			IClientSessionGyro gyro,
			INativeSetting setting,
			IOpenSettingSuccess success,
			IOpenSettingFailure failure)
		{
			this.gyro = gyro;
			this.setting = setting;
			this.success = success;
			this.failure = failure;
		}

		/* IClientSessionDisposeListener methods */

		@Override public void onDispose(IClientSessionGyro session)
		{
			// This listener is only ever registered on gyro.
			if(session!=gyro) throw new InternalError("Shouldn't be!");
			release(true);
		}

		/* Additional methods */

		/** Notifies the success callback of a successful pending operation. */
		private void notifySuccess()
		{
			if(!release(false)) return;
			try {if(success!=null) success.onSuccess(gyro, setting);}
			catch(Throwable throwable)
			{
				ILog.SEVERE(getClass(), "Failed invoking the open native setting success callback", throwable);
			}
		}

		/** Notifies the failure callback of the pending operation failure. */
		private void notifyFailure(OpenSettingError error)
		{
			if(!release(false)) return;
			NativeSetting.notifyFailure(gyro, setting, failure, error);
		}

		private boolean release(boolean callFailureListener)
		{
			// removeDisposeListener returns false once another path has released, so only the
			// first of dispose, success or failure goes on.
			if(!gyro.removeDisposeListener(this)) return false;
			synchronized(NativeSetting.this)
			{
				if(pendingOpen!=this) return false;
				pendingOpen = null;
			}
			// Returns true only to the success and failure paths, which then call their own
			// callback. On disposal the DISPOSED failure is notified here and false is returned.
			if(!callFailureListener) return true;

			synchronized(this)
			{
				if(completed) return false;
				completed = true;
			}

			NativeSetting.notifyFailure(gyro, setting, failure, OpenSettingError.DISPOSED);
			return false;
		}
	}
}
