package com.galvedor.prop.vs;

import com.galvedor.ILog;
import com.galvedor.LocaleInfo;
import com.galvedor.Value;
import com.galvedor.api.vs.VSFieldEvent;
import com.galvedor.event.GEvent;
import com.galvedor.event.PostProcessing;
import com.galvedor.prop.Atom;
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IComplexOperation;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.IPatternOwner;
import com.galvedor.prop.IPropErrorItem;
import com.galvedor.prop.IPropReference;
import com.galvedor.prop.IReferencingGProp;
import com.galvedor.prop.IReferencingPropCnr;
import com.galvedor.prop.PatternProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.ValueProp;
import com.galvedor.prop.vs.actor.FieldActors;
import com.galvedor.text.IKStringInfoProvider;
import com.galvedor.text.KString;
import com.galvedor.text.PlainKString;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.MonthDay;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.Period;
import java.time.Year;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjuster;
import java.util.Arrays;
import java.util.LinkedHashSet;

import javax.xml.datatype.Duration;

/**
 * Component holding a single typed value in its RAW property. When its parent is a VSRow it acts
 * as a table cell, and pattern and actors then come from the column header. Reads and writes
 * convert between the raw type and the requested type, with field actors tried first. Listeners
 * are notified of value and state changes.
 */
public class VSField extends VSComponent
        implements IPatternOwner, IReferencingPropCnr, IVSMessageComponent {

    /**
     * Shared zero-length array used whenever there are no listeners, so readers never see null
     * from getFieldListeners.
     */
    public static final IVSFieldListener[] EMPTY_LISTENERS = new IVSFieldListener[0];

    /**
     * Insertion order is kept, so listeners are notified in the order they were added, and each
     * listener is held at most once.
     */
    private LinkedHashSet<IVSFieldListener> listeners;
    /**
     * Cached snapshot of listeners. Null means stale and is rebuilt lazily by getFieldListeners.
     */
    private IVSFieldListener[] listenerArray = EMPTY_LISTENERS;
    private FieldActors actors;
    /**
     * Lazily resolved locale; see getLocaleInfo.
     */
    private LocaleInfo localeInfo;

    public VSField() { }

    public VSField(Atom referencePropName) {
        super(referencePropName);
    }

    @Override
    public VSField clone() {
        VSField copy = (VSField) super.clone();
        // The copy starts without listeners and with the shared empty array. Otherwise it would
        // share the listener set and cached array of the original, and changes to either field
        // would notify the same listeners.
        copy.listeners = null;
        copy.listenerArray = EMPTY_LISTENERS;
        return copy;
    }

    @Override
    public Value.Type getValueType() {
        Value val = getRawValue();
        // Null when no raw value has been set yet.
        return (val != null) ? val.type : null;
    }

    public String getValueTypeString() {
        Value val = getRawValue();
        // Gives "<undefined>" instead of null, for use in messages.
        return (val != null) ? val.getTypeString() : "<undefined>";
    }

    @Override
    public String getComponentIsHidden() {
        return "Field " + getReferencePropName() + " is hidden";
    }

    @Override
    public String getComponentIsDisabled() {
        return "Field " + getReferencePropName() + " is disabled";
    }

    @Override
    public IPropReference.IRefType getReferenceType() {
        return IPropReference.RefType.VSField;
    }

    @Override
    public boolean usesMultipleReferencing() {
        return false;
    }

    @Override
    public IReferencingGProp getReferencingProp() {
        // The single referencing prop is the RAW ValueProp. It is null until a raw value has been
        // set.
        return getProp(Atom.RAW, ValueProp.class);
    }

    @Override
    public IReferencingGProp[] getReferencingProps() {
        // Always null, which matches usesMultipleReferencing returning false.
        return null;
    }

    public boolean isTableCell() {
        return (getParent() instanceof VSRow);
    }

    public VSTable getTable() {
        PropCnr pc = getParent();
        // Null when the field is not a table cell or the row reports no table.
        return pc instanceof VSRow ? ((VSRow) pc).getTable() : null;
    }

    /**
     * Returns column index of this field
     *
     * @return Column index or {@code -1} if not a cell, i.e. parent is no VSRow
     */
    public int getColumnIndex() {
        PropCnr parent = getParent();
        // The position within the row is the column index; -1 outside a table row.
        return (parent instanceof VSRow) ? ((VSRow) parent).indexOf(this) : -1;
    }

    public int getRowIndex() {
        PropCnr parent = getParent();
        // The row index comes from the row, not from the field; -1 outside a table row.
        return (parent instanceof VSRow) ? ((VSRow) parent).getRowIndex() : -1;
    }

    public VSColumnHeader getColumn() {
        if (getParent() instanceof VSRow) {
            VSRow row = (VSRow) getParent();
            // The cell's position in its row is the column index used to look up the header. A
            // field not found in the row, or a row without a table, has no column.
            int idx = row.indexOf(this);
            if (idx >= 0) {
                VSTable table = row.getTable();
                if (table != null)
                    return table.getColumnHeader(idx);
            }
        }
        return null;
    }

    public VSRows getRows() {
        PropCnr pc = getParent();
        if (pc instanceof VSRow) {
            // Expects the structure VSRows, then VSRow, then field. If the row's parent is not a
            // VSRows, the result is null.
            pc = pc.getParent();
            if (pc instanceof VSRows)
                return (VSRows) pc;
        }
        return null;
    }

    public VSRow getRow() {
        return getParent(VSRow.class);
    }

    @Override
    public void onEventSelf(GEvent ev) {
        super.onEventSelf(ev);

        // Only changes of the RAW property are forwarded. Other property events are handled solely
        // by the superclass.
        if (ev.isPropertyChange(this, Atom.RAW)) {
            GProp<?> trigger = (GProp<?>) ev.getTrigger();
            VirtualSpace vs = getVirtualSpace();
            // The virtual space is told first, before any field listener runs, and is skipped when
            // the field is not attached to one.
            if (vs != null)
                vs.fireVSChange(this, trigger);
            if (getFieldListeners().length > 0) {
                // One PostProcessing instance is shared by all listeners and the table.
                // Post-processors they register are executed together once, after every
                // notification has run.
                PostProcessing pp = new PostProcessing(this);
                Value value = getPropValue(Atom.RAW, Value.class);
                // Listeners and the table are notified only when the RAW prop holds a Value.
                if (value != null) {
                    for (IVSFieldListener listener : getFieldListeners()) {
                        try {
                            listener.onValueChanged(this, value, trigger, pp);
                        } catch (Throwable err) {
                            ILog.SEVERE(getClass(), "Failed invoking onValueChanged", err);
                        }
                    }
                    VSTable table = getTable();
                    if (table != null)
                        table.notifyFieldChanged(this, value, trigger, pp);
                    if (pp.hasPostProcessors(this))
                        pp.execute(this, ev);
                }
            }
        }
    }

    @Override
    int dispatchStateChanged(IVSComponentState.State state, Object stateKey, IGProp<?> trigger) {
        // A negative result from the superclass means nothing changed, and listeners are not
        // called. A result of 1 is passed to listeners as "enabled state changed". The result is
        // returned unchanged so that subclasses and callers see the same code.
        int changed = super.dispatchStateChanged(state, stateKey, trigger);
        if (changed >= 0) {
            IVSFieldListener[] listeners = getFieldListeners();
            if (listeners.length > 0) {
                boolean enabledChanged = (changed == 1);
                for (IVSFieldListener listener : listeners) {
                    try {
                        listener.onStateChanged(this, state, enabledChanged);
                    } catch (Throwable err) {
                        ILog.SEVERE(getClass(), "Failed invoking onStateChanged", err);
                    }
                }
            }
        }
        return changed;
    }

    @Override
    public void onParentStateChanged(IVSComponent parent, IVSComponentState.State state, boolean enabledChanged) {
        // Parent state changes are passed on to this field's listeners through the shared helper,
        // using the current snapshot array.
        notifyParentStateChanged(getFieldListeners(), parent, state, enabledChanged);
    }

    /**
     * Subclasses may override this to install other actors. The result is registered under
     * Atom.ACTORS.
     */
    protected FieldActors createFieldActors() {
        return new FieldActors(Atom.ACTORS);
    }

    /**
     * Return the field actors associated with this field.
     * For table cells the actors of the column header are returned.
     */
    public FieldActors getActors() {
        // By default the field's own actors are used. A table cell uses its column header's actors
        // instead, so every cell in a column converts values the same way. Cells fall back to
        // their own actors when the row is not inside a VSRows of a VSTable, or when there is no
        // header at that index.
        FieldActors fieldActors = actors; // by default return the actors associated with this field
        if (getParent() instanceof VSRow) {
            VSRow row = (VSRow) getParent();
            int idx = row.indexOf(this);
            if (idx >= 0) {
                PropCnr pc = row.getParent();
                if (pc instanceof VSRows) {
                    pc = pc.getParent();
                    if (pc instanceof VSTable) {
                        VSColumnHeader header = ((VSTable) pc).getColumnHeader(idx);
                        if (header != null)
                            fieldActors = header.getActors();
                    }
                }
            }
        }
        return fieldActors;
    }

    @Override
    protected void addPredefinedProps() throws PropException {
        super.addPredefinedProps();
        // Keeps the actors field pointing at the ACTORS prop. maybeAddProp decides whether the
        // newly created instance or an existing one is kept.
        actors = maybeAddProp(createFieldActors());
    }

    @Override
    protected void getPredefinedProps() {
        super.getPredefinedProps();
        // Rebinds the cached actors field to the ACTORS prop already present, instead of creating
        // a new one.
        actors = getProp(Atom.ACTORS, FieldActors.class);
    }

    /**
     * Add a listener to get notified when the value or state of this field changes.
     */
    public boolean addListener(IVSFieldListener fieldListener) {
        boolean add;
        synchronized (this) {
            // Adding always drops the cached array, even when the listener is already present, so
            // the next read rebuilds it. onListenerChanged runs outside the lock and only when the
            // set actually changed.
            listenerArray = null;
            if (listeners == null)
                listeners = new LinkedHashSet<>();
            add = listeners.add(fieldListener);
        }
        if (add)
            onListenerChanged(fieldListener);
        return add;
    }

    public boolean removeListener(IVSFieldListener fieldListener) {
        boolean remove;
        synchronized (this) {
            if (listeners == null)
                return false;
            // Once the last listener is removed the set is discarded and the shared empty array is
            // used again. After a removal that leaves listeners, the cached array is only marked
            // stale.
            remove = listeners.remove(fieldListener);
            if (listeners.isEmpty()) {
                listeners = null;
                listenerArray = EMPTY_LISTENERS;
            } else if (remove)
                listenerArray = null;
        }
        // Called outside the lock, so subclasses may call back into this field without holding its
        // monitor.
        if (remove)
            onListenerChanged(fieldListener);
        return remove;
    }

    /**
     * Hook for subclasses, called after a listener was actually added or removed. Duplicate adds
     * and removals of absent listeners do not call it.
     */
    protected void onListenerChanged(IVSFieldListener fieldListener) { }

    public IVSFieldListener[] getFieldListeners() {
        // A null listenerArray marks the cached array as stale, and the array is rebuilt from the
        // set under the lock. A published array is never modified afterwards. Callers can
        // therefore iterate it while listeners are added or removed during a notification.
        IVSFieldListener[] fieldListenerArray = listenerArray;
        if (fieldListenerArray == null) {
            synchronized (this) {
                fieldListenerArray = listenerArray
                        = (listeners != null)
                        ? listeners.toArray(new IVSFieldListener[listeners.size()])
                        : EMPTY_LISTENERS;
            }
        }
        return fieldListenerArray;
    }

    /**
     * Set or clear the <code>isNullAllowed</code> property.
     * {@code setNullAllowed(true)} removes the property, {@code setNullAllowed(false)} sets
     * the property to false.
     *
     * @param allow The new value of this field property
     * @see #setNullAllowed(boolean, IComplexOperation)
     * @see #isNullAllowed()
     */
    public boolean setNullAllowed(boolean allow) {
        // The absence of the NULL prop means nulls are allowed, since isNullAllowed defaults to
        // true. Allowing removes the prop, and forbidding stores an explicit false.
        return (allow) ? removeProp2(Atom.NULL) : setBool(Atom.NULL, false);
    }

    /**
     * Set or clear the <code>isNullAllowed</code> property.
     * <br/>If {@code allow=false} and 'isNullAllowed' wasn't set before the property is added
     * to the field via {@code IComplexOperation.addProp}.
     *
     * @param allow              The new value of this field property
     * @param complexOperation   The complex operation
     * @return If the 'isNullAllowed' property has been changed.
     * @see #setNullAllowed(boolean)
     * @see #isNullAllowed()
     */
    public boolean setNullAllowed(boolean allow, IComplexOperation complexOperation) {
        boolean changed;
        BoolProp isNullAllowed = getProp(Atom.NULL, BoolProp.class);
        if (allow) {
            if (isNullAllowed != null) {
                // Removing the prop restores the default of allowing nulls.
                complexOperation.removeProp(isNullAllowed);
                changed = true;
            } else
                changed = false;
        } else if(isNullAllowed == null) {
            // Only in this branch is the prop created, because the field had no NULL prop and
            // nulls were therefore allowed.
            complexOperation.addProp(this, new BoolProp(Atom.NULL, false));
            changed = true;
        } else {
            // A NULL prop holding true is treated as allowing nulls. Switching it to false counts
            // as a change, while a prop already false leaves nothing to do.
            changed = isNullAllowed.getBool();
            if (changed)
                complexOperation.setPropValue(isNullAllowed, Boolean.FALSE);
        }
        return changed;
    }

    public boolean isNullAllowed() {
        // True unless the NULL prop exists and is false.
        return getBool(Atom.NULL, true);
    }

    public boolean setRawValue(Value value, GProp<?> trigger) {
        if (value == null) {
            throw new NullPointerException("value=null");
        } else if (value.isNull() && !isNullAllowed()) {
            ILog.WARNING(getClass(), "setRawValue called with null value, but field has isNullAllowed()==false");
            return false;
        }
        boolean changed = false;
        try {
            GProp prop = getProp(Atom.RAW);
            if (prop == null) {
                // A missing RAW prop is created with the value and reported as a change.
                changed = true;
                addProp(new ValueProp(Atom.RAW, value));
            } else {
                // The prop error is cleared on every call, before the new value is stored, even
                // when the value turns out unchanged.
                prop.removePropError(null);
                changed = prop.setPropValue(value, trigger);
            }
        } catch (Exception err) {
            ILog.WARNING(getClass(), "setRawValue(" + value + ")", err);
        }
        return changed;
    }

    public boolean setRawValue(Value value, IComplexOperation complexOperation) {
        if (value == null) {
            throw new NullPointerException("value=null");
        } else if (value.isNull() && !isNullAllowed()) {
            ILog.WARNING(getClass(), "setRawValue called with null value, but field has isNullAllowed()==false");
            return false;
        }
        boolean changed = false;
        try {
            ValueProp vp = getProp(Atom.RAW, ValueProp.class);
            if (vp == null) {
                changed = true;
                // A missing RAW prop is created through the complex operation, and that always
                // counts as a change.
                complexOperation.addProp(this, new ValueProp(Atom.RAW, value));
            } else {
                // Change is decided by equality with the current value before the set is
                // scheduled. The set is issued even when the values are equal, and the prop error
                // is cleared in both cases.
                changed = !value.equals(vp.getPropValue());
                complexOperation.setPropValue(vp, value);
                IPropErrorItem pei = vp.getPropError(null);
                if (pei != null)
                    complexOperation.removePropError(vp, pei.getID());
            }
        } catch (Exception err) {
            ILog.WARNING(getClass(), "setRawValue(" + value + ")", err);
        }
        // A new value drops the MSG and MCAT props so that a message about the old value does not
        // stay attached. An unchanged value keeps them.
        if (changed) {
            GProp<?> msg = getProp(Atom.MSG);
            if (msg != null)
                complexOperation.removeProp(msg);
            msg = getProp(Atom.MCAT);
            if (msg != null)
                complexOperation.removeProp(msg);
        }
        return changed;
    }

    public Value getRawValue() {
        return getPropValue(Atom.RAW, Value.class);
    }

    public Value.Type getRawValueType() {
        Value value = getRawValue();
        return (value != null) ? value.type : null;
    }

    public boolean isNull() {
        Value value = getRawValue();
        // A field without any raw value counts as null.
        return (value != null) ? value.isNull() : true;
    }

    /**
     * Set the raw value of this field to an acceptable value if it is inconsistent with
     * this field's properties.
     * @return true if the raw value was set, false if the current value is consistent with the
     *         field properties
     */
    public boolean assignAcceptableValue() {
        Value rawValue = getRawValue();
        // Without any raw value, the field gets a String-typed value: a null one if nulls are
        // allowed, otherwise the String default. A null value in a field that forbids nulls is
        // replaced by the default of its own type. In every other case nothing is written and
        // false is returned, because && skips setRawValue.
        if (rawValue == null)
            return setRawValue(isNullAllowed() ? Value.Type.String.nullValue : Value.Type.String.createDefault(), (GProp<?>) null);
        else
            return (rawValue.isNull() && !isNullAllowed())
                    && setRawValue(rawValue.type.createDefault(), (GProp<?>)null);
    }

    public boolean setPattern(PlainKString plainKString) {
        // A null pattern removes the prop, and the field then has no pattern of its own.
        if (plainKString == null)
            return removeProp2(Atom.PATTERN);
        return setProp2(new PatternProp(Atom.PATTERN, plainKString));
    }

    public boolean setPattern(PlainKString plainKString, IComplexOperation complexOperation) {
        boolean setPattern = false;
        PatternProp patternProp = getProp(Atom.PATTERN, PatternProp.class);
        if (plainKString == null) {
            if (patternProp != null) {
                // Removal is reported as a change only if a pattern prop existed.
                complexOperation.removeProp(patternProp);
                setPattern = true;
            }
        } else if (patternProp != null) {
            // The pattern is only written when its text differs. A pending pattern error is still
            // cleared and reported as a change even when the text is the same.
            if (!plainKString.equals(patternProp.getPlainKString())) {
                complexOperation.setPropValue(patternProp, plainKString);
                setPattern = true;
            }
            IPropErrorItem pei = patternProp.getPropError(null);
            if (pei != null) {
                complexOperation.removePropError(patternProp, pei.getID());
                setPattern = true;
            }
        } else {
            complexOperation.addProp(this, new PatternProp(Atom.PATTERN, plainKString));
            setPattern = true;
        }
        return setPattern;
    }

    @Override
    public PatternProp getPatternProp() {
        // A table cell always uses its column's pattern, and any PATTERN prop on the cell itself
        // is ignored. Only fields outside a table use their own pattern.
        VSColumnHeader column = getColumn();
        if (column == null)
            return getProp(Atom.PATTERN, PatternProp.class);
        else
            return column.getPatternProp();
    }

    public String getPattern() {
        PatternProp prop = getPatternProp();
        return (prop != null) ? prop.getString() : null;
    }

    public PlainKString getPatternPlainKString() {
        PatternProp prop = getPatternProp();
        return (prop != null) ? prop.getPlainKString() : null;
    }

    /**
     * Set the given plain string as new field value.
     * If no value can be derived from the string the conversion error is set as field message.
     *
     * @param value The string to be set as new value
     * @return If the value or the message has been changed
     */
    public boolean setValue(String value) {
        try {
            // On a conversion failure the raw value stays as it was, and the failure is stored as
            // the field message instead. On success any earlier message is cleared.
            boolean valueSet = set_String(value);
            boolean msgRemoved = clearMessage();
            // The result is true when either the value changed or an old message was removed.
            return valueSet | msgRemoved;
        } catch (ValueConversionException err) {
            return setMessage(err);
        }
    }

    /**
     * Get the raw value of this field as string.
     *
     * @return The field value as String of underlying Value type variant ({@code null} if field raw value is null).
     */
    public String get_StringRaw() {
        Value v = getRawValue();
        // Formats the Value without pattern or locale and does not consult field actors.
        return (v != null && !v.isNull()) ? v.getString(null, null) : null;
    }

    public String get_String() {
        try {
            // Never throws. A conversion failure is logged and returns "", but a null value still
            // returns null.
            return get_String(null, true, null); 
        } catch (ValueConversionException err) {
            ILog.WARNING(getClass(), "Failed get_String: " + err.getMessage(), "Field = " + getReferencePropName(), this);
            return "";
        }
    }

    public String get_String(boolean allowNullable) throws ValueConversionException { 
        return get_String(null, allowNullable, null);
    }

    public String get_String(LocaleInfo locale) throws ValueConversionException {
        return get_String(locale, true, null);
    }

    public String get_String(GProp<?> trigger) throws ValueConversionException {
        return get_String(null, true, trigger);
    }

    public String get_String(boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        return get_String(null, allowNullable, trigger);
    }

    public String get_String(LocaleInfo locale, GProp<?> trigger) throws ValueConversionException {
        return get_String(locale, true, trigger);
    }

    public String get_String(LocaleInfo locale, boolean allowNullable) throws ValueConversionException {
        return get_String(locale, true, null);
    }

    public String get_String(LocaleInfo locale, boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        Value v = getRawValue();
        if(v==null) {
            ILog.SEVERE(getClass(), "Raw value is null in get_String: "+getReferencePropName(), this);
            return "";
        }
        // Actors run before the null check and before pattern formatting, so an actor can render
        // even a null value as text. A non-null actor result is used as is, without pattern or
        // locale.
        Object o = convertWithActors(VSFieldEvent.Op.CONVERT_FROM_NATIVE, v.value, v.type, Value.Type.String, allowNullable, trigger);
        if (o != null)
            return String.valueOf(o);

        // A null value gives null here, while a missing raw value gives an empty string.
        if(v.isNull())
            return null;

        if(locale==null)
            locale = getLocaleInfo();

        try {
            // Formatting uses the field's pattern, which is the column's pattern for table cells,
            // together with the resolved locale. Any failure becomes a ValueConversionException.
            return v.getString(getPattern(), locale);
        } catch(Exception err) {
            throw new ValueConversionException(this, err.getMessage(), err);
        }
    }

    /**
     * Return this field's locale.
     * @see com.galvedor.prop.EnvProps#getLocale()
     */
    public LocaleInfo getLocaleInfo() {
        // The locale is resolved once and cached. Later calls return the cached value and do not
        // read the environment again. Without an environment, LocaleInfo.getNonNull supplies a
        // non-null locale.
        LocaleInfo li = localeInfo;
        if(li==null) {
            EnvProps ep = getEnvironment();
            li = LocaleInfo.getNonNull((ep != null) ? ep.getLocale() : null, false);
            localeInfo = li;
        }
        return li;
    }

    /**
     * Return the field's locale.
     * @param localeInfo The locale to be used. If {@code null} the field's locale is used.
     * @see com.galvedor.prop.EnvProps#getLocale()
     */
    public LocaleInfo getLocaleInfo(LocaleInfo localeInfo) {
        // A non-null locale passed by the caller always wins over the field's own locale.
        return (localeInfo != null) ? localeInfo : getLocaleInfo();
    }

    /**
     * Get the raw value of this field as KString.
     * @return The field value converted to KString ({@code null} if the field value is null)
     */
    public KString get_KString() {
        try {
            return get_KString(null, true, null);
        } catch (ValueConversionException err) {
            ILog.WARNING(getClass(), "Failed get_KString: " + err.getMessage(), "Field = " + getReferencePropName(), this);
            // Never throws. A conversion failure is logged and returns KString.EMPTY.
            return KString.EMPTY;
        }
    }

    /**
     * Get the raw value of this field as KString.
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @return The field value converted to KString ({@code null} if the field value is null)
     */
    public KString get_KString(boolean allowNullable) throws ValueConversionException {
        return get_KString(null, allowNullable, null);
    }

    /**
     * Get the raw value of this field as KString.
     * @param locale The locale to derive the KString
     * @return The field value converted to KString ({@code null} if the field value is null)
     */
    public KString get_KString(LocaleInfo locale) throws ValueConversionException {
        return get_KString(locale, true, null);
    }

    /**
     * Get the raw value of this field as KString.
     * @param trigger Value converted by FieldActors that are triggered by this property
     * @return The field value converted to KString ({@code null} if the field value is null)
     */
    public KString get_KString(GProp<?> trigger) throws ValueConversionException {
        return get_KString(null, true, trigger);
    }

    /**
     * Get the raw value of this field as KString.
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @param trigger Value converted by FieldActors that are triggered by this property
     * @return The field value converted to KString ({@code null} if the field value is null)
     */
    public KString get_KString(boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        return get_KString(null, allowNullable, trigger);
    }

    /**
     * Get the raw value of this field as KString.
     * @param locale The locale to derive the KString
     * @param trigger Value converted by FieldActors that are triggered by this property
     * @return The field value converted to KString ({@code null} if the field value is null)
     */
    public KString get_KString(LocaleInfo locale, GProp<?> trigger) throws ValueConversionException {
        return get_KString(locale, true, trigger);
    }

    /**
     * Get the raw value of this field as KString.
     * @param locale The locale to derive the KString
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @return The field value converted to KString ({@code null} if the field value is null)
     */
    public KString get_KString(LocaleInfo locale, boolean allowNullable) throws ValueConversionException {
        return get_KString(locale, true, null);
    }

    /**
     * Get the raw value of this field as KString.
     * @param locale The locale to derive the KString
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @param trigger Value converted by FieldActors that are triggered by this property
     * @return The field value converted to KString ({@code null} if the field value is null)
     */
    public KString get_KString(LocaleInfo locale, boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        Value v = getRawValue();
        if(v==null) {
            ILog.SEVERE(getClass(), "Raw value is null in get_String: "+getReferencePropName(), this);
            return KString.EMPTY;
        }
        // An actor result that is already a KString is returned as is. Any other result is wrapped
        // as a plain KString of its string form.
        Object o = convertWithActors(VSFieldEvent.Op.CONVERT_FROM_NATIVE, v.value, v.type, Value.Type.String, allowNullable, trigger);
        if (o != null)
            return (o instanceof KString) ? (KString) o : KString.newPlainKString(String.valueOf(o));

        if(v.isNull())
            return null;

        String pattern = getPattern();
        // A KString value without a pattern is returned as the stored instance rather than being
        // flattened to plain text. Once a pattern applies, the value is formatted and rewrapped as
        // a plain KString.
        if (v.type == Value.Type.KString && pattern == null)
            return (KString) v.value;

        if(locale==null)
            locale = getLocaleInfo();

        try {
            return KString.newPlainKString(v.getString(getPattern(), locale));
        } catch(Exception err) {
            // The message names the pattern when one was applied, so pattern errors can be told
            // apart from value errors.
            if (pattern == null)
                throw new ValueConversionException(this, err.getMessage(), err);
            else
                throw new ValueConversionException(this, "Pattern error \""+pattern+"\": "+err.getMessage(), err);
        }
    }

    /**
     * Get the value of this field converted to XML Duration according to {@link Value.Type#XMLDuration}.
     * @throws ValueConversionException If value cannot be converted to XML Duration
     * @see Value.Type#XMLDuration
     */
    public Duration get_XMLDuration() throws ValueConversionException {
        // All typed getters without arguments pass allowNullable=true and no trigger, so field
        // actors are always consulted for them.
        return (Duration) getValue(null, Value.Type.XMLDuration, true, null);
    }

    /**
     * Get the value of this field converted to BigDecimal according to {@link Value.Type#BigDecimal}.
     * @throws ValueConversionException If value cannot be converted to BigDecimal
     * @see Value.Type#BigDecimal
     */
    public BigDecimal get_BigDecimal() throws ValueConversionException {
        return (BigDecimal) getValue(null, Value.Type.BigDecimal, true, null);
    }

    /**
     * Get the value of this field converted to BigInteger according to {@link Value.Type#BigInteger}.
     * @throws ValueConversionException If value cannot be converted to BigInteger
     * @see Value.Type#BigInteger
     */
    public BigInteger get_BigInteger() throws ValueConversionException {
        return (BigInteger) getValue(null, Value.Type.BigInteger, true, null);
    }

    /**
     * Get the value of this field converted to Binary according to {@link Value.Type#Binary}.
     * @throws ValueConversionException If value cannot be converted to Binary
     * @see Value.Type#Binary
     */
    public byte[] get_Binary() throws ValueConversionException {
        return (byte[]) getValue(null, Value.Type.Binary, true, null);
    }

    /**
     * Get the primitive value of this field converted to Boolean according to {@link Value.Type#Boolean}.
     * @throws ValueConversionException If value cannot be converted to Boolean
     * @see Value.Type#Boolean
     */
    public Boolean get_Boolean() throws ValueConversionException {
        return (Boolean) getValue(null, Value.Type.Boolean, true, null);
    }

    /**
     * Get the primitive value of this field converted to Byte according to {@link Value.Type#Byte}.
     * @throws ValueConversionException If value cannot be converted to Byte
     * @see Value.Type#Byte
     */
    public Byte get_Byte() throws ValueConversionException {
        return (Byte) getValue(null, Value.Type.Byte, true, null);
    }

    /**
     * Get the primitive value of this field converted to Double according to {@link Value.Type#Double}.
     * @throws ValueConversionException If value cannot be converted to Double
     * @see Value.Type#Double
     */
    public Double get_Double() throws ValueConversionException {
        return (Double) getValue(null, Value.Type.Double, true, null);
    }

    /**
     * Get the value of this field converted to Duration according to {@link Value.Type#Duration}.
     * @throws ValueConversionException If value cannot be converted to Duration
     * @see Value.Type#Duration
     */
    public java.time.Duration get_Duration() throws ValueConversionException {
        return (java.time.Duration) getValue(null, Value.Type.Duration, true, null);
    }

    /**
     * Get the primitive value of this field converted to Float according to {@link Value.Type#Float}.
     * @throws ValueConversionException If value cannot be converted to Float
     * @see Value.Type#Float
     */
    public Float get_Float() throws ValueConversionException {
        return (Float) getValue(null, Value.Type.Float, true, null);
    }

    /**
     * Get the primitive value of this field converted to Integer according to {@link Value.Type#Integer}.
     * @throws ValueConversionException If value cannot be converted to Integer
     * @see Value.Type#Integer
     */
    public Integer get_Integer() throws ValueConversionException {
        return (Integer) getValue(null, Value.Type.Integer, true, null);
    }

    /**
     * Get the value of this field converted to LocalDateTime according to {@link Value.Type#LocalDateTime}.
     * @throws ValueConversionException If value cannot be converted to LocalDateTime
     * @see Value.Type#LocalDateTime
     */
    public LocalDateTime get_LocalDateTime() throws ValueConversionException {
        return (LocalDateTime) getValue(null, Value.Type.LocalDateTime, true, null);
    }

    /**
     * Get the value of this field converted to LocalDate according to {@link Value.Type#LocalDate}.
     * @throws ValueConversionException If value cannot be converted to LocalDate
     * @see Value.Type#LocalDate
     */
    public LocalDate get_LocalDate() throws ValueConversionException {
        return (LocalDate) getValue(null, Value.Type.LocalDate, true, null);
    }

    /**
     * Get the value of this field converted to LocalTime according to {@link Value.Type#LocalTime}.
     * @throws ValueConversionException If value cannot be converted to LocalTime
     * @see Value.Type#LocalTime
     */
    public LocalTime get_LocalTime() throws ValueConversionException {
        return (LocalTime) getValue(null, Value.Type.LocalTime, true, null);
    }

    /**
     * Get the primitive value of this field converted to Long according to {@link Value.Type#Long}.
     * @throws ValueConversionException If value cannot be converted to Long
     * @see Value.Type#Long
     */
    public Long get_Long() throws ValueConversionException {
        return (Long) getValue(null, Value.Type.Long, true, null);
    }

    /**
     * Get the value of this field converted to MonthDay according to {@link Value.Type#MonthDay}.
     * @throws ValueConversionException If value cannot be converted to MonthDay
     * @see Value.Type#MonthDay
     */
    public MonthDay get_MonthDay() throws ValueConversionException {
        return (MonthDay) getValue(null, Value.Type.MonthDay, true, null);
    }

    /**
     * Get the value of this field converted to OffsetDateTime according to {@link Value.Type#OffsetDateTime}.
     * @throws ValueConversionException If value cannot be converted to OffsetDateTime
     * @see Value.Type#OffsetDateTime
     */
    public OffsetDateTime get_OffsetDateTime() throws ValueConversionException {
        return (OffsetDateTime) getValue(null, Value.Type.OffsetDateTime, true, null);
    }

    /**
     * Get the value of this field converted to OffsetTime according to {@link Value.Type#OffsetTime}.
     * @throws ValueConversionException If value cannot be converted to OffsetTime
     * @see Value.Type#OffsetTime
     */
    public OffsetTime get_OffsetTime() throws ValueConversionException {
        return (OffsetTime) getValue(null, Value.Type.OffsetTime, true, null);
    }

    /**
     * Get the value of this field converted to Period according to {@link Value.Type#Period}.
     * @throws ValueConversionException If value cannot be converted to Period
     * @see Value.Type#Period
     */
    public Period get_Period() throws ValueConversionException {
        return (Period) getValue(null, Value.Type.Period, true, null);
    }

    /**
     * Get the value of this field converted to Short according to {@link Value.Type#Short}.
     * @throws ValueConversionException If value cannot be converted to Short
     * @see Value.Type#Short
     */
    public Short get_Short() throws ValueConversionException {
        return (Short) getValue(null, Value.Type.Short, true, null);
    }


    /**
     * Get the value of this field converted to YearMonth according to {@link Value.Type#YearMonth}.
     * @throws ValueConversionException If value cannot be converted to YearMonth
     * @see Value.Type#YearMonth
     */
    public YearMonth get_YearMonth() throws ValueConversionException {
        return (YearMonth) getValue(null, Value.Type.YearMonth, true, null);
    }

    /**
     * Get the value of this field converted to Year according to {@link Value.Type#Year}.
     * @throws ValueConversionException If value cannot be converted to Year
     * @see Value.Type#Year
     */
    public Year get_Year() throws ValueConversionException {
        return (Year) getValue(null, Value.Type.Year, true, null);
    }

    /**
     * Get the value of this field converted to ZonedDateTime according to {@link Value.Type#ZonedDateTime}.
     * @throws ValueConversionException If value cannot be converted to java.time.ZonedDateTime
     * @see Value.Type#ZonedDateTime
     */
    public ZonedDateTime get_ZonedDateTime() throws ValueConversionException {
        return (ZonedDateTime) getValue(null, Value.Type.ZonedDateTime, true, null);
    }

    /**
     * Get the value of this field converted to XML Duration according to {@link Value.Type#XMLDuration}.
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @throws ValueConversionException If value cannot be converted to XML Duration
     * @see Value.Type#XMLDuration
     */
    public Duration get_XMLDuration(boolean allowNullable) throws ValueConversionException {
        return (Duration) getValue(null, Value.Type.XMLDuration, allowNullable, null);
    }

    /**
     * Get the value of this field converted to BigDecimal according to {@link Value.Type#BigDecimal}.
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @throws ValueConversionException If value cannot be converted to BigDecimal
     * @see Value.Type#BigDecimal
     */
    public BigDecimal get_BigDecimal(boolean allowNullable) throws ValueConversionException {
        return (BigDecimal) getValue(null, Value.Type.BigDecimal, allowNullable, null);
    }

    /**
     * Get the value of this field converted to BigInteger according to {@link Value.Type#BigInteger}.
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @throws ValueConversionException If value cannot be converted to BigInteger
     * @see Value.Type#BigInteger
     */
    public BigInteger get_BigInteger(boolean allowNullable) throws ValueConversionException {
        return (BigInteger) getValue(null, Value.Type.BigInteger, allowNullable, null);
    }

    /**
     * Get the value of this field converted to Binary according to {@link Value.Type#Binary}.
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @throws ValueConversionException If value cannot be converted to Binary
     * @see Value.Type#Binary
     */
    public byte[] get_Binary(boolean allowNullable) throws ValueConversionException {
        return (byte[]) getValue(null, Value.Type.Binary, allowNullable, null);
    }

    /**
     * Get the primitive value of this field converted to Boolean according to {@link Value.Type#Boolean}.
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @throws ValueConversionException If value cannot be converted to Boolean
     * @see Value.Type#Boolean
     */
    public Boolean get_Boolean(boolean allowNullable) throws ValueConversionException {
        return (Boolean) getValue(null, Value.Type.Boolean, allowNullable, null);
    }

    /**
     * Get the primitive value of this field converted to Byte according to {@link Value.Type#Byte}.
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @throws ValueConversionException If value cannot be converted to Byte
     * @see Value.Type#Byte
     */
    public Byte get_Byte(boolean allowNullable) throws ValueConversionException {
        return (Byte) getValue(null, Value.Type.Byte, allowNullable, null);
    }

    /**
     * Get the primitive value of this field converted to Double according to {@link Value.Type#Double}.
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @throws ValueConversionException If value cannot be converted to Double
     * @see Value.Type#Double
     */
    public Double get_Double(boolean allowNullable) throws ValueConversionException {
        return (Double) getValue(null, Value.Type.Double, allowNullable, null);
    }

    /**
     * Get the value of this field converted to Duration according to {@link Value.Type#Duration}.
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @throws ValueConversionException If value cannot be converted to Duration
     * @see Value.Type#Duration
     */
    public java.time.Duration get_Duration(boolean allowNullable) throws ValueConversionException {
        return (java.time.Duration) getValue(null, Value.Type.Duration, allowNullable, null);
    }

    /**
     * Get the primitive value of this field converted to Float according to {@link Value.Type#Float}.
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @throws ValueConversionException If value cannot be converted to Float
     * @see Value.Type#Float
     */
    public Float get_Float(boolean allowNullable) throws ValueConversionException {
        return (Float) getValue(null, Value.Type.Float, allowNullable, null);
    }

    /**
     * Get the primitive value of this field converted to Integer according to {@link Value.Type#Integer}.
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @throws ValueConversionException If value cannot be converted to Integer
     * @see Value.Type#Integer
     */
    public Integer get_Integer(boolean allowNullable) throws ValueConversionException {
        return (Integer) getValue(null, Value.Type.Integer, allowNullable, null);
    }

    /**
     * Get the value of this field converted to LocalDateTime according to {@link Value.Type#LocalDateTime}.
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @throws ValueConversionException If value cannot be converted to LocalDateTime
     * @see Value.Type#LocalDateTime
     */
    public LocalDateTime get_LocalDateTime(boolean allowNullable) throws ValueConversionException {
        return (LocalDateTime) getValue(null, Value.Type.LocalDateTime, allowNullable, null);
    }

    /**
     * Get the value of this field converted to LocalDate according to {@link Value.Type#LocalDate}.
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @throws ValueConversionException If value cannot be converted to LocalDate
     * @see Value.Type#LocalDate
     */
    public LocalDate get_LocalDate(boolean allowNullable) throws ValueConversionException {
        return (LocalDate) getValue(null, Value.Type.LocalDate, allowNullable, null);
    }

    /**
     * Get the value of this field converted to LocalTime according to {@link Value.Type#LocalTime}.
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @throws ValueConversionException If value cannot be converted to LocalTime
     * @see Value.Type#LocalTime
     */
    public LocalTime get_LocalTime(boolean allowNullable) throws ValueConversionException {
        return (LocalTime) getValue(null, Value.Type.LocalTime, allowNullable, null);
    }

    /**
     * Get the primitive value of this field converted to Long according to {@link Value.Type#Long}.
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @throws ValueConversionException If value cannot be converted to Long
     * @see Value.Type#Long
     */
    public Long get_Long(boolean allowNullable) throws ValueConversionException {
        return (Long) getValue(null, Value.Type.Long, allowNullable, null);
    }

    /**
     * Get the value of this field converted to MonthDay according to {@link Value.Type#MonthDay}.
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @throws ValueConversionException If value cannot be converted to MonthDay
     * @see Value.Type#MonthDay
     */
    public MonthDay get_MonthDay(boolean allowNullable) throws ValueConversionException {
        return (MonthDay) getValue(null, Value.Type.MonthDay, allowNullable, null);
    }

    /**
     * Get the value of this field converted to OffsetDateTime according to {@link Value.Type#OffsetDateTime}.
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @throws ValueConversionException If value cannot be converted to OffsetDateTime
     * @see Value.Type#OffsetDateTime
     */
    public OffsetDateTime get_OffsetDateTime(boolean allowNullable) throws ValueConversionException {
        return (OffsetDateTime) getValue(null, Value.Type.OffsetDateTime, allowNullable, null);
    }

    /**
     * Get the value of this field converted to OffsetTime according to {@link Value.Type#OffsetTime}.
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @throws ValueConversionException If value cannot be converted to OffsetTime
     * @see Value.Type#OffsetTime
     */
    public OffsetTime get_OffsetTime(boolean allowNullable) throws ValueConversionException {
        return (OffsetTime) getValue(null, Value.Type.OffsetTime, allowNullable, null);
    }

    /**
     * Get the value of this field converted to Period according to {@link Value.Type#Period}.
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @throws ValueConversionException If value cannot be converted to Period
     * @see Value.Type#Period
     */
    public Period get_Period(boolean allowNullable) throws ValueConversionException {
        return (Period) getValue(null, Value.Type.Period, allowNullable, null);
    }

    /**
     * Get the value of this field converted to Short according to {@link Value.Type#Short}.
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @throws ValueConversionException If value cannot be converted to Short
     * @see Value.Type#Short
     */
    public Short get_Short(boolean allowNullable) throws ValueConversionException {
        return (Short) getValue(null, Value.Type.Short, allowNullable, null);
    }

    /**
     * Get the value of this field converted to YearMonth according to {@link Value.Type#YearMonth}.
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @throws ValueConversionException If value cannot be converted to YearMonth
     * @see Value.Type#YearMonth
     */
    public YearMonth get_YearMonth(boolean allowNullable) throws ValueConversionException {
        return (YearMonth) getValue(null, Value.Type.YearMonth, allowNullable, null);
    }

    /**
     * Get the value of this field converted to Year according to {@link Value.Type#Year}.
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @throws ValueConversionException If value cannot be converted to Year
     * @see Value.Type#Year
     */
    public Year get_Year(boolean allowNullable) throws ValueConversionException {
        return (Year) getValue(null, Value.Type.Year, allowNullable, null);
    }

    /**
     * Get the value of this field converted to ZonedDateTime according to {@link Value.Type#ZonedDateTime}.
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @throws ValueConversionException If value cannot be converted to java.time.ZonedDateTime
     * @see Value.Type#ZonedDateTime
     */
    public ZonedDateTime get_ZonedDateTime(boolean allowNullable) throws ValueConversionException {
        return (ZonedDateTime) getValue(null, Value.Type.ZonedDateTime, allowNullable, null);
    }

    /**
     * Get the value of this field converted to XML Duration according to {@link Value.Type#XMLDuration}.
     * @param trigger Value converted by FieldActors that are triggered by this property
     * @throws ValueConversionException If value cannot be converted to XML Duration
     */
    public Duration get_XMLDuration(GProp<?> trigger) throws ValueConversionException {
        return (Duration) getValue(null, Value.Type.XMLDuration, true, trigger);
    }

    /**
     * Get the value of this field converted to BigDecimal according to {@link Value.Type#BigDecimal}.
     * @param trigger Value converted by FieldActors that are triggered by this property
     * @throws ValueConversionException If value cannot be converted to BigDecimal
     * @see Value.Type#BigDecimal
     */
    public BigDecimal get_BigDecimal(GProp<?> trigger) throws ValueConversionException {
        return (BigDecimal) getValue(null, Value.Type.BigDecimal, true, trigger);
    }

    /**
     * Get the value of this field converted to BigInteger according to {@link Value.Type#BigInteger}.
     * @param trigger Value converted by FieldActors that are triggered by this property
     * @throws ValueConversionException If value cannot be converted to BigInteger
     * @see Value.Type#BigInteger
     */
    public BigInteger get_BigInteger(GProp<?> trigger) throws ValueConversionException {
        return (BigInteger) getValue(null, Value.Type.BigInteger, true, trigger);
    }

    /**
     * Get the value of this field converted to Binary according to {@link Value.Type#Binary}.
     * @param trigger Value converted by FieldActors that are triggered by this property
     * @throws ValueConversionException If value cannot be converted to Binary
     * @see Value.Type#Binary
     */
    public byte[] get_Binary(GProp<?> trigger) throws ValueConversionException {
        return (byte[]) getValue(null, Value.Type.Binary, true, trigger);
    }

    /**
     * Get the primitive value of this field converted to Boolean according to {@link Value.Type#Boolean}.
     * @param trigger Value converted by FieldActors that are triggered by this property
     * @throws ValueConversionException If value cannot be converted to Boolean
     * @see Value.Type#Boolean
     */
    public Boolean get_Boolean(GProp<?> trigger) throws ValueConversionException {
        return (Boolean) getValue(null, Value.Type.Boolean, true, trigger);
    }

    /**
     * Get the primitive value of this field converted to Byte according to {@link Value.Type#Byte}.
     * @param trigger Value converted by FieldActors that are triggered by this property
     * @throws ValueConversionException If value cannot be converted to Byte
     * @see Value.Type#Byte
     */
    public Byte get_Byte(GProp<?> trigger) throws ValueConversionException {
        return (Byte) getValue(null, Value.Type.Byte, true, trigger);
    }

    /**
     * Get the primitive value of this field converted to Double according to {@link Value.Type#Double}.
     * @param trigger Value converted by FieldActors that are triggered by this property
     * @throws ValueConversionException If value cannot be converted to Double
     * @see Value.Type#Double
     */
    public Double get_Double(GProp<?> trigger) throws ValueConversionException {
        return (Double) getValue(null, Value.Type.Double, true, trigger);
    }

    /**
     * Get the value of this field converted to Duration according to {@link Value.Type#Duration}.
     * @param trigger Value converted by FieldActors that are triggered by this property
     * @throws ValueConversionException If value cannot be converted to Duration
     * @see Value.Type#Duration
     */
    public java.time.Duration get_Duration(GProp<?> trigger) throws ValueConversionException {
        return (java.time.Duration) getValue(null, Value.Type.Duration, true, trigger);
    }

    /**
     * Get the primitive value of this field converted to Float according to {@link Value.Type#Float}.
     * @param trigger Value converted by FieldActors that are triggered by this property
     * @throws ValueConversionException If value cannot be converted to Float
     * @see Value.Type#Float
     */
    public Float get_Float(GProp<?> trigger) throws ValueConversionException {
        return (Float) getValue(null, Value.Type.Float, true, trigger);
    }

    /**
     * Get the primitive value of this field converted to Integer according to {@link Value.Type#Integer}.
     * @param trigger Value converted by FieldActors that are triggered by this property
     * @throws ValueConversionException If value cannot be converted to Integer
     * @see Value.Type#Integer
     */
    public Integer get_Integer(GProp<?> trigger) throws ValueConversionException {
        return (Integer) getValue(null, Value.Type.Integer, true, trigger);
    }

    /**
     * Get the value of this field converted to LocalDateTime according to {@link Value.Type#LocalDateTime}.
     * @param trigger Value converted by FieldActors that are triggered by this property
     * @throws ValueConversionException If value cannot be converted to LocalDateTime
     * @see Value.Type#LocalDateTime
     */
    public LocalDateTime get_LocalDateTime(GProp<?> trigger) throws ValueConversionException {
        return (LocalDateTime) getValue(null, Value.Type.LocalDateTime, true, trigger);
    }

    /**
     * Get the value of this field converted to LocalDate according to {@link Value.Type#LocalDate}.
     * @param trigger Value converted by FieldActors that are triggered by this property
     * @throws ValueConversionException If value cannot be converted to LocalDate
     * @see Value.Type#LocalDate
     */
    public LocalDate get_LocalDate(GProp<?> trigger) throws ValueConversionException {
        return (LocalDate) getValue(null, Value.Type.LocalDate, true, trigger);
    }

    /**
     * Get the value of this field converted to LocalTime according to {@link Value.Type#LocalTime}.
     * @param trigger Value converted by FieldActors that are triggered by this property
     * @throws ValueConversionException If value cannot be converted to LocalTime
     * @see Value.Type#LocalTime
     */
    public LocalTime get_LocalTime(GProp<?> trigger) throws ValueConversionException {
        return (LocalTime) getValue(null, Value.Type.LocalTime, true, trigger);
    }

    /**
     * Get the primitive value of this field converted to Long according to {@link Value.Type#Long}.
     * @param trigger Value converted by FieldActors that are triggered by this property
     * @throws ValueConversionException If value cannot be converted to Long
     * @see Value.Type#Long
     */
    public Long get_Long(GProp<?> trigger) throws ValueConversionException {
        return (Long) getValue(null, Value.Type.Long, true, trigger);
    }

    /**
     * Get the value of this field converted to MonthDay according to {@link Value.Type#MonthDay}.
     * @param trigger Value converted by FieldActors that are triggered by this property
     * @throws ValueConversionException If value cannot be converted to MonthDay
     * @see Value.Type#MonthDay
     */
    public MonthDay get_MonthDay(GProp<?> trigger) throws ValueConversionException {
        return (MonthDay) getValue(null, Value.Type.MonthDay, true, trigger);
    }

    /**
     * Get the value of this field converted to OffsetDateTime according to {@link Value.Type#OffsetDateTime}.
     * @param trigger Value converted by FieldActors that are triggered by this property
     * @throws ValueConversionException If value cannot be converted to OffsetDateTime
     * @see Value.Type#OffsetDateTime
     */
    public OffsetDateTime get_OffsetDateTime(GProp<?> trigger) throws ValueConversionException {
        return (OffsetDateTime) getValue(null, Value.Type.OffsetDateTime, true, trigger);
    }

    /**
     * Get the value of this field converted to OffsetTime according to {@link Value.Type#OffsetTime}.
     * @param trigger Value converted by FieldActors that are triggered by this property
     * @throws ValueConversionException If value cannot be converted to OffsetTime
     * @see Value.Type#OffsetTime
     */
    public OffsetTime get_OffsetTime(GProp<?> trigger) throws ValueConversionException {
        return (OffsetTime) getValue(null, Value.Type.OffsetTime, true, trigger);
    }

    /**
     * Get the value of this field converted to Period according to {@link Value.Type#Period}.
     * @param trigger Value converted by FieldActors that are triggered by this property
     * @throws ValueConversionException If value cannot be converted to Period
     * @see Value.Type#Period
     */
    public Period get_Period(GProp<?> trigger) throws ValueConversionException {
        return (Period) getValue(null, Value.Type.Period, true, trigger);
    }

    /**
     * Get the value of this field converted to Short according to {@link Value.Type#Short}.
     * @param trigger Value converted by FieldActors that are triggered by this property
     * @throws ValueConversionException If value cannot be converted to Short
     * @see Value.Type#Short
     */
    public Short get_Short(GProp<?> trigger) throws ValueConversionException {
        return (Short) getValue(null, Value.Type.Short, true, trigger);
    }

    /**
     * Get the value of this field converted to YearMonth according to {@link Value.Type#YearMonth}.
     * @param trigger Value converted by FieldActors that are triggered by this property
     * @throws ValueConversionException If value cannot be converted to YearMonth
     * @see Value.Type#YearMonth
     */
    public YearMonth get_YearMonth(GProp<?> trigger) throws ValueConversionException {
        return (YearMonth) getValue(null, Value.Type.YearMonth, true, trigger);
    }

    /**
     * Get the value of this field converted to Year according to {@link Value.Type#Year}.
     * @param trigger Value converted by FieldActors that are triggered by this property
     * @throws ValueConversionException If value cannot be converted to Year
     * @see Value.Type#Year
     */
    public Year get_Year(GProp<?> trigger) throws ValueConversionException {
        return (Year) getValue(null, Value.Type.Year, true, trigger);
    }

    /**
     * Get the value of this field converted to ZonedDateTime according to {@link Value.Type#ZonedDateTime}.
     * @param trigger Value converted by FieldActors that are triggered by this property
     * @throws ValueConversionException If value cannot be converted to java.time.ZonedDateTime
     * @see Value.Type#ZonedDateTime
     */
    public ZonedDateTime get_ZonedDateTime(GProp<?> trigger) throws ValueConversionException {
        return (ZonedDateTime) getValue(null, Value.Type.ZonedDateTime, true, trigger);
    }

    /**
     * Get the value of this field converted to XML Duration according to {@link Value.Type#XMLDuration}.
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @param trigger Value converted by FieldActors that are triggered by this property
     * @throws ValueConversionException If value cannot be converted to XML Duration
     * @see Value.Type#XMLDuration
     */
    public Duration get_XMLDuration(boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        return (Duration) getValue(null, Value.Type.XMLDuration, allowNullable, trigger);
    }

    /**
     * Get the value of this field converted to BigDecimal according to {@link Value.Type#BigDecimal}.
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @param trigger Value converted by FieldActors that are triggered by this property
     * @throws ValueConversionException If value cannot be converted to BigDecimal
     * @see Value.Type#BigDecimal
     */
    public BigDecimal get_BigDecimal(boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        return (BigDecimal) getValue(null, Value.Type.BigDecimal, allowNullable, trigger);
    }

    /**
     * Get the value of this field converted to BigInteger according to {@link Value.Type#BigInteger}.
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @param trigger Value converted by FieldActors that are triggered by this property
     * @throws ValueConversionException If value cannot be converted to BigInteger
     * @see Value.Type#BigInteger
     */
    public BigInteger get_BigInteger(boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        return (BigInteger) getValue(null, Value.Type.BigInteger, allowNullable, trigger);
    }

    /**
     * Get the value of this field converted to Binary according to {@link Value.Type#Binary}.
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @param trigger Value converted by FieldActors that are triggered by this property
     * @throws ValueConversionException If value cannot be converted to Binary
     * @see Value.Type#Binary
     */
    public byte[] get_Binary(boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        return (byte[]) getValue(null, Value.Type.Binary, allowNullable, trigger);
    }

    /**
     * Get the primitive value of this field converted to Boolean according to {@link Value.Type#Boolean}.
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @param trigger Value converted by FieldActors that are triggered by this property
     * @throws ValueConversionException If value cannot be converted to Boolean
     * @see Value.Type#Boolean
     */
    public Boolean get_Boolean(boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        return (Boolean) getValue(null, Value.Type.Boolean, allowNullable, trigger);
    }

    /**
     * Get the primitive value of this field converted to Byte according to {@link Value.Type#Byte}.
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @param trigger Value converted by FieldActors that are triggered by this property
     * @throws ValueConversionException If value cannot be converted to Byte
     * @see Value.Type#Byte
     */
    public Byte get_Byte(boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        return (Byte) getValue(null, Value.Type.Byte, allowNullable, trigger);
    }

    /**
     * Get the primitive value of this field converted to Double according to {@link Value.Type#Double}.
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @param trigger Value converted by FieldActors that are triggered by this property
     * @throws ValueConversionException If value cannot be converted to Double
     * @see Value.Type#Double
     */
    public Double get_Double(boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        return (Double) getValue(null, Value.Type.Double, allowNullable, trigger);
    }

    /**
     * Get the value of this field converted to Duration according to {@link Value.Type#Duration}.
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @param trigger Value converted by FieldActors that are triggered by this property
     * @throws ValueConversionException If value cannot be converted to Duration
     * @see Value.Type#Duration
     */
    public java.time.Duration get_Duration(boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        return (java.time.Duration) getValue(null, Value.Type.Duration, allowNullable, trigger);
    }

    /**
     * Get the primitive value of this field converted to Float according to {@link Value.Type#Float}.
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @param trigger Value converted by FieldActors that are triggered by this property
     * @throws ValueConversionException If value cannot be converted to Float
     * @see Value.Type#Float
     */
    public Float get_Float(boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        return (Float) getValue(null, Value.Type.Float, allowNullable, trigger);
    }

    /**
     * Get the primitive value of this field converted to Integer according to {@link Value.Type#Integer}.
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @param trigger Value converted by FieldActors that are triggered by this property
     * @throws ValueConversionException If value cannot be converted to Integer
     * @see Value.Type#Integer
     */
    public Integer get_Integer(boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        return (Integer) getValue(null, Value.Type.Integer, allowNullable, trigger);
    }

    /**
     * Get the value of this field converted to LocalDateTime according to {@link Value.Type#LocalDateTime}.
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @param trigger Value converted by FieldActors that are triggered by this property
     * @throws ValueConversionException If value cannot be converted to LocalDateTime
     * @see Value.Type#LocalDateTime
     */
    public LocalDateTime get_LocalDateTime(boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        return (LocalDateTime) getValue(null, Value.Type.LocalDateTime, allowNullable, trigger);
    }

    /**
     * Get the value of this field converted to LocalDate according to {@link Value.Type#LocalDate}.
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @param trigger Value converted by FieldActors that are triggered by this property
     * @throws ValueConversionException If value cannot be converted to LocalDate
     * @see Value.Type#LocalDate
     */
    public LocalDate get_LocalDate(boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        return (LocalDate) getValue(null, Value.Type.LocalDate, allowNullable, trigger);
    }

    /**
     * Get the value of this field converted to LocalTime according to {@link Value.Type#LocalTime}.
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @param trigger Value converted by FieldActors that are triggered by this property
     * @throws ValueConversionException If value cannot be converted to LocalTime
     * @see Value.Type#LocalTime
     */
    public LocalTime get_LocalTime(boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        return (LocalTime) getValue(null, Value.Type.LocalTime, allowNullable, trigger);
    }

    /**
     * Get the primitive value of this field converted to Long according to {@link Value.Type#Long}.
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @param trigger Value converted by FieldActors that are triggered by this property
     * @throws ValueConversionException If value cannot be converted to Long
     * @see Value.Type#Long
     */
    public Long get_Long(boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        return (Long) getValue(null, Value.Type.Long, allowNullable, trigger);
    }

    /**
     * Get the value of this field converted to MonthDay according to {@link Value.Type#MonthDay}.
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @param trigger Value converted by FieldActors that are triggered by this property
     * @throws ValueConversionException If value cannot be converted to MonthDay
     * @see Value.Type#MonthDay
     */
    public MonthDay get_MonthDay(boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        return (MonthDay) getValue(null, Value.Type.MonthDay, allowNullable, trigger);
    }

    /**
     * Get the value of this field converted to OffsetDateTime according to {@link Value.Type#OffsetDateTime}.
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @param trigger Value converted by FieldActors that are triggered by this property
     * @throws ValueConversionException If value cannot be converted to OffsetDateTime
     * @see Value.Type#OffsetDateTime
     */
    public OffsetDateTime get_OffsetDateTime(boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        return (OffsetDateTime) getValue(null, Value.Type.OffsetDateTime, allowNullable, trigger);
    }

    /**
     * Get the value of this field converted to OffsetTime according to {@link Value.Type#OffsetTime}.
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @param trigger Value converted by FieldActors that are triggered by this property
     * @throws ValueConversionException If value cannot be converted to OffsetTime
     * @see Value.Type#OffsetTime
     */
    public OffsetTime get_OffsetTime(boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        return (OffsetTime) getValue(null, Value.Type.OffsetTime, allowNullable, trigger);
    }

    /**
     * Get the value of this field converted to Period according to {@link Value.Type#Period}.
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @param trigger Value converted by FieldActors that are triggered by this property
     * @throws ValueConversionException If value cannot be converted to Period
     * @see Value.Type#Period
     */
    public Period get_Period(boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        return (Period) getValue(null, Value.Type.Period, allowNullable, trigger);
    }

    /**
     * Get the value of this field converted to Short according to {@link Value.Type#Short}.
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @param trigger Value converted by FieldActors that are triggered by this property
     * @throws ValueConversionException If value cannot be converted to Short
     * @see Value.Type#Short
     */
    public Short get_Short(boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        return (Short) getValue(null, Value.Type.Short, allowNullable, trigger);
    }

    /**
     * Get the value of this field converted to YearMonth according to {@link Value.Type#YearMonth}.
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @param trigger Value converted by FieldActors that are triggered by this property
     * @throws ValueConversionException If value cannot be converted to YearMonth
     * @see Value.Type#YearMonth
     */
    public YearMonth get_YearMonth(boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        return (YearMonth) getValue(null, Value.Type.YearMonth, allowNullable, trigger);
    }

    /**
     * Get the value of this field converted to Year according to {@link Value.Type#Year}.
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @param trigger Value converted by FieldActors that are triggered by this property
     * @throws ValueConversionException If value cannot be converted to Year
     * @see Value.Type#Year
     */
    public Year get_Year(boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        return (Year) getValue(null, Value.Type.Year, allowNullable, trigger);
    }

    /**
     * Get the value of this field converted to ZonedDateTime according to {@link Value.Type#ZonedDateTime}.
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @param trigger Value converted by FieldActors that are triggered by this property
     * @throws ValueConversionException If value cannot be converted to java.time.ZonedDateTime
     * @see Value.Type#ZonedDateTime
     */
    public ZonedDateTime get_ZonedDateTime(boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        return (ZonedDateTime) getValue(null, Value.Type.ZonedDateTime, allowNullable, trigger);
    }

    /**
     * Get the value of this field converted to the given type.
     * @throws ValueConversionException If conversion of the current value to the given type isn't possible
     */
    public Object getValue(Value.Type type) throws ValueConversionException {
        return getValue(type, true, null);
    }

    /**
     * Get the value of this field converted to the given type.
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     */
    public Object getValue(Value.Type type, boolean allowNullable) throws ValueConversionException {
        return getValue(null, type, allowNullable, null);
    }

    /**
     * Get the value of this field converted to the given type.
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @param trigger Value converted by FieldActors that are triggered by this property
     */
    public Object getValue(Value.Type type, boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        return getValue(null, type, allowNullable, trigger);
    }

    /**
     * Get the value of this field converted to the given type.
     * @param locale Conversion of Value for specifying type {@code String} is performed according to the given locale if
     *               it is non-{@code null}, otherwise the field's locale is used
     * @param allowNullable If {@code true} field value is allowed to be nullable (for primitive types)
     * @param trigger Value converted by FieldActors that are triggered by this property
     */
    public Object getValue(LocaleInfo locale, Value.Type type, boolean allowNullable, GProp<?> trigger)
            throws ValueConversionException {
        // String and KString are handed to their own getters because only they apply the field
        // pattern and locale. The locale argument has no effect on any other target type.
        switch (type) {
            case String:
                return get_String(locale, allowNullable, trigger);
            case KString:
                return get_KString(locale, allowNullable, trigger);
            default:
                break;
        }

        Value v = getRawValue();
        if (v == null) {
            ILog.SEVERE(getClass(), "Raw value is null in getValue(" + type + "): " + getReferencePropName(), this);
            // A missing raw value is logged and answered with the type's default rather than an
            // exception. Whether that default is null depends on the field's isNullAllowed
            // property.
            return type.getDefaultValue(isNullAllowed()).value;
        }
        Object o = convertWithActors(VSFieldEvent.Op.CONVERT_FROM_NATIVE, v.value, v.type, type, allowNullable, trigger);
        if (o != null) {
            // An actor result is accepted only if it is an instance of the requested type's value
            // class. Any other result is logged and ignored, and the generic conversion below is
            // used instead.
            if (type.valueObject.getValueClass().isInstance(o))
                return o;
            ILog.WARNING(getClass(), "Value from field actor conversion is not of requested type \""+type+
                    "\" but of class \"" + o.getClass().getCanonicalName() + "\"", "value = "+o, "VS Field = " +
                    getReferencePropName(), this);
        }

        // A null raw value converts to null for every type. This check comes after the actors, so
        // an actor can still supply a non-null value for it.
        if (v.isNull())
            return null;

        try {
            // Converts through Value.convert without pattern or locale. Failures are wrapped with
            // the source value in the message.
            return v.convert(type).value;
        } catch (Exception err) {
            throw new ValueConversionException(this, "Failed conversion to "+type+" of value " + v, err);
        }
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_XMLDuration(Duration duration) throws ValueConversionException {
        // All typed setters without arguments pass isNullAllowed=true and no trigger, so field
        // actors are always consulted before conversion to the raw type.
        return convertAndSetValue(null, duration, Value.Type.XMLDuration, true, null);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_BigDecimal(BigDecimal decimal) throws ValueConversionException {
        return convertAndSetValue(null, decimal, Value.Type.BigDecimal, true, null);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_BigInteger(BigInteger integer) throws ValueConversionException {
        return convertAndSetValue(null, integer, Value.Type.BigInteger, true, null);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_Binary(byte[] binary) throws ValueConversionException {
        return convertAndSetValue(null, binary, Value.Type.Binary, true, null);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_Boolean(Boolean boolVal) throws ValueConversionException {
        return convertAndSetValue(null, boolVal, Value.Type.Boolean, true, null);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_Byte(Byte byteVal) throws ValueConversionException {
        return convertAndSetValue(null, byteVal, Value.Type.Byte, true, null);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_Double(Double doubleVal) throws ValueConversionException {
        return convertAndSetValue(null, doubleVal, Value.Type.Double, true, null);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_Duration(java.time.Duration duration) throws ValueConversionException {
        return convertAndSetValue(null, duration, Value.Type.Duration, true, null);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_Float(Float floatVal) throws ValueConversionException {
        return convertAndSetValue(null, floatVal, Value.Type.Float, true, null);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_Integer(Integer intVal) throws ValueConversionException {
        return convertAndSetValue(null, intVal, Value.Type.Integer, true, null);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_KString(KString kstring) throws ValueConversionException {
        return convertAndSetValue(null, kstring, Value.Type.KString, true, null);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_LocalDateTime(LocalDateTime localDateTime) throws ValueConversionException {
        return convertAndSetValue(null, localDateTime, Value.Type.LocalDateTime, true, null);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_LocalDate(LocalDate localDate) throws ValueConversionException {
        return convertAndSetValue(null, localDate, Value.Type.LocalDate, true, null);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_LocalTime(LocalTime localTime) throws ValueConversionException {
        return convertAndSetValue(null, localTime, Value.Type.LocalTime, true, null);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_Long(Long longVal) throws ValueConversionException {
        return convertAndSetValue(null, longVal, Value.Type.Long, true, null);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_MonthDay(MonthDay monthDay) throws ValueConversionException {
        return convertAndSetValue(null, monthDay, Value.Type.MonthDay, true, null);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_OffsetDateTime(OffsetDateTime offsetDateTime) throws ValueConversionException {
        return convertAndSetValue(null, offsetDateTime, Value.Type.OffsetDateTime, true, null);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_OffsetTime(OffsetTime offsetTime) throws ValueConversionException {
        return convertAndSetValue(null, offsetTime, Value.Type.OffsetTime, true, null);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_Period(Period period) throws ValueConversionException {
        return convertAndSetValue(null, period, Value.Type.Period, true, null);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_Short(Short shortVal) throws ValueConversionException {
        return convertAndSetValue(null, shortVal, Value.Type.Short, true, null);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_String(String stringVal) throws ValueConversionException {
        return convertAndSetValue(null, stringVal, Value.Type.String, true, null);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_YearMonth(YearMonth yearMonth) throws ValueConversionException {
        return convertAndSetValue(null, yearMonth, Value.Type.YearMonth, true, null);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_Year(Year year) throws ValueConversionException {
        return convertAndSetValue(null, year, Value.Type.Year, true, null);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_ZonedDateTime(ZonedDateTime zonedDateTime) throws ValueConversionException {
        return convertAndSetValue(null, zonedDateTime, Value.Type.ZonedDateTime, true, null);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_XMLDuration(Duration duration, boolean allowNullable) throws ValueConversionException {
        return convertAndSetValue(null, duration, Value.Type.XMLDuration, allowNullable, null);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_BigDecimal(BigDecimal value, boolean allowNullable) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.BigDecimal, allowNullable, null);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_BigInteger(BigInteger value, boolean allowNullable) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.BigInteger, allowNullable, null);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_Binary(byte[] value, boolean allowNullable) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.Binary, allowNullable, null);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_Boolean(Boolean value, boolean allowNullable) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.Boolean, allowNullable, null);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_Byte(Byte value, boolean allowNullable) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.Byte, allowNullable, null);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_Double(Double value, boolean allowNullable) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.Double, allowNullable, null);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_Duration(java.time.Duration value, boolean allowNullable) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.Duration, allowNullable, null);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_Float(Float value, boolean allowNullable) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.Float, allowNullable, null);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_Integer(Integer value, boolean allowNullable) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.Integer, allowNullable, null);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_KString(KString value, boolean allowNullable) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.KString, allowNullable, null);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_LocalDateTime(LocalDateTime value, boolean allowNullable) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.LocalDateTime, allowNullable, null);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_LocalDate(LocalDate value, boolean allowNullable) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.LocalDate, allowNullable, null);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_LocalTime(LocalTime value, boolean allowNullable) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.LocalTime, allowNullable, null);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_Long(Long value, boolean allowNullable) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.Long, allowNullable, null);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_MonthDay(MonthDay value, boolean allowNullable) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.MonthDay, allowNullable, null);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_OffsetDateTime(OffsetDateTime value, boolean allowNullable) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.OffsetDateTime, allowNullable, null);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_OffsetTime(OffsetTime value, boolean allowNullable) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.OffsetTime, allowNullable, null);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_Period(Period value, boolean allowNullable) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.Period, allowNullable, null);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_Short(Short value, boolean allowNullable) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.Short, allowNullable, null);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_String(String value, boolean allowNullable) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.String, allowNullable, null);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_YearMonth(YearMonth value, boolean allowNullable) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.YearMonth, allowNullable, null);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_Year(Year value, boolean allowNullable) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.Year, allowNullable, null);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_ZonedDateTime(ZonedDateTime value, boolean allowNullable) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.ZonedDateTime, allowNullable, null);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_XMLDuration(Duration duration, GProp<?> trigger) throws ValueConversionException {
        return convertAndSetValue(null, duration, Value.Type.XMLDuration, true, trigger);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_BigDecimal(BigDecimal value, GProp<?> trigger) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.BigDecimal, true, trigger);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_BigInteger(BigInteger value, GProp<?> trigger) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.BigInteger, true, trigger);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_Binary(byte[] value, GProp<?> trigger) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.Binary, true, trigger);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_Boolean(Boolean value, GProp<?> trigger) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.Boolean, true, trigger);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_Byte(Byte value, GProp<?> trigger) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.Byte, true, trigger);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_Double(Double value, GProp<?> trigger) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.Double, true, trigger);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_Duration(java.time.Duration value, GProp<?> trigger) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.Duration, true, trigger);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_Float(Float value, GProp<?> trigger) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.Float, true, trigger);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_Integer(Integer value, GProp<?> trigger) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.Integer, true, trigger);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_KString(KString value, GProp<?> trigger) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.KString, true, trigger);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_LocalDateTime(LocalDateTime value, GProp<?> trigger) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.LocalDateTime, true, trigger);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_LocalDate(LocalDate value, GProp<?> trigger) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.LocalDate, true, trigger);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_LocalTime(LocalTime value, GProp<?> trigger) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.LocalTime, true, trigger);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_Long(Long value, GProp<?> trigger) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.Long, true, trigger);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_MonthDay(MonthDay value, GProp<?> trigger) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.MonthDay, true, trigger);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_OffsetDateTime(OffsetDateTime value, GProp<?> trigger) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.OffsetDateTime, true, trigger);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_OffsetTime(OffsetTime value, GProp<?> trigger) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.OffsetTime, true, trigger);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_Period(Period value, GProp<?> trigger) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.Period, true, trigger);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_Short(Short value, GProp<?> trigger) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.Short, true, trigger);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_String(String value, GProp<?> trigger) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.String, true, trigger);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_YearMonth(YearMonth value, GProp<?> trigger) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.YearMonth, true, trigger);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_Year(Year value, GProp<?> trigger) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.Year, true, trigger);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_ZonedDateTime(ZonedDateTime value, GProp<?> trigger) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.ZonedDateTime, true, trigger);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_XMLDuration(Duration duration, boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        return convertAndSetValue(null, duration, Value.Type.XMLDuration, allowNullable, trigger);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_BigDecimal(BigDecimal value, boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.BigDecimal, allowNullable, trigger);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_BigInteger(BigInteger value, boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.BigInteger, allowNullable, trigger);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_Binary(byte[] value, boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.Binary, allowNullable, trigger);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_Boolean(Boolean value, boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.Boolean, allowNullable, trigger);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_Byte(Byte value, boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.Byte, allowNullable, trigger);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_Double(Double value, boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.Double, allowNullable, trigger);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_Duration(java.time.Duration value, boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.Duration, allowNullable, trigger);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_Float(Float value, boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.Float, allowNullable, trigger);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_Integer(Integer value, boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.Integer, allowNullable, trigger);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_KString(KString value, boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.KString, allowNullable, trigger);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_LocalDateTime(LocalDateTime value, boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.LocalDateTime, allowNullable, trigger);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_LocalDate(LocalDate value, boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.LocalDate, allowNullable, trigger);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_LocalTime(LocalTime value, boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.LocalTime, allowNullable, trigger);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_Long(Long value, boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.Long, allowNullable, trigger);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_MonthDay(MonthDay value, boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.MonthDay, allowNullable, trigger);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_OffsetDateTime(OffsetDateTime value, boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.OffsetDateTime, allowNullable, trigger);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_OffsetTime(OffsetTime value, boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.OffsetTime, allowNullable, trigger);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_Period(Period value, boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.Period, allowNullable, trigger);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_Short(Short value, boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.Short, allowNullable, trigger);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_String(String value, boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.String, allowNullable, trigger);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_YearMonth(YearMonth value, boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.YearMonth, allowNullable, trigger);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_Year(Year value, boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.Year, allowNullable, trigger);
    }

    /**
     * Set the value of this field, if neccessary converts the given value to the raw value type.
     */
    public boolean set_ZonedDateTime(ZonedDateTime value, boolean allowNullable, GProp<?> trigger) throws ValueConversionException {
        return convertAndSetValue(null, value, Value.Type.ZonedDateTime, allowNullable, trigger);
    }

    /**
     * Set the value of this field to the given value and conversion to the raw value type will be performed if
     * necessary (if {@code value} is of type {@link Value} it must not be {@code null}).
     *
     * @param value         The value to be set as new field value
     * @param isNullAllowed If {@code true} null value is always allowed (for primitive types)
     * @see #setRawValue(Value, GProp)
     */
    public boolean setValue(Object value, boolean isNullAllowed) throws ValueConversionException {
        return setValue(null, value, isNullAllowed, null);
    }

    /**
     * Set the value of this field to the given value and conversion to the raw value type will be performed if
     * necessary (if {@code value} is of type {@link Value} it must not be {@code null}).
     *
     * @param value         The value to be set as new field value
     * @param isNullAllowed If {@code true} null value is always allowed (for primitive types)
     * @param trigger       Optional property that causes this change to the field value
     * @see #setRawValue(Value, GProp)
     */
    public boolean setValue(Object value, boolean isNullAllowed, GProp<?> trigger) throws ValueConversionException {
        return setValue(null, value, isNullAllowed, trigger);
    }

    /**
     * Set the value of this field to the given value and conversion to the raw value type will be performed if
     * necessary (if {@code value} is of type {@link Value} it must not be {@code null}).
     *
     * @param locale        Conversion of Value for specifying type {@code String} is performed according to the given locale if
     *                      it is non-{@code null}, otherwise the field's locale is used
     * @param value         The value to be set as new field value
     * @param isNullAllowed If {@code true} null value is always allowed (for primitive types)
     * @param trigger       Optional property that causes this change to the field value
     * @see #setRawValue(Value, GProp)
     */
    public boolean setValue(LocaleInfo locale, Object value, boolean isNullAllowed, GProp<?> trigger)
            throws ValueConversionException {
        Value.Type type;

        // A Value argument is unwrapped into its type and payload. Other objects take their type
        // from Value.getValueType.
        if (value != null) {
            if (value instanceof Value) {
                Value valueValue = (Value)value;
                type = valueValue.type;
                value = valueValue.value;
            } else
                type = Value.getValueType(value);
        } else {
            // A null argument takes the field's current type, so it becomes the typed null of that
            // type. Without a raw value there is no type, and the call returns false with a
            // warning instead of throwing.
            type = getValueType();
            if (type == null) {
                ILog.WARNING(getClass(), "getRawValue returned null", this);
                return false;
            }
        }
        return convertAndSetValue(locale, value, type, isNullAllowed, trigger);
    }

    /**
     * Convert the given value to the raw value type and set it as the new field value.
     *
     * @param fieldValue The value to be set as new field value
     * @throws ValueConversionException If the raw value is undefined, the conversion fails or the resulting
     *                             null value is not allowed.
     */
    private boolean convertAndSetValue(LocaleInfo locale, Object fieldValue, Value.Type valueType, boolean isNullAllowed, GProp<?> trigger) throws ValueConversionException {
        // The current raw value must exist because its type decides what the new value is
        // converted to. Without it there is no target type, so this throws instead of guessing
        // one.
        Value rawValue = getRawValue();
        if (rawValue == null) {
            ILog.SEVERE(getClass(), "Raw value is undefined", this);
            throw new ValueConversionException(this, "Raw value is undefined");
        }
        Value.Type fieldValueType = rawValue.type;

        // Actors convert into the field's native type first. A null result means no actor handled
        // the value, and the caller's value is used unchanged for the conversion below.
        Object o = convertWithActors(VSFieldEvent.Op.CONVERT_TO_NATIVE, fieldValue, valueType, fieldValueType, isNullAllowed, trigger);
        if (o != null) // otherwise the original value is kept
            fieldValue = o;

        Value newValue;
        try {
            if (fieldValue != null) {
                // The value already has the field's type, so it is only wrapped. The locale is the
                // given one, or the field's locale when none is given.
                if (valueType == fieldValueType) {
                    newValue = Value.ofType(fieldValue, fieldValueType, getLocaleInfo(locale));
                } else if (fieldValueType == Value.Type.String) {
                    // fieldValue might be of native type
                    if (fieldValue instanceof KString) { // use the PLAIN string of a KString
                        // A KString going into a String field is stored as its PLAIN string. Other
                        // values are forced to text and parsed back as a String with the field
                        // pattern and locale.
                        newValue = new Value(((KString) fieldValue).getPLAINString(IKStringInfoProvider.getKStringInfoProviderInstance()));
                    } else
                        newValue = Value.parseValue(valueType.valueObject.toStringForced(fieldValue), fieldValueType, getPattern(), getLocaleInfo(locale));
                } else if (fieldValueType == Value.Type.KString) {
                    // For a KString field any value becomes a plain KString. A String is wrapped
                    // directly and any other type is first forced to its string form.
                    PlainKString plainKString =
                            (fieldValue instanceof String)
                                    ? KString.newPlainKString((String) fieldValue)
                                    : KString.newPlainKString(valueType.valueObject.toStringForced(fieldValue));
                    newValue = new Value(plainKString);
                } else if (fieldValue instanceof String) {
                    // Text going into a non-text field is parsed with the field pattern and
                    // locale. For example, set_String on an Integer field runs the text through
                    // parseValue for type Integer.
                    newValue = Value.parseValue((String) fieldValue, fieldValueType, getPattern(), getLocaleInfo(locale));
                } else if (fieldValue instanceof KString) {
                    // A KString going into a non-text field is parsed from its PLAIN string, the
                    // same way as a String.
                    newValue = Value.parseValue(((KString)fieldValue).getPLAINString(
                            IKStringInfoProvider.getKStringInfoProviderInstance()), fieldValueType, getPattern(), getLocaleInfo(locale));
                } else {
                    // Non-text values of a different type go through Value.ofType, which converts
                    // them to the field type.
                    newValue = Value.ofType(fieldValue, fieldValueType, getLocaleInfo(locale));
                }
            } else
                newValue = fieldValueType.nullValue;
            // A conversion that yields no Value is treated as the typed null of the field, never
            // as a missing value.
            if (newValue == null)
                newValue = fieldValueType.nullValue;
        } catch (Exception err) {
            // Any conversion failure surfaces as ValueConversionException, and the raw value is
            // left untouched.
            throw new ValueConversionException(this, "Failed conversion to " + valueType + " of value " + fieldValue, err);
        }

        // This check uses the field's isNullAllowed property, not the isNullAllowed parameter. The
        // parameter only controls whether field actors are consulted. A null result is rejected by
        // exception here, before setRawValue could reject it silently.
        if (newValue.isNull() && !this.isNullAllowed()) {
            throw new ValueConversionException(this, "null value not allowed");
        }

        // Returns false when the new value equals the current one, so callers can tell a real
        // change from a no-op.
        return setRawValue(newValue, trigger);
    }

    /**
     * Adjust value according to the given adjuster
     * @return The adjusted value (that is {@link #setRawValue}(value) before returning)
     * @throws ValueConversionException In case the raw value is undefined or cannot be adjusted
     */
    public Value adjustValue(TemporalAdjuster adjuster, GProp<?> trigger) throws ValueConversionException {
        Value rawValue = getRawValue();
        if (rawValue == null) {
            ILog.SEVERE(getClass(), "Raw value is undefined", this);
            throw new ValueConversionException(this, "Raw value is undefined");
        }
        Value adjusted;
        try {
            // Adjustment is delegated to the Value. A type that cannot take the adjuster fails and
            // is wrapped as ValueConversionException.
            adjusted = rawValue.adjust(adjuster);
        } catch (Exception err) {
            throw new ValueConversionException(this, "Failed value adjustment", err);
        }
        // The adjusted value is returned whether or not setRawValue reported a change.
        setRawValue(adjusted, trigger);
        return adjusted;
    }

    /**
     * Adjust value to the given zone
     * @param zoneId The ZoneId to apply
     * @return The adjusted value (that is {@link #setRawValue}(value) before returning)
     * @throws ValueConversionException In case the field type is different from Value.Type.ZonedDateTime or its value
     *    is null
     */
    public Value adjustValue(ZoneId zoneId, GProp<?> trigger) throws ValueConversionException {
        Value v = getRawValue();
        if (v == null) {
            ILog.SEVERE(getClass(), "Raw value is undefined", this);
            throw new ValueConversionException(this, "Raw value is undefined");
        }
        // Only ZonedDateTime fields can be moved to another zone. Any other type is refused before
        // the value is touched.
        if (!v.type.equals(Value.Type.ZonedDateTime))
            throw new ValueConversionException(this, "ZonedDateTime value type is required");
        // A typed null ZonedDateTime has no local time to keep, so it is refused.
        if (v.value == null)
            throw new ValueConversionException(this, "ZonedDateTime value is null");
        ZonedDateTime zdt = (ZonedDateTime) v.value;
        // withZoneSameLocal keeps the local date and time and only swaps the zone, so the instant
        // moves. For example, 10:00 in a zone at UTC+1 moved to a zone at UTC+2 stays 10:00, which
        // is one hour earlier as an instant.
        final Value adjustedValue = new Value( zdt.withZoneSameLocal(zoneId) );
        setRawValue(adjustedValue, trigger);
        return adjustedValue;
    }

    /**
     * Let the field actors convert the given value to the destination type.
     * <br>If {@code isNullAllowed} is false and the value is {@code null} or already of the
     * destination type, the original value is returned.
     * @param fieldEvent The field (event) operation
     * @param value The value to convert
     * @param valueType The type of the given value
     * @param destType The type to be converted
     * @param trigger Optional property that causes this conversion
     * @return The converted value or the value itself
     * @throws ValueConversionException If conversion fails
     */
    private Object convertWithActors(VSFieldEvent.Op fieldEvent, Object value, Value.Type valueType, Value.Type destType,
                                     boolean isNullAllowed, GProp<?> trigger) throws ValueConversionException {
        // Field actors are skipped only when nulls are not allowed and the value is null or
        // already has the target type. In that case the value itself is returned, which may be
        // null. Callers read a null result as "no actor conversion" and go on with their own
        // conversion. When isNullAllowed is true the actors are always asked, even for a null
        // value or one already of the target type.
        return (!isNullAllowed && (value == null || valueType == destType))
                ? value
                : getActors().convert(fieldEvent, value, valueType, destType, isNullAllowed, trigger);
    }

    /**
     * Compare the field value with the given values of different types until equal values are found
     * or until all values have been compared.
     *
     * @return index of equal value or {@code -1} if no equal value is found.
     */
    public int convertEqualsValue(GProp<?> trigger, Value... value) {
        // An empty argument list returns -1 at once, without reading the raw value or logging.
        int len = value.length;
        if (len > 0) {
            Value fieldValue = getRawValue();
            if (fieldValue != null) {
                Value compValue = null;
                try {
                    Value.Type convertedType = null;
                    Object convertedValue = null;
                    LocaleInfo locale = null;
                    for (int i = 0; i < len; i++) {
                        compValue = value[i];
                        // Null entries in the argument list are skipped and never match.
                        if (compValue == null)
                            continue;
                        Value.Type type = value[i].type;
                        // The field value is converted again only when the type of the compared
                        // value changes. For values Integer 5, Integer 7, String "5", the field is
                        // converted to Integer once for the first two and then to String once for
                        // the third.
                        if (convertedType != type) {
                            convertedType = type;
                            // The locale is looked up once, on the first conversion, and reused
                            // for the rest of the loop.
                            if (locale == null)
                                locale = getLocaleInfo();
                            convertedValue = getValue(locale, convertedType, true, trigger);
                        }
                        // A field value that converts to null matches the first compared value
                        // whose payload is null.
                        if (convertedValue != null) {
                            if (convertedValue.equals(compValue.value))
                                return i;
                        } else if (compValue.value == null)
                            return i;
                    }
                } catch (ValueConversionException err) {
                    // A conversion failure for any entry stops the whole scan, and the method
                    // returns -1 even if a later entry would have matched.
                    String triggerName = (trigger != null)
                            ? trigger.getReferencePropName()+": "+trigger
                            : "<null>";
                    ILog.WARNING(getClass(), "Conversion of value failed when comparing with property value: "+err.getMessage(),
                            "Compared value = "+compValue.toStringWithType(),
                            "Field value = "+fieldValue.toStringWithType(),
                            "Field = "+getReferencePropName()+": "+this,
                            "Trigger property = "+triggerName);
                }
            } else {
                // A field without a raw value never matches anything, and the call is logged with
                // the compared values.
                String triggerName = (trigger != null)
                        ? trigger.getReferencePropName()+": "+trigger
                        : "<null>";
                ILog.WARNING(getClass(), "Raw field value is null",
                        "Field: "+getReferencePropName()+": "+this,
                        "Property: "+triggerName,
                        "Compared values: "+Arrays.toString(value));
            }
        }
        return -1;
    }

    @Override
    protected String paramValue(Object indent) {
        StringBuilder str = new StringBuilder(1000).append('[');
        boolean first = false;
        for (GProp<?> prop : getProps()) {
            // Puts a comma before every prop except the first.
            if (!first) first = true; else str.append(',');
            str.append('[').append(prop).append(']');
        }
        return str.append(']').toString();
    }
}
