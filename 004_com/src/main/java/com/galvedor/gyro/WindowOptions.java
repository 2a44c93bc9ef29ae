package com.galvedor.gyro;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Options of a window the application opens on the client: a new browser window, or an in-app
 * browser in a native app. The options set are sent as the feature string of <code>window.open</code>
 * (<code>name=yes|no</code> pairs separated by commas); the options not set are left to the client.
 */
public class WindowOptions {

    /**
     * Options to spawn a new browser window (or tab) with the default features of the browser.
     * This instance cannot be modified.
     */
    public static final WindowOptions SPAWN_BLANK = new WindowOptions(true, true);

    /**
     * <code>true</code> if the window is spawned independently of the application: its closing is then
     * not notified to the application.
     */
    public final boolean spawn;

    private final boolean readOnly;
    private final LinkedHashMap<String, Boolean> features = new LinkedHashMap<>();

    /**
     * Constructs options without any feature set.
     *
     * @param spawn <code>true</code> to spawn the window independently of the application
     */
    public WindowOptions(boolean spawn) {
        this(spawn, false);
    }

    private WindowOptions(boolean spawn, boolean readOnly) {
        this.spawn = spawn;
        this.readOnly = readOnly;
    }

    private void set(String feature, boolean value) {
        if (readOnly) {
            throw new UnsupportedOperationException("These window options cannot be modified");
        }
        synchronized (features) {
            features.put(feature, value);
        }
    }

    /**
     * Shows or hides the title bar of a browser window.
     *
     * @param on <code>true</code> to show it
     */
    public void titlebar(boolean on) {
        set("titlebar", on);
    }

    /**
     * Shows or hides the location (address) bar.
     *
     * @param on <code>true</code> to show it
     */
    public void location(boolean on) {
        set("location", on);
    }

    /**
     * Shows or hides the menu bar of a browser window.
     *
     * @param on <code>true</code> to show it
     */
    public void menubar(boolean on) {
        set("menubar", on);
    }

    /**
     * Shows or hides the toolbar.
     *
     * @param on <code>true</code> to show it
     */
    public void toolbar(boolean on) {
        set("toolbar", on);
    }

    /**
     * Shows or hides the footer with a close button of an in-app browser (Android).
     *
     * @param on <code>true</code> to show it
     */
    public void footer(boolean on) {
        set("footer", on);
    }

    /**
     * Shows or hides the status bar of a browser window.
     *
     * @param on <code>true</code> to show it
     */
    public void setStatus(boolean on) {
        set("status", on);
    }

    /**
     * Makes a browser window resizable or not.
     *
     * @param on <code>true</code> to make it resizable
     */
    public void resizable(boolean on) {
        set("resizable", on);
    }

    /**
     * Shows or hides the scroll bars of a browser window.
     *
     * @param on <code>true</code> to show them
     */
    public void setScrollbars(boolean on) {
        set("scrollbars", on);
    }

    /**
     * Allows or not in-line HTML5 media playback in an in-app browser (iOS).
     *
     * @param on <code>true</code> to allow it
     */
    public void allowInlineMediaPlayback(boolean on) {
        set("allowInlineMediaPlayback", on);
    }

    /**
     * Requires or not a user action to start HTML5 media playback in an in-app browser.
     *
     * @param on <code>true</code> to require it
     */
    public void mediaPlaybackRequiresUserAction(boolean on) {
        set("mediaPlaybackRequiresUserAction", on);
    }

    /**
     * Builds the feature string of the options set, in the order they were first set.
     *
     * @return the features, for example <code>"location=yes,toolbar=no"</code>; empty if none is set
     */
    public String getOptions() {
        StringBuilder sb = new StringBuilder();
        synchronized (features) {
            for (Map.Entry<String, Boolean> feature : features.entrySet()) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(feature.getKey()).append('=').append(feature.getValue() ? "yes" : "no");
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return getClass().getName() + "[spawn=" + spawn + ",options=" + getOptions() + ']';
    }
}
