/*
 * Models a slider list row holding a numeric value with minimum, maximum and step, kept in step
 * with both an MLItemProp and a VS field. Values come in from the VS side through refreshFromVS,
 * initialize and onFieldValueChanged, and go out through writeValueToField, which sets the field
 * as a double. Each of those paths except initialize brackets its field access with
 * enterVSProcessing and exitVSProcessing on the prop and proceeds only when enterVSProcessing
 * returns true. Setters update the local field under the object lock, then update the prop and
 * write the current value to the field again. Action-button and arrow events go to two separate
 * listener sets, each created on first use.
 */
package com.galvedor.prop.ui.mlist;

import com.galvedor.GenericListener;
import com.galvedor.ILog;
import com.galvedor.Value;
import com.galvedor.event.IPostEventProcessing;
import com.galvedor.prop.Atom;
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.NumberProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.text.KString;

public class MLSlider
        extends MLItem
        implements IMLActionButtonListener, IMLArrowActionListener {

    /**
     * Prop keys for the slider numbers and the arrow flag; PN_SL_VALUE also serves as the name of
     * table column 1.
     */
    public static final String PN_SL_VALUE = "numValue";
    public static final String PN_SL_MAX_VALUE = "numMax";
    public static final String PN_SL_MIN_VALUE = "numMin";
    public static final String PN_SL_VALUE_STEP = "numStep";
    public static final String PN_ARROW = "arrow";

    /**
     * Column 1 holds the slider value and is declared as String, while refreshFromVS reads it with
     * get_Double; columns 0 and 2 are leading text and description, matching the index methods.
     */
    public static Object[] TABLE_COLUMN_NAME_OR_ATOMS = {"$text", PN_SL_VALUE, "$descr"};
    public static Value.Type[] TABLE_COLUMN_VALUE_TYPES = {Value.Type.KString, Value.Type.String, Value.Type.KString};

    /**
     * numValue is the only property this item type names for updates.
     */
    private static final String[] updatePropertyNames = {PN_SL_VALUE};



    /**
     * All four numbers start at 0.0 until fillProps supplies its defaults.
     */
    private double value;
    private double maxValue;
    private double minValue;
    private double valueStep;
    /**
     * Field remembered by refreshFromVS; once it is set, writeValueToField uses it instead of the
     * prop's own VS field.
     */
    private VSField boundField;

    private boolean arrowDisplayed;
    private GenericListener<IMLArrowActionListener> arrowListeners;
    private GenericListener<IMLActionButtonListener> actionButtonListeners;


    public MLSlider(String leadingText, boolean arrowDisplayed) {
        if (leadingText != null)
            this.leadingText = KString.newPlainKString(leadingText);
        this.arrowDisplayed = arrowDisplayed;
    }


    public MLSlider(KString leadingText, boolean arrowDisplayed) {
        this.leadingText = leadingText;
        this.arrowDisplayed = arrowDisplayed;
    }


    MLSlider(IMListContentProvider parent, VSRow vsRow) {
        super(parent, vsRow);
    }


    @Override
    public MLItemType getType() {
        return MLItemType.SLIDER;
    }


    @Override
    protected int getLeadingTextColumn() {
        return 0;
    }

    @Override
    protected int getDescriptionColumn() {
        return 2;
    }

    @Override
    public void refreshFromVS(int[] colidx) {
        // Reading needs an attached prop and a successful enterVSProcessing. boundField is set
        // before the conversion, so it stays bound even when get_Double fails and the old value is
        // kept.
        if (updateFromColumns(colidx)) {

            // column 1 holds the slider value
            if (colidx[1] >= 0) {
                final VSField vsField = vsRow.getField(colidx[1]);
                final MLItemProp itemProp = getItemProp();
                if (vsField != null && itemProp != null && itemProp.enterVSProcessing(vsField)) {
                    boundField = vsField;
                    try {
                        try {
                            value = vsField.get_Double();
                        } catch (ValueConversionException ex) {
                            ILog.WARNING(getClass(), "Failed get_Double: " + ex.getMessage(), "Field = " + vsField.getReferencePropName(), this);
                        }
                    } finally {
                        itemProp.exitVSProcessing();
                    }
                }
            }
        }
    }


    /**
     * Die Konkrete Instance wird erzeugt  - die Properties abgefragt
     * und als Default fuer diesen MListeItem Typ Instance hier eingesetzt.
     */
    @Override
    public void initialize(MLItemProp itemProp) {

        applyToProp(itemProp); // impl aus Oberklasse

        Double _value, _maxValue, _minValue, _valueStep;
        Boolean _arrowDisplayed;
        // Snapshot taken under the lock; the arrow flag maps false to null, as in
        // setArrowDisplayed.
        synchronized (this) {
            _value = value;
            _maxValue = maxValue;
            _minValue = minValue;
            _valueStep = valueStep;
            _arrowDisplayed = (arrowDisplayed) ? Boolean.TRUE : null;
        }

        // If the prop already has a VS field, its double replaces the stored value in both the
        // field and the snapshot. A conversion failure is logged and the snapshot keeps the old
        // value.
        final VSField vsField = itemProp.getVSField();
        if (vsField!=null){
            try {
                value = _value = vsField.get_Double();
            } catch (ValueConversionException ex) {
                ILog.WARNING(getClass(), "Failed get_Double: " + ex.getMessage(), "Field = " + vsField.getReferencePropName(), this);
            }
        }
        
        itemProp.setPropValue(Atom.TYPE, Integer.valueOf(MLItemType.SLIDER.type), IntProp.class);
        itemProp.setPropValue(PN_SL_VALUE, _value, NumberProp.class);
        itemProp.setPropValue(PN_SL_MAX_VALUE, _maxValue, NumberProp.class);
        itemProp.setPropValue(PN_SL_MIN_VALUE, _minValue, NumberProp.class);
        itemProp.setPropValue(PN_SL_VALUE_STEP, _valueStep, NumberProp.class);
        itemProp.setPropValue(PN_ARROW, _arrowDisplayed, BoolProp.class);
    }

    @Override
    String[] getUpdatePropertyNames() {
        return updatePropertyNames;
    }

    @Override
    void fillProps(PropCnr pnr, MLItemProp itemProp) {
        loadFromProps(pnr, itemProp);
        // Defaults when props are missing: value 50 on a 0..100 range with step 1.
        value = pnr.getNumber(PN_SL_VALUE, 50);
        maxValue = pnr.getNumber(PN_SL_MAX_VALUE, 100);
        minValue = pnr.getNumber(PN_SL_MIN_VALUE, 0);
        valueStep = pnr.getNumber(PN_SL_VALUE_STEP, 1);
        arrowDisplayed = pnr.getBool(PN_ARROW, false);

        // After loading, the value is written to the VS field so that the field matches the props.
        writeValueToField(itemProp, value);
    }


    public double getValue() {
        return value;
    }



    /**
     * Returns false when the value is unchanged; the comparison uses !=, so NaN always counts as
     * changed. A change with no prop attached returns true. Otherwise the value goes to the prop
     * through setNumber and, if the prop is not disposed, through setPropValue, whose result is
     * returned, and then to the VS field.
     */
    public boolean setValue(final double value) {
        boolean needUpdate;
        final MLItemProp itemProp;
        synchronized (this) {
            needUpdate = (this.value != value);
            if (!needUpdate)
                return false;
            this.value = value;
        }

        itemProp = getItemProp();
        if (itemProp != null) itemProp.setNumber(PN_SL_VALUE,value);
            
        if ((itemProp != null) && !itemProp.isDisposed()) {
            needUpdate = itemProp.setPropValue(PN_SL_VALUE, Double.valueOf(value), NumberProp.class);
            writeValueToField(itemProp, value);
        }
        return needUpdate;
    }


    public double getMaxValue() {
        return maxValue;
    }


    /**
     * Same flow as setValue, for the maximum. Afterwards the current value is written to the field
     * unchanged: lowering the maximum from 100 to 40 while the value is 50 still writes 50.
     */
    public boolean setSetMaxValue(final double value) {
        boolean needUpdate;
        final MLItemProp itemProp;
        synchronized (this) {
            needUpdate = (this.maxValue != value);
            if (!needUpdate)
                return false;
            this.maxValue = value;
        }
        itemProp = getItemProp();
        if (itemProp != null) itemProp.setNumber(PN_SL_MAX_VALUE,value);
            
        if ((itemProp != null) && !itemProp.isDisposed()) {
            needUpdate = itemProp.setPropValue(PN_SL_MAX_VALUE, Double.valueOf(value), NumberProp.class);
            writeValueToField(itemProp, this.value);
        }
        return needUpdate;
    }


    public double getMinValue() {
        return minValue;
    }


    /**
     * Same flow as setSetMaxValue, for the minimum.
     */
    public boolean setSetMinValue(final double value) {
        boolean needUpdate;
        final MLItemProp itemProp;
        synchronized (this) {
            needUpdate = (this.minValue != value);
            if (!needUpdate)
                return false;
            this.minValue = value;
        }
        itemProp = getItemProp();
        if (itemProp != null) itemProp.setNumber(PN_SL_MIN_VALUE,value);
            
        if ((itemProp != null) && !itemProp.isDisposed()) {
            needUpdate = itemProp.setPropValue(PN_SL_MIN_VALUE, Double.valueOf(value), NumberProp.class);
            writeValueToField(itemProp, this.value);
        }
        return needUpdate;
    }


    public double getValueStep() {
        return valueStep;
    }


    /**
     * Same flow as setSetMaxValue, for the step.
     */
    public boolean setValueStep(final double value) {
        boolean needUpdate;
        final MLItemProp itemProp;
        synchronized (this) {
            needUpdate = (this.valueStep != value);
            if (!needUpdate)
                return false;
            this.valueStep = value;
        }
        itemProp = getItemProp();
        if (itemProp != null) itemProp.setNumber(PN_SL_VALUE_STEP,value);
            
        if ((itemProp != null) && !itemProp.isDisposed()) {
            needUpdate = itemProp.setPropValue(PN_SL_VALUE_STEP, Double.valueOf(value), NumberProp.class);
            writeValueToField(itemProp, this.value);
        }
        return needUpdate;
    }


    public boolean isArrowDisplayed() {
        return arrowDisplayed;
    }


    /**
     * Unlike the numeric setters, this compares values only while no prop is attached; with a prop
     * attached it always forwards TRUE or null.
     */
    public boolean setArrowDisplayed(boolean arrowDisplayed) {
        MLItemProp _itemProp;
        boolean needUpdate;
        synchronized (this) {
            _itemProp = getItemProp();
            needUpdate = (_itemProp != null || arrowDisplayed != this.arrowDisplayed);
            if (!needUpdate)
                return false;
            this.arrowDisplayed = arrowDisplayed;
        }
        if ((_itemProp != null) && !_itemProp.isDisposed())
            needUpdate = _itemProp.setPropValue(PN_ARROW, (arrowDisplayed) ? Boolean.TRUE : null, BoolProp.class);
        return needUpdate;

    }




    /**
     * Sendet ein Write event an das VSModell. Aber nur wenn vom ItemProp.enterVSProcessing(vsField) true gegeben wird.
     */
    private void writeValueToField(MLItemProp itemProp, double value) {
        // boundField from refreshFromVS takes precedence over the prop's field. A successful write
        // clears the prop's error message. A ValueConversionException is stored on the prop
        // instead of being thrown, and exitVSProcessing runs in finally either way.
        VSField vsField = (boundField != null) ? boundField : itemProp.getVSField();
        if (vsField != null && itemProp.enterVSProcessing(vsField))
            try {
                try {
                    vsField.set_Double(value);
                    itemProp.clearErrorMessage();
                } catch (ValueConversionException ex) {
                    itemProp.setErrorMessage(ex);
                }
            } finally {
                itemProp.exitVSProcessing();
            }
    }


    @Override
    void onFieldValueChanged(MLItemProp itemProp, VSField vsField, Value value, IPostEventProcessing postEventProcessing) {

        // Reacts only to changes of the item's own field, compared by identity. setValue then
        // calls writeValueToField, whose enterVSProcessing check is made while this method is
        // still inside VS processing.
        if (itemProp.getVSField() == vsField) {
            if (itemProp.enterVSProcessing(vsField)) {
                try {
                    itemProp.clearErrorMessage();
                    final double value1 = vsField.get_Double();
                    setValue(value1);
                } catch (ValueConversionException ex) {
                    // A failed read is only logged; the error message has already been cleared and
                    // the value stays unchanged.
                    ILog.WARNING(getClass(), "Failed get_Double: " + ex.getMessage(), "Field = " + vsField.getReferencePropName(), this);
                } finally {
                    itemProp.exitVSProcessing();
                }
            }
        }
    }



    /**
     * The two addListener and removeListener overloads keep separate sets for action-button and
     * arrow listeners. Each set is created on first registration under the object lock, and
     * removal returns false when no set exists yet.
     */
    public synchronized boolean addListener(IMLActionButtonListener listener) {
        if (actionButtonListeners == null)
            actionButtonListeners = new GenericListener<IMLActionButtonListener>(IMLActionButtonListener.class);
        return actionButtonListeners.addListener(listener);
    }


    public synchronized boolean removeListener(IMLActionButtonListener listener) {
        return actionButtonListeners != null ? actionButtonListeners.removeListener(listener) : false;
    }


    @Override
    public void onActionButtonInvoked(MLItem item) {
        // Reads the set once without locking, so the null check and the dispatch use the same
        // reference.
        GenericListener<IMLActionButtonListener> _actionButtonListeners = actionButtonListeners;
        if (_actionButtonListeners != null)
            _actionButtonListeners.forEach(l -> l.onActionButtonInvoked(item));
    }



    public synchronized boolean addListener(IMLArrowActionListener listener) {
        if (arrowListeners == null)
            arrowListeners = new GenericListener<IMLArrowActionListener>(IMLArrowActionListener.class);
        return arrowListeners.addListener(listener);
    }


    public synchronized boolean removeListener(IMLArrowActionListener listener) {
        return arrowListeners != null ? arrowListeners.removeListener(listener) : false;
    }


    @Override
    public void onArrowInvoked(MLItem item) {
        // Same single read as in onActionButtonInvoked, here for arrow listeners.
        GenericListener<IMLArrowActionListener> _actionButtonListeners = arrowListeners;
        if (_actionButtonListeners != null)
            _actionButtonListeners.forEach(l -> l.onArrowInvoked(item));
    }
}
