package com.galvedor.prop;

import com.galvedor.event.GEvent;
import com.galvedor.prop.vs.VSReference;

import java.util.List;

/**
 * Interface of a property container: a property whose value is its array of child properties.
 */
public interface IPropCnr extends IGProp<GProp<?>[]> {

    // ==============================================================
    // SECTION - Tree

    /**
     * @return true if this container is the root of a property tree
     */
    boolean isPropRoot();

    /**
     * @return true if this container is a virtualized copy
     */
    boolean isPropVirtualized();

    /**
     * @param cnr a container
     * @return true if this container is a descendant of the given one
     */
    boolean isPropChildOf(PropCnr cnr);

    /**
     * @param prop a property
     * @return true if the property is a descendant of this container
     */
    boolean isChild(IGProp<?> prop);

    /**
     * @param prop a child property
     * @return true if the child is inherited from the extended container (Extends Framework)
     */
    boolean isPropExtended(IGProp<?> prop);

    /**
     * @return the classes of the children this container accepts, null if any
     */
    Class<?>[] getPossibleChildren();

    /**
     * Checks the classes of the children.
     *
     * @param memberOfInternals  true for the internal children
     * @param props              the children
     * @param throwIllegalClass  true to throw an exception for an invalid child
     * @return true if the children are valid
     */
    boolean validateClassInstances(boolean memberOfInternals, GProp<?>[] props, boolean throwIllegalClass);

    /**
     * @param atomKey the key
     * @return the VS reference of the key, asked from the parents, null if none
     */
    VSReference getVSReference(Atom atomKey);

    /**
     * @return the base container of the references of the children, null if none
     */
    PropCnr getPropBaseReference();

    // ==============================================================
    // SECTION - Communication

    /**
     * Enables or disables the communication of this container and its child containers with the remote party.
     *
     * @param yesNo true to enable
     * @return true if changed
     */
    boolean enablePropCommunication(boolean yesNo);

    /**
     * @param mgr the property manager
     * @return true if the children may be added and removed through the property manager
     */
    boolean isPropAddRemoveAllowed(PropMgr mgr);

    /**
     * @return true if the children are located by index in the communication
     */
    boolean usesPropIndex();

    /**
     * Enables the lookup of the children by a hash map.
     *
     * @return true if it is used
     */
    boolean enablePropHashMap();

    /**
     * @return true if the children are located by a hash map
     */
    boolean usePropHashMap();

    // ==============================================================
    // SECTION - Access to children

    /**
     * @return the number of children
     */
    int getPropCount();

    /**
     * @param name the name
     * @return true if a child of the name exists
     */
    boolean containsProp(String name);

    /**
     * @param atom the name
     * @return true if a child of the name exists
     */
    boolean containsProp(Atom atom);

    /**
     * @return the children
     */
    GProp<?>[] getProps();

    /**
     * @param <GP>    the class
     * @param propCls the class of the children
     * @return the children of the class
     */
    <GP> GP[] getProps(Class<GP> propCls);

    /** Collects the descendants of a class. */
    <GP> int getAllProps(Class<GP> propCls, List<GP> listToFill);

    /** Collects the descendants of the classes. */
    int getAllProps(Class<?>[] propCls, List<GProp<?>> listToFill);

    /** Collects the descendants (or children) of a class. */
    <GP> int getAllProps(Class<GP> propCls, List<GP> listToFill, boolean recursive);

    /** Collects the descendants (or children) of the classes. */
    int getAllProps(Class<?>[] propCls, List<GProp<?>> listToFill, boolean recursive);

    /** @return the descendants of a class */
    <GP> GP[] getAllProps(Class<GP> propCls);

    /** @return the descendants of the classes */
    GProp<?>[] getAllProps(@SuppressWarnings("unchecked") Class<? extends GProp<?>>... propCls);

    /** @return the descendants (or children) of a class */
    <GP> GP[] getAllProps(Class<GP> propCls, boolean recursive);

    /** @return the descendants (or children) of the classes */
    GProp<?>[] getAllProps(Class<?>[] propClasses, boolean recursive);

    /** @return the descendant at the path of names, null if not found */
    GProp<?> getProp(Atom[] name);

    /** @return the descendant at the first names of the path, null if not found */
    GProp<?> getProp(Atom[] name, int depth);

    /** @return the child of the name, null if not found */
    GProp<?> getProp(String name);

    /** @return the child of the name and class, null if not found (a warning is logged for another class) */
    <GP extends IGProp<?>> GP getProp(String name, Class<GP> cls);

    /** @return the child of the name and class, null if not found */
    <GP extends IGProp<?>> GP getProp(String name, Class<GP> cls, boolean warnIfInvalid);

    /** @return the child of the name, null if not found */
    GProp<?> getProp(Atom name);

    /** @return the child of the name and class, null if not found (a warning is logged for another class) */
    <GP extends IGProp<?>> GP getProp(Atom name, Class<GP> cls);

    /** @return the child of the name and class, null if not found */
    <GP extends IGProp<?>> GP getProp(Atom name, Class<GP> cls, boolean warnIfInvalid);

    /** @return the child or first descendant of the name, null if not found */
    GProp<?> getFirstProp(String name);

    /** @return the child or first descendant of the name, null if not found */
    GProp<?> getFirstProp(Atom name);

    /** @return the child at the index */
    GProp<?> getProp(int index);

    /** @return the child at the index if of the class, otherwise null (a warning is logged) */
    <GP extends IGProp<?>> GP getProp(int index, Class<GP> cls);

    /** @return the child at the index if of the class, otherwise null */
    <GP extends IGProp<?>> GP getProp(int index, Class<GP> cls, boolean warnIfInvalid);

    /** @return the value of a child, null if not found */
    Object getPropValue(Atom atom);

    /** @return the value of a child if of the class, null otherwise */
    <VALUE> VALUE getPropValue(Atom atom, Class<VALUE> cls);

    /** @return the value of a child if of the class, null otherwise */
    <VALUE> VALUE getPropValue(Atom atom, Class<VALUE> cls, boolean warnIfInvalid);

    /** @return the value of a child, null if not found */
    Object getPropValue(String name);

    /** @return the value of a child if of the class, null otherwise */
    <VALUE> VALUE getPropValue(String name, Class<VALUE> cls);

    /** @return the value of a child if of the class, null otherwise */
    <VALUE> VALUE getPropValue(String name, Class<VALUE> cls, boolean warnIfInvalid);

    /** @return the value of the child at the index */
    Object getPropValue(int index);

    /** @return the index of a child, -1 if not a child */
    int getPropIndex(IGProp<?> prop);

    /** @return the index of a child, -1 if not found */
    int getPropIndex(Atom name);

    /** @return the names of the children in their order */
    Atom[] getPropIndexes();

    /** @return a name that no child has, made of the given name */
    Atom createUniqueAtom(String name);

    /** @return a name that no child has, made of the given name, prefixes and infix */
    Atom createUniqueAtom(Atom name, String prefix1st, String prefixNth, String infix);

    /** @return a name for a copy of a child */
    Atom createCopyOfAtom(Atom name);

    // ==============================================================
    // SECTION - Setting children and values

    /**
     * Replaces all children.
     *
     * @param props the new children
     * @return true if changed
     * @throws PropException if a child can't be added
     */
    boolean setPropValue(GProp<?>[] props) throws PropException;

    /** Sets the value of a child; it must exist. */
    boolean setPropValue(Atom name, Object value) throws PropException;

    /** Sets the value of a child; it must exist. */
    boolean setPropValue(String name, Object value) throws PropException;

    /** Sets the value of the child at the index. */
    boolean setPropValue(int index, Object value) throws PropException;

    /** Sets the value of a child, created of the class if missing; a null value removes it. */
    <VALUE> boolean setPropValue(String name, VALUE value, Class<? extends GProp<VALUE>> cls);

    /** Sets the value of a child, created of the class if missing; a null value removes it. */
    <VALUE> boolean setPropValue(Atom name, VALUE value, Class<? extends GProp<VALUE>> cls);

    /** Adds a child or updates the existing child of the same name. */
    boolean setProp(IGProp<?> prop) throws PropException;

    /** Adds a child or updates the existing child of the same name, on behalf of a property. */
    boolean setProp(IGProp<?> prop, IGProp<?> trigger) throws PropException;

    /** Adds a child at the index or updates the existing child of the same name. */
    boolean setProp(IGProp<?> prop, int index) throws PropException;

    /** As {@link #setProp(IGProp)}, a failure is an internal error. */
    boolean setProp2(IGProp<?> prop);

    /** As {@link #setProp(IGProp, IGProp)}, a failure is an internal error. */
    boolean setProp2(IGProp<?> prop, IGProp<?> trigger);

    /** Adds a child; the name must be unique. */
    boolean addProp(IGProp<?> prop) throws PropException;

    /** Adds a child on behalf of a property; the name must be unique. */
    boolean addProp(IGProp<?> prop, IGProp<?> trigger) throws PropException;

    /** As {@link #addProp(IGProp)}, a failure is an internal error. */
    boolean addProp2(IGProp<?> prop);

    /** As {@link #addProp(IGProp, IGProp)}, a failure is an internal error. */
    boolean addProp2(IGProp<?> prop, IGProp<?> trigger);

    /** Inserts a child at the index; the name must be unique. */
    boolean insertProp(IGProp<?> prop, int index) throws PropException;

    /** As {@link #insertProp(IGProp, int)}, a failure is an internal error. */
    boolean insertProp2(IGProp<?> prop, int index);

    /** Removes a child, disposing it. */
    boolean removeProp(IGProp<?> prop) throws PropException;

    /** Removes a child on behalf of a property. */
    boolean removeProp(IGProp<?> prop, IGProp<?> trigger) throws PropException;

    /** Removes a child. */
    boolean removeProp(String name) throws PropException;

    /** Removes a child on behalf of a property. */
    boolean removeProp(String name, IGProp<?> trigger) throws PropException;

    /** Removes a child. */
    boolean removeProp(Atom name) throws PropException;

    /** Removes a child on behalf of a property. */
    boolean removeProp(Atom name, IGProp<?> trigger) throws PropException;

    /** Removes the child at the index. */
    boolean removeProp(int index) throws PropException;

    /** As {@link #removeProp(IGProp)}, a failure is an internal error. */
    boolean removeProp2(IGProp<?> prop);

    /** As {@link #removeProp(IGProp, IGProp)}, a failure is an internal error. */
    boolean removeProp2(IGProp<?> prop, IGProp<?> trigger);

    /** As {@link #removeProp(String)}, a failure is an internal error. */
    boolean removeProp2(String name);

    /** As {@link #removeProp(String, IGProp)}, a failure is an internal error. */
    boolean removeProp2(String name, IGProp<?> trigger);

    /** As {@link #removeProp(Atom)}, a failure is an internal error. */
    boolean removeProp2(Atom name);

    /** As {@link #removeProp(Atom, IGProp)}, a failure is an internal error. */
    boolean removeProp2(Atom name, IGProp<?> trigger);

    /** As {@link #removeProp(int)}, a failure is an internal error. */
    boolean removeProp2(int index);

    /** Removes all children. */
    boolean removeAllProps() throws PropException;

    /** As {@link #removeAllProps()}, a failure is an internal error. */
    boolean removeAllProps2();

    /** Reorders the children in the order of the names; all children must be given. */
    boolean reorderProps(Atom[] atoms) throws PropException;

    // ==============================================================
    // SECTION - Typed child values

    /** @return the string of a child StringProp, null if none */
    String getString(String name);

    /** @return the string of a child StringProp, the default if none */
    String getString(String name, String defaultValue);

    /** @return the string of a child StringProp, null if none */
    String getString(Atom atom);

    /** @return the string of a child StringProp, the default if none */
    String getString(Atom atom, String defaultValue);

    /** Sets the string of a child StringProp, created if missing. */
    boolean setString(Atom atom, String value);

    /** Sets the string of a child StringProp, created if missing. */
    boolean setString(String name, String value);

    /** Sets the string of a child StringProp, created if missing; optionally logs a failure. */
    boolean setString(Atom atom, String value, boolean warn);

    /** Sets the string of a child StringProp on behalf of a property. */
    boolean setString(Atom atom, String value, boolean warn, IGProp<?> trigger);

    /** @return the int of a child IntProp, 0 if none */
    int getInt(String name);

    /** @return the int of a child IntProp, the default if none */
    int getInt(String name, int defaultValue);

    /** @return the int of a child IntProp, 0 if none */
    int getInt(Atom atom);

    /** @return the int of a child IntProp, the default if none */
    int getInt(Atom atom, int defaultValue);

    /** Sets the int of a child IntProp, created if missing. */
    boolean setInt(Atom atom, int value);

    /** Sets the int of a child IntProp, created if missing. */
    boolean setInt(String name, int value);

    /** Sets the int of a child IntProp, created if missing; optionally logs a failure. */
    boolean setInt(Atom atom, int value, boolean warn);

    /** @return the long of a child LongProp, 0 if none */
    long getLong(String name);

    /** @return the long of a child LongProp, the default if none */
    long getLong(String name, long defaultValue);

    /** @return the long of a child LongProp, 0 if none */
    long getLong(Atom atom);

    /** @return the long of a child LongProp, the default if none */
    long getLong(Atom atom, long defaultValue);

    /** Sets the long of a child LongProp, created if missing. */
    boolean setLong(Atom atom, long value);

    /** Sets the long of a child LongProp, created if missing. */
    boolean setLong(String name, long value);

    /** Sets the long of a child LongProp, created if missing; optionally logs a failure. */
    boolean setLong(Atom atom, long value, boolean warn);

    /** Sets the long of a child LongProp on behalf of a property. */
    boolean setLong(Atom atom, long value, boolean warn, IGProp<?> trigger);

    /** @return the number of a child NumberProp, 0 if none */
    double getNumber(String name);

    /** @return the number of a child NumberProp, the default if none */
    double getNumber(String name, double defaultValue);

    /** @return the number of a child NumberProp, 0 if none */
    double getNumber(Atom atom);

    /** @return the number of a child NumberProp, the default if none */
    double getNumber(Atom atom, double defaultValue);

    /** Sets the number of a child NumberProp, created if missing. */
    boolean setNumber(Atom atom, double value);

    /** Sets the number of a child NumberProp, created if missing. */
    boolean setNumber(String name, double value);

    /** Sets the number of a child NumberProp, created if missing; optionally logs a failure. */
    boolean setNumber(Atom atom, double value, boolean warn);

    /** Sets the number of a child NumberProp on behalf of a property. */
    boolean setNumber(Atom atom, double value, boolean warn, IGProp<?> trigger);

    /** @return the boolean of a child BoolProp, false if none */
    boolean getBool(String name);

    /** @return the boolean of a child BoolProp, the default if none */
    boolean getBool(String name, boolean defaultValue);

    /** @return the boolean of a child BoolProp, false if none */
    boolean getBool(Atom atom);

    /** @return the boolean of a child BoolProp, the default if none */
    boolean getBool(Atom atom, boolean defaultValue);

    /** Sets the boolean of a child BoolProp, created if missing. */
    boolean setBool(Atom atom, boolean value);

    /** Sets the boolean of a child BoolProp, created if missing. */
    boolean setBool(String name, boolean value);

    /** Sets the boolean of a child BoolProp, created if missing; optionally logs a failure. */
    boolean setBool(Atom atom, boolean value, boolean warn);

    /** Sets the boolean of a child BoolProp on behalf of a property. */
    boolean setBool(Atom atom, boolean value, boolean warn, IGProp<?> trigger);

    // ==============================================================
    // SECTION - Child errors

    /** @return the severity of the errors of a child (or of the missing child), -1 if none */
    int getChildPropErrorSeverity(Atom atom);

    /** @return the severity of the errors of a child (or of the missing child), -1 if none */
    int getChildPropErrorSeverity(String name);

    /** @return the first error of a child (or of the missing child), null if none */
    IPropErrorItem getChildPropError(Atom atom);

    /** @return the first error of a child (or of the missing child), null if none */
    IPropErrorItem getChildPropError(String name);

    // ==============================================================
    // SECTION - Extends framework

    /** @return the classes the extended container may have, null if extends isn't supported */
    Class<?>[] getExtendsPossibleClasses();

    /** Sets the reference of the extended container, null for none. */
    boolean setExtendsName(String name) throws PropException;

    /** @return the reference of the extended container, null if none */
    String getExtendsName();

    /** @return the error of the extends reference, null if none */
    String getExtendsError();

    /** Sets or clears the override of an extended child. */
    boolean setExtendsOverride(Atom atom, boolean override);

    /** @return true if the extended child of the name is overridden */
    boolean isExtendsOverriden(Atom atom);

    /** Starts the extends framework once the reference is found. */
    boolean initializeExtendsFramework(GEvent event) throws PropException;

    /** @return true if this container extends another one */
    boolean isExtendsRoot();
}
