package com.galvedor.prop.vs.actor;

import com.galvedor.ILog;
import com.galvedor.Value;
import com.galvedor.api.vs.VSFieldEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IAppOwner;
import com.galvedor.prop.IModuleOwner;
import com.galvedor.prop.MethodReference;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VSComponent;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VirtualSpace;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

/**
 * The field actors of a VS field (or of a VS column header, for the cells of its column): the {@code @OnVSField}
 * method named by the method reference {@code $OnVSField} of this container takes part in the conversions of the
 * values of the field. The method is looked up in the class of the VirtualSpace, or, for an
 * {@code @OnVSFieldStatic} method, in the class named by the class reference {@code $class} of this container.
 */
public class FieldActors extends PropCnr {

	/**
	 * Name of the method reference property of the OnVSField method.
	 */
	public static final String ON_VS_FIELD_PROP_NAME = "$OnVSField";

	/**
	 * The OnVSField method, resolved in onPrepare.
	 */
	private Method onFieldMethod;

	/**
	 * Constructor
	 */
	public FieldActors() {
		// Empty
	}

	/**
	 * Constructor
	 *
	 * @param propName
	 *            Property atom
	 */
	public FieldActors(Atom propName) {
		super(propName);
	}

	/**
	 * @return the VS field or column header owning these actors, or null
	 */
	public VSComponent getOwner() {
		PropCnr parent = getParent();
		return parent instanceof VSComponent
				? (VSComponent)parent
				: null;
	}

	/**
	 * @return the class reference in which the OnVSField method is looked up: the own class reference for a static
	 *         method, otherwise the class reference of the VirtualSpace
	 */
	private ClassReference getMethodClassReference() {
		ClassReference own = getProp(Atom.CLASS, ClassReference.class);
		if (own != null) {
			return own;
		}
		VSComponent owner = getOwner();
		VirtualSpace vs = owner != null
				? owner.getVirtualSpace()
				: null;
		return vs != null
				? vs.getProp(Atom.CLASS, ClassReference.class)
				: null;
	}

	/**
	 * Looks up the OnVSField method.
	 */
	@Override
	protected void onPrepare(IAppOwner appOwner, IModuleOwner owner, boolean lookupClassMembers, List<Throwable> errors)
			throws PropException {
		super.onPrepare(appOwner, owner, lookupClassMembers, errors);
		if (lookupClassMembers) {
			MethodReference methodRef = getProp(ON_VS_FIELD_PROP_NAME, MethodReference.class);
			ClassReference classRef = methodRef != null
					? getMethodClassReference()
					: null;
			onFieldMethod = classRef != null
					? methodRef.lookupMethod(classRef, errors, VSFieldEvent.class)
					: null;
		}
	}

	/**
	 * Lets the OnVSField method convert a value of the field.
	 *
	 * @param op
	 *            the conversion
	 * @param value
	 *            the value to convert
	 * @param valueType
	 *            the type of the value
	 * @param destType
	 *            the type to convert to
	 * @param nullAllowed
	 *            true if a null value is allowed as result
	 * @param trigger
	 *            the property that causes the conversion, may be null
	 * @return the converted value, or null if no actor converted it (the caller then uses its default conversion)
	 * @throws ValueConversionException
	 *             if the actor fails converting the value
	 */
	public Object convert(VSFieldEvent.Op op, Object value, Value.Type valueType, Value.Type destType, boolean nullAllowed,
			GProp<?> trigger) throws ValueConversionException {
		Method method = onFieldMethod;
		VSComponent owner = getOwner();
		if (method == null || owner == null) {
			return null;
		}
		Object instance;
		if (Modifier.isStatic(method.getModifiers())) {
			instance = null;
		} else {
			VirtualSpace vs = owner.getVirtualSpace();
			ClassReference classRef = vs != null && vs.isPropVirtualized()
					? vs.getProp(Atom.CLASS, ClassReference.class)
					: null;
			instance = classRef != null
					? classRef.getRuntimeInstance()
					: null;
			if (instance == null) {
				return null;
			}
		}
		IVSComponent source = owner;
		VSFieldEvent event = new VSFieldEvent(source, op, value, valueType, destType, nullAllowed, trigger);
		try {
			method.invoke(instance, event);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof ValueConversionException) {
				throw (ValueConversionException)cause;
			}
			throw new ValueConversionException(owner instanceof VSField ? (VSField)owner : null, "OnVSField method failed: " + cause, cause);
		} catch (IllegalAccessException | IllegalArgumentException e) {
			ILog.SEVERE(getClass(), "Failed executing OnVSField method", "Event = " + event, e);
			return null;
		}
		return event.getResult();
	}
}
