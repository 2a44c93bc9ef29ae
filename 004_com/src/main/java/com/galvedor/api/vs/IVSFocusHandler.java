package com.galvedor.api.vs;

import java.lang.reflect.Proxy;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IFocusComp;

/**
 * Custom focus mapping of a VirtualSpace: the class named by the map class property of the VirtualSpace
 * implements this interface to choose the UI component that gets the focus when the focus changes in the
 * VirtualSpace.
 */
public interface IVSFocusHandler {

	/**
	 * Returned by {@link #processFocusMapping} to keep the current focus unchanged. Returning null instead lets the
	 * default mappings find the component to focus.
	 */
	IFocusComp NO_CHANGE = (IFocusComp)Proxy.newProxyInstance(IVSFocusHandler.class.getClassLoader(),
			new Class<?>[] { IFocusComp.class }, (proxy, method, args) -> {
				switch (method.getName()) {
				case "equals":
					return proxy == args[0];
				case "hashCode":
					return System.identityHashCode(proxy);
				case "toString":
					return "IVSFocusHandler.NO_CHANGE";
				default:
					throw new UnsupportedOperationException("IVSFocusHandler.NO_CHANGE is a marker: " + method.getName());
				}
			});

	/**
	 * Maps a focus change to the component that should get the focus.
	 *
	 * @param appGyro
	 *            the application session
	 * @param clientGyro
	 *            the client session
	 * @param sourceIndex
	 *            the kind of the source component (1 = UI component, 2 = VS component)
	 * @param sourceComp
	 *            the component that got the focus
	 * @param targetIndex
	 *            the kind of the target component (1 = UI component, 2 = VS component)
	 * @param targetComp
	 *            the current focus owner of the target kind, may be null
	 * @return the component to focus, {@link #NO_CHANGE} to keep the current focus, or null for the default
	 *         mappings
	 */
	IFocusComp processFocusMapping(IAppSessionGyro appGyro, IClientSessionGyro clientGyro, int sourceIndex,
			IFocusComp sourceComp, int targetIndex, IFocusComp targetComp);
}
