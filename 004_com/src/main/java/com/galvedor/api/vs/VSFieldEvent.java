package com.galvedor.api.vs;

import java.util.EventObject;

import com.galvedor.Value;
import com.galvedor.prop.GProp;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VSField;

/**
 * Event passed to an {@link OnVSField} (or {@link OnVSFieldStatic}) method to let it take part in an operation of a
 * VS field, e.g. the conversion of a value from or to the native (raw) value of the field. The method sets the
 * result of the operation by {@link #setResult(Object)}; if it does not, the field proceeds with its default
 * processing.
 */
public class VSFieldEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The operation of a VS field event.
	 */
	public enum Op {
		/** Converts the native (raw) value of the field to the destination type. */
		CONVERT_FROM_NATIVE,
		/** Converts a value to the native (raw) type of the field. */
		CONVERT_TO_NATIVE
	}

	private final Op op;
	private final transient Object value;
	private final Value.Type valueType;
	private final Value.Type destType;
	private final boolean nullAllowed;
	private final transient GProp<?> trigger;
	private transient Object result;
	private boolean resultSet;

	/**
	 * Constructor.
	 *
	 * @param component
	 *            the VS field, or the VS column header for a cell of its column
	 * @param op
	 *            the operation
	 * @param value
	 *            the value to convert
	 * @param valueType
	 *            the type of the value
	 * @param destType
	 *            the type to convert to
	 * @param nullAllowed
	 *            true if a null value is allowed as result
	 * @param trigger
	 *            the property that causes the operation, may be null
	 */
	public VSFieldEvent(IVSComponent component, Op op, Object value, Value.Type valueType, Value.Type destType,
			boolean nullAllowed, GProp<?> trigger) {
		super(component);
		this.op = op;
		this.value = value;
		this.valueType = valueType;
		this.destType = destType;
		this.nullAllowed = nullAllowed;
		this.trigger = trigger;
	}

	/**
	 * @return the VS field, or the VS column header for a cell of its column
	 */
	@Override
	public IVSComponent getSource() {
		return (IVSComponent)super.getSource();
	}

	/**
	 * @return the VS field, or null if the source is a VS column header
	 */
	public VSField getField() {
		Object source = super.getSource();
		return source instanceof VSField
				? (VSField)source
				: null;
	}

	/**
	 * @return the operation
	 */
	public Op getOp() {
		return op;
	}

	/**
	 * @return the value to convert
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * @return the type of the value to convert
	 */
	public Value.Type getValueType() {
		return valueType;
	}

	/**
	 * @return the type to convert to
	 */
	public Value.Type getDestinationType() {
		return destType;
	}

	/**
	 * @return true if a null value is allowed as result
	 */
	public boolean isNullAllowed() {
		return nullAllowed;
	}

	/**
	 * @return the property that causes the operation, or null
	 */
	public GProp<?> getTrigger() {
		return trigger;
	}

	/**
	 * Sets the result of the operation, e.g. the converted value.
	 *
	 * @param result
	 *            the result
	 */
	public void setResult(Object result) {
		this.result = result;
		this.resultSet = true;
	}

	/**
	 * @return the result set by {@link #setResult(Object)}, or null
	 */
	public Object getResult() {
		return result;
	}

	/**
	 * @return true if a result has been set
	 */
	public boolean hasResult() {
		return resultSet;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[source=" + getSource().getReferencePropName() + ", op=" + op
				+ ", value=" + value + ", valueType=" + valueType + ", destType=" + destType + "]";
	}
}
