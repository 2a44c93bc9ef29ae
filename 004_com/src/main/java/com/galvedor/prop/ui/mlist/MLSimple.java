/*
 * Models a simple list row: leading text and description come from the MLItem base, and this class
 * adds an optional trailing text, an alignment flag, a wrap mode and an optional arrow whose
 * invocations are passed on to registered listeners. While no MLItemProp is attached, state lives
 * only in plain fields. initialize pushes those fields into the prop, fillProps reads them back
 * from a PropCnr with defaults, and refreshFromVS takes the trailing text from column 1 of a VS
 * row. Each setter updates its field under the object lock and, when a live prop is attached,
 * forwards the value to it outside the lock.
 */
package com.galvedor.prop.ui.mlist;

import com.galvedor.GenericListener;
import com.galvedor.Value;
import com.galvedor.event.IPostEventProcessing;
import com.galvedor.prop.Atom;
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.text.KString;

public class MLSimple
        extends MLItem
        implements IMLArrowActionListener {

    /**
     * Keys under which initialize and fillProps store and read the trailing text, wrap mode,
     * alignment flag and arrow flag in the item prop.
     */
    public static final String PN_TRAILING_TEXT = "tt";
    public static final String PN_TRAILING_WRAP = "tw";
    public static final String PN_V_TRAILING_TEXT = "V_tt";
    public static final String PN_ALIGN_OPPOSITE = "ao";
    public static final String PN_ARROW = "arrow";
    /**
     * Column order matches the index methods: column 0 is leading text, column 1 is trailing text
     * (the same name as PN_V_TRAILING_TEXT) and column 2 is description. TABLE_COLUMN_VALUE_TYPES
     * pairs each of them with KString by index.
     */
    public static Object[] TABLE_COLUMN_NAME_OR_ATOMS = {"V_$text", "V_tt", "V_$descr"};
    public static Value.Type[] TABLE_COLUMN_VALUE_TYPES = {Value.Type.KString, Value.Type.KString, Value.Type.KString};

    /**
     * Empty, so getUpdatePropertyNames names no property for this item type.
     */
    private static final String[] updatePropertyNames = {};

    /**
     * Das optionale text rechts neben dem leadingtText.
     */
    private KString trailingText;

    private boolean trailingTextOppositeAligned;
    /**
     * Wrap mode is 0, 1 or 2 as documented at getTrailingTextWrap; it starts at 2, the same
     * default fillProps uses when the prop is absent.
     */
    private int trailingTextWrap = 2;
    private boolean arrowDisplayed;
    private GenericListener<IMLArrowActionListener> arrowListeners;

    public MLSimple(String text, boolean arrowDisplayed) {
        this(text, null, arrowDisplayed);
    }


    /**
     * A null string leaves the matching text field unset instead of being wrapped as a plain
     * KString.
     */
    public MLSimple(String leadingText, String trailingText, boolean arrowDisplayed) {
        if (leadingText != null)
            this.leadingText = KString.newPlainKString(leadingText);
        if (trailingText != null)
            this.trailingText = KString.newPlainKString(trailingText);
        this.arrowDisplayed = arrowDisplayed;
    }

    public MLSimple(KString leadingText, KString trailingText, boolean arrowDisplayed) {
        this.leadingText = leadingText;
        this.trailingText = trailingText;
        this.arrowDisplayed = arrowDisplayed;
    }


    MLSimple(IMListContentProvider parent, VSRow vsRow) {
        super(parent, vsRow);
    }


    @Override
    public MLItemType getType() {
        return MLItemType.SIMPLE;
    }


    /**
     * Die Konkrete Instance wird erzeugt  - die Properties abgefragt
     * und als Default fuer diesen MListeItem Typ Instance hier eingesetzt.
     */
    @Override
    public void initialize(MLItemProp itemProp) {

        applyToProp(itemProp); // impl aus Oberklasse

        KString _trailingText;
        Boolean _trailingTextOppositeAligned;
        int _trailingTextWrap;
        Boolean _arrowDisplayed;

        // Fields are copied under the lock so the prop receives one consistent snapshot even while
        // a setter runs; the prop writes then happen outside the lock.
        synchronized (this) {
            _trailingText = trailingText;
            // A false flag is sent as null rather than Boolean.FALSE, as the flag setters also do.
            _trailingTextOppositeAligned = (trailingTextOppositeAligned) ? Boolean.TRUE : null;
            _trailingTextWrap = trailingTextWrap;
            _arrowDisplayed = (arrowDisplayed) ? Boolean.TRUE : null;
        }

        itemProp.setPropValue(Atom.TYPE, Integer.valueOf(MLItemType.SIMPLE.type), IntProp.class);
        itemProp.setPropValue(PN_TRAILING_TEXT, _trailingText, KStringProp.class);
        itemProp.setPropValue(PN_ALIGN_OPPOSITE, _trailingTextOppositeAligned, BoolProp.class);
        itemProp.setPropValue(PN_TRAILING_WRAP, Integer.valueOf(_trailingTextWrap), IntProp.class);
        itemProp.setPropValue(PN_ARROW, _arrowDisplayed, BoolProp.class);
    }


    @Override
    String[] getUpdatePropertyNames() {
        return updatePropertyNames;
    }


    @Override
    void fillProps(PropCnr pnr, MLItemProp itemProp) {
        loadFromProps(pnr, itemProp);

        // Missing props fall back to no trailing text, not opposite aligned, wrap mode 2 and no
        // arrow.
        this.trailingText = pnr.getPropValue(PN_TRAILING_TEXT, KString.class);
        this.trailingTextOppositeAligned = pnr.getBool(PN_ALIGN_OPPOSITE, false);
        this.trailingTextWrap = pnr.getInt(PN_TRAILING_WRAP, 2);
        this.arrowDisplayed = pnr.getBool(PN_ARROW, false);
    }


    /**
     * Field value changes are ignored by this item type.
     */
    @Override
    void onFieldValueChanged(MLItemProp itemProp, VSField vsField, Value value, IPostEventProcessing postEventProcessing) {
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
        // The column work runs only when updateFromColumns returns true. A negative index at
        // position 1 skips the trailing text, and a null field keeps the current text.
        if (updateFromColumns(colidx)) {

            // column 1 holds the trailing text
            if (colidx[1] >= 0) {
                VSField vsField = vsRow.getField(colidx[1]);
                if (vsField != null) {
                    trailingText = vsField.get_KString();
                }
            }
        }
    }


    public KString getTrailingText() {
        return trailingText;
    }


    /**
     * With no prop attached, returns false and changes nothing when the text is equal (two nulls
     * count as equal). With a prop attached, the field is always overwritten and the result is
     * what setPropValue reports, or true if the prop is already disposed.
     */
    public boolean setTrailingText(KString trailingText) {
        MLItemProp _itemProp;
        boolean needUpdate;
        synchronized (this) {
            _itemProp = getItemProp();
            needUpdate = (_itemProp != null
                    || ((trailingText != null)
                    ? !trailingText.equals(this.trailingText) : this.trailingText != null));

            if (!needUpdate)
                return false;
            this.trailingText = trailingText;
        }
        if ((_itemProp != null) && !_itemProp.isDisposed())
            needUpdate = _itemProp.setPropValue(PN_TRAILING_TEXT, trailingText, KStringProp.class);

        return needUpdate;
    }


    public boolean isTrailingTextOppositeAligned() {
        return trailingTextOppositeAligned;
    }


    /**
     * Same pattern as setTrailingText: the value is compared only while detached and is forwarded
     * as TRUE or null while attached.
     */
    public boolean setTrailingTextOppositeAligned(boolean trailingTextOppositeAligned) {
        boolean needUpdate;
        MLItemProp _itemProp;
        synchronized (this) {
            _itemProp = getItemProp();
            needUpdate = (_itemProp != null || trailingTextOppositeAligned != this.trailingTextOppositeAligned);
            if (!needUpdate)
                return false;
            this.trailingTextOppositeAligned = trailingTextOppositeAligned;
        }
        if ((_itemProp != null) && !_itemProp.isDisposed())
            needUpdate = _itemProp.setPropValue(PN_ALIGN_OPPOSITE, (this.trailingTextOppositeAligned) ? Boolean.TRUE : null, BoolProp.class);
        return needUpdate;
    }


    /**
     * the wrap mode: 0 = multiple, 1 = single, 2 = ellipsis
     */
    public int getTrailingTextWrap() {
        return trailingTextWrap;
    }


    /**
     * Values outside 0..2 are rejected with false; for example 3 or -1 leaves the mode unchanged.
     */
    public boolean setTrailingTextWrap(int trailingTextWrap) {
        if (trailingTextWrap < 0 || trailingTextWrap > 2)
            return false;
        boolean needUpdate;
        MLItemProp _itemProp;
        synchronized (this) {
            _itemProp = getItemProp();
            needUpdate = (_itemProp != null || this.trailingTextWrap != trailingTextWrap);
            if (!needUpdate)
                return false;
            this.trailingTextWrap = trailingTextWrap;
        }
        if ((_itemProp != null) && !_itemProp.isDisposed())
            needUpdate = _itemProp.setPropValue(PN_TRAILING_WRAP, Integer.valueOf(this.trailingTextWrap), IntProp.class);
        return needUpdate;
    }


    public boolean setTrailingTextWrapMultiple() {
        return setTrailingTextWrap(0);
    }


    public boolean setTrailingTextWrapSingle() {
        return setTrailingTextWrap(1);
    }


    public boolean setTrailingTextWrapEllipsis() {
        return setTrailingTextWrap(2);
    }


    public boolean isArrowDisplayed() {
        return arrowDisplayed;
    }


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
     * The listener set is created on first registration; both methods hold the object lock, so two
     * first calls cannot each create a set.
     */
    public synchronized boolean addListener(IMLArrowActionListener listener) {
        if (arrowListeners == null)
            arrowListeners = new GenericListener<IMLArrowActionListener>(IMLArrowActionListener.class);
        return arrowListeners.addListener(listener);
    }


    public synchronized boolean removeListener(IMLArrowActionListener listener) {
        return arrowListeners != null ? arrowListeners.removeListener(listener) : false;
    }


    /**
     * Passes the arrow event to each registered listener. The field is read once into a local, so
     * the null check and the dispatch use the same set without taking the lock.
     */
    @Override
    public void onArrowInvoked(MLItem item) {
        GenericListener<IMLArrowActionListener> _actionButtonListeners = arrowListeners;
        if (_actionButtonListeners != null)
            _actionButtonListeners.forEach(l -> l.onArrowInvoked(item));
    }



}
