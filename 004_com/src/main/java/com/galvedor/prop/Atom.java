package com.galvedor.prop;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The interned name of a property.
 * <p>
 * There is exactly one {@link Atom} instance per name: {@link #get(String)} returns the existing instance or
 * creates it, so atoms can be compared with <code>==</code> as well as with {@link #equals(Object)}.
 * {@link #find(String)} looks a name up without creating its atom.
 * <p>
 * The constants are the names of the properties that the framework itself defines, as found in the property
 * trees (XML definition files and the trees exchanged with the clients). Names starting with <code>'$'</code>
 * are system property names that cannot clash with the user-defined names of sibling properties.
 */
public final class Atom implements Serializable {

    private static final long serialVersionUID = 2748613012754210745L;

    /** All atoms by name. */
    private static final ConcurrentHashMap<String, Atom> atoms = new ConcurrentHashMap<>(1024);

    /** Reference to the VS action that a UI action component triggers. */
    public static final Atom ACTION = get("vsAction");
    /** The actors (value converters) of a VS field. */
    public static final Atom ACTORS = get("actors");
    /** The container of the applications (Module projects). */
    public static final Atom APPS = get("apps");
    /** The badge of a UI component. */
    public static final Atom BADGE = get("badge");
    /** The client cache operation of an application: 0 not cached, 1 cached (default), 2 cached and preloaded. */
    public static final Atom CACHE = get("cache");
    /** The client ID of a component or image. */
    public static final Atom CID = get("cid");
    /** The reference to the Java class bound to a definition, e.g. of a VirtualSpace or a panel. */
    public static final Atom CLASS = get("$class");
    /** The client environment. */
    public static final Atom CLIENT = get("client");
    /** The container of the child components of a UI container. */
    public static final Atom COMPONENTS = get("$components");
    /** The context menus of an application session. */
    public static final Atom CONTEXT_MENU = get("contextMenu");
    /** Reference to the context menu of a UI component. */
    public static final Atom CONTEXT_MENU_REF = get("contextMenuRef");
    /** The CSS class names of a UI component. */
    public static final Atom CSS_CLASSNAME = get("cssClassName");
    /** The default item, or the flag telling that a definition is the default one. */
    public static final Atom DEFAULT = get("default");
    /** The description. */
    public static final Atom DESCR = get("$descr");
    /** The device properties of a client. */
    public static final Atom DEVICE = get("device");
    /** The enabled state. */
    public static final Atom ENABLED = get("enabled");
    /** The environment properties. */
    public static final Atom ENV = get("env");
    /** The errors of a property. */
    public static final Atom ERROR = get("$error");
    /** The file name of an asset. */
    public static final Atom FILENAME = get("fileName");
    /** The focus. */
    public static final Atom FOCUS = get("focus");
    /** The geolocation properties. */
    public static final Atom GEO = get("geo");
    /** The horizontal scrolling mode of a layout. */
    public static final Atom HSCROLL = get("hscroll");
    /** The icon. */
    public static final Atom ICON = get("$icon");
    /** The languages. */
    public static final Atom LANG = get("lang");
    /** The layout data of a UI component. */
    public static final Atom LAYOUT = get("layout");
    /** The layout manager of a UI container. */
    public static final Atom LAYOUT_MANAGER = get("layoutManager");
    /** The message category of a VS field message. */
    public static final Atom MCAT = get("mcat");
    /** The message. */
    public static final Atom MESSAGE = get("message");
    /** The application definition of a Module project. */
    public static final Atom MODULE_APP = get("moduleApp");
    /** The message of a VS field. */
    public static final Atom MSG = get("msg");
    /** The name. */
    public static final Atom NAME = get("name");
    /** The null allowed flag of a VS field. */
    public static final Atom NULL = get("null");
    /** The panels of an application session. */
    public static final Atom PANEL = get("panel");
    /** The participants of a VirtualSpace. */
    public static final Atom PARTICIPANTS = get("participants");
    /** The pattern. */
    public static final Atom PATTERN = get("pattern");
    /** The plug-ins of a Module project. */
    public static final Atom PLUGINS = get("plugins");
    /** The primary flag. */
    public static final Atom PRIMARY = get("primary");
    /** The raw value of a VS field. */
    public static final Atom RAW = get("raw");
    /** The read-only state. */
    public static final Atom READONLY = get("readOnly");
    /** The reference. */
    public static final Atom REFERENCE = get("reference");
    /** The root of a resolved property tree. */
    public static final Atom RESOLVE = get("resolve");
    /** The root directory. */
    public static final Atom ROOT = get("root");
    /** The right-to-left flag. */
    public static final Atom RTL = get("rtl");
    /** The selected state. */
    public static final Atom SELECTED = get("selected");
    /** Reference to a selector. */
    public static final Atom SELECTOR = get("selector");
    /** The server, or the server environment. */
    public static final Atom SERVER = get("server");
    /** The settings. */
    public static final Atom SETTINGS = get("settings");
    /** The styles. */
    public static final Atom STYLES = get("styles");
    /** The name of system-made properties, such as the parameter containers of commands. */
    public static final Atom SYSTEM = get("system");
    /** The text. */
    public static final Atom TEXT = get("$text");
    /** The themes. */
    public static final Atom THEMES = get("themes");
    /** The title. */
    public static final Atom TITLE = get("title");
    /** The tool tip. */
    public static final Atom TOOLTIP = get("tooltip");
    /** The type. */
    public static final Atom TYPE = get("type");
    /** The preview image of a UI panel part. */
    public static final Atom UI_PREVIEW = get("uiPreview");
    /** The value. */
    public static final Atom VALUE = get("$value");
    /** Reference to a VirtualSpace. */
    public static final Atom VIRTUALSPACE = get("virtualSpace");
    /** The visible state. */
    public static final Atom VISIBLE = get("visible");
    /** The VS column of a content item. */
    public static final Atom VSCOLUMN = get("vsColumn");
    /** The vertical scrolling mode of a layout. */
    public static final Atom VSCROLL = get("vscroll");
    /** Reference to a VS table. */
    public static final Atom VSTABLE = get("$vsTable");
    /** The time zones. */
    public static final Atom ZONES = get("zones");

    /** The name of this atom. */
    private final String name;

    private Atom(final String name) {
        this.name = name;
    }

    /**
     * Gets the atom of a name, creating it if it does not exist yet.
     *
     * @param name the name, not <code>null</code>
     * @return the unique atom of the name
     * @throws NullPointerException if <code>name</code> is <code>null</code>
     */
    public static Atom get(final String name) {
        final Atom atom = atoms.get(name);
        return atom != null ? atom : atoms.computeIfAbsent(name, Atom::new);
    }

    /**
     * Looks up the atom of a name without creating it.
     *
     * @param name the name
     * @return the atom, or <code>null</code> if no atom of this name exists (or <code>name</code> is
     *         <code>null</code>)
     */
    public static Atom find(final String name) {
        return name != null ? atoms.get(name) : null;
    }

    /**
     * Checks whether a name can be used as the name of a property that is referenced by its path, e.g. a Module
     * project or the file of a definition. The path separators <code>'/'</code> and <code>'\'</code>, the root
     * separator <code>':'</code> and control characters are not allowed, and names starting with
     * <code>'$'</code> are reserved for the system properties.
     *
     * @param name the name to check
     * @return <code>null</code> if the name is valid, otherwise the problem, worded to follow "name ", e.g.
     *         <code>"is empty"</code>
     */
    public static String validateName(final String name) {
        if (name == null || name.isEmpty()) {
            return "is empty";
        }
        if (name.charAt(0) == '$') {
            return "must not start with '$', reserved for system properties";
        }
        for (int i = 0, n = name.length(); i < n; ++i) {
            final char ch = name.charAt(i);
            if (ch == '/' || ch == '\\' || ch == ':') {
                return "contains the invalid character '" + ch + "'";
            }
            if (Character.isISOControl(ch)) {
                return "contains the invalid control character U+" + String.format("%04X", (int)ch);
            }
        }
        return null;
    }

    /**
     * @return the name of this atom
     */
    public String getAtomName() {
        return name;
    }

    /**
     * @return the name of this atom
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Keeps atoms unique when deserialized.
     */
    private Object readResolve() throws ObjectStreamException {
        return get(name);
    }
}
