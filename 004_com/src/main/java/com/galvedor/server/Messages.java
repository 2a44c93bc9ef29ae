/*
 * Server message keys with English fallback texts; each key is "srv." plus the constant's name,
 * for example "srv.ClientAppSessionDisposed", resolved through IEnumLocaleString.
 */
package com.galvedor.server;

import com.galvedor.text.IEnumLocaleString;

public enum Messages implements IEnumLocaleString {

    ClientAppSessionDisposed("App session is disposed of"), ClientUnsupportedDevice("Unsupported device configuration"),;

    public final String id;

    public final String fallback;

    Messages(final String fallback) {
        this.id = "srv." + name();
        this.fallback = fallback;
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public String getFallback() {
        return fallback;
    }

}
