package com.galvedor.prop;

import org.w3c.dom.Element;

/**
 * The definition of a property tag, loaded from a <code>&lt;property&gt;</code> element of a property definition file
 * (e.g. <code>base-properties.xml</code>): the classes implementing the property in the JavaScript client, the Java
 * client, the server and the editor, the plug-in defining it and the constraints telling apart the tags implemented by
 * the same class.
 */
public class PropDefinition {

    /** Name of the class in the JavaScript client */
    public String jsClientName;
    /** Class in the Java client */
    public Class<? extends GProp<?>> clientClass;
    /** Class in the server */
    public Class<? extends GProp<?>> serverClass;
    /** Class in the editor, null unless the definitions are loaded by the editor */
    public Class<? extends GProp<?>> editorClass;
    /** The plug-in defining the property, null for the base properties */
    public String plugin;
    /** The constraints of the property (attribute <code>constraints</code>), "" if none */
    public String constraints = "";

    /** Creates an empty definition */
    public PropDefinition() {
    }

    /**
     * Reads a class name from an attribute of a property definition element.
     *
     * @param attribute the attribute name, e.g. <code>"server"</code>
     * @param element the property definition element
     * @return the class name
     * @throws IllegalArgumentException if the attribute is missing or empty
     */
    public static String readClassName(final String attribute, final Element element) {
        final String className = element.getAttribute(attribute).trim();
        if (className.isEmpty()) {
            throw new IllegalArgumentException("Missing class name in attribute '" + attribute + "' of property definition '" + element.getAttribute("name") + "'");
        }
        return className;
    }

    /**
     * Loads the property class named by an attribute of a property definition element, and takes the constraints of
     * the element.
     *
     * @param classLoader the class loader
     * @param attribute the attribute name, e.g. <code>"server"</code>
     * @param element the property definition element
     * @return the property class
     * @throws ClassNotFoundException if the class is not found
     * @throws IllegalArgumentException if the attribute is missing or the class is not a property class
     */
    @SuppressWarnings("unchecked")
    public Class<? extends GProp<?>> loadClass(final ClassLoader classLoader, final String attribute, final Element element) throws ClassNotFoundException {
        final String className = readClassName(attribute, element);
        final Class<?> cls = Class.forName(className, true, classLoader);
        if (!GProp.class.isAssignableFrom(cls)) {
            throw new IllegalArgumentException("Class " + className + " of attribute '" + attribute + "' is not a property class");
        }
        constraints = element.getAttribute("constraints");
        return (Class<? extends GProp<?>>)cls;
    }

    /**
     * Creates a property of the editor class of this definition, or of the server class when not loaded by the
     * editor.
     *
     * @param atom the property name
     * @return the new property
     * @throws Exception if the property cannot be created
     */
    public GProp<?> instantiate(final Atom atom) throws Exception {
        final Class<? extends GProp<?>> cls = editorClass != null ? editorClass : serverClass;
        if (cls == null) {
            throw new IllegalStateException("Property definition without class: " + this);
        }
        return GProp.newInstance(false, atom.getAtomName(), cls);
    }

    @Override
    public String toString() {
        return "PropDefinition[jsclient=" + jsClientName
            + ", client=" + (clientClass != null ? clientClass.getName() : null)
            + ", server=" + (serverClass != null ? serverClass.getName() : null)
            + (editorClass != null ? ", editor=" + editorClass.getName() : "")
            + (plugin != null ? ", plugin=" + plugin : "")
            + (constraints.isEmpty() ? "" : ", constraints=" + constraints) + "]";
    }
}
