package com.galvedor.prop;

import com.galvedor.ILog;

import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

/**
 * Creates the {@link IPropExtender} implementations of the Extends Framework. The implementation is a service
 * provider of {@link IPropExtender} (only present in the Designer and the development server).
 */
public final class PropExtenderFactory {

    private PropExtenderFactory() {
    }

    /**
     * Creates a new extender.
     *
     * @return the extender, null if the Extends Framework isn't available
     */
    public static IPropExtender createPropExtender() {
        try {
            return ServiceLoader.load(IPropExtender.class, PropExtenderFactory.class.getClassLoader()).findFirst().orElse(null);
        } catch (final ServiceConfigurationError e) {
            ILog.SEVERE(PropExtenderFactory.class, "Failed loading the Extends Framework implementation", e);
            return null;
        }
    }
}
