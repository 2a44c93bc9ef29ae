/*
 * Integer prop whose sent value is a component ID taken from the parent's hashCode, not from its
 * stored value. The stored value is pinned to 0 on creation, initialization and parsing, and any
 * programmatic change throws InternalError. The ID is cached in cachedComponentID and computed on
 * first use. A fixed set of event IDs resets the cache, after which the prop is marked changed.
 */
package com.galvedor.prop.ui;

import com.galvedor.SendTransaction;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.Int32Prop;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropMgr;

import org.w3c.dom.Element;

/**
 * Holds an integer value of the Component ID, computed from the parent component.
 */
public final class CIDProp extends Int32Prop {

    private static final Integer DEFAULT_VALUE = Integer.valueOf(0);

    /**
     * Zero means not computed, so a parent whose hashCode is 0 is recomputed on every call.
     */
    private int cachedComponentID;

    public CIDProp() {
        this(null);
    }

    public CIDProp(Atom propName) {
        super(propName);
        onPropTreeInitialized();
    }

    @Override
    public void onPropTreeInitialized() {
        // Sets 0 without going through modifyPropValue, which would throw, then marks the prop
        // changed and non-nullable.
        this.setPropValueIncognito(DEFAULT_VALUE);
        this.setChanged();
        this.setPropNullable(false);
    }

    @Override
    protected void initializeProp(Element element) {
        this.onPropTreeInitialized();
    }

    @Override
    public Object fromElementString(String str) {
        return DEFAULT_VALUE;
    }

    @Override
    protected Object toNativeValue0(Object value, int pvMode) {
        return DEFAULT_VALUE;
    }

    @Override
    protected int modifyPropValue(Object oldValue, Object newValue, PropMgr source) throws PropException {
        throw new InternalError("This should not have happened: CIDProp value changed to newValue=" + newValue + " from " + oldValue + " -- not allowed programmatically: " + this);
    }

    @Override
    public void onEventSelf(GEvent e) {
        super.onEventSelf(e);
        switch (e.getEventID()) {
            // events after which the component ID must be recomputed
            case 2:
            case 3:
            case 6:
            case 7:
            case 9:
            case 11:
            case 15:
                synchronized (this) {
                    // If no ID was computed there is nothing to reset, and setChanged is skipped.
                    if (cachedComponentID == 0) {
                        return;
                    }
                    cachedComponentID = 0; // clear the cache;
                }
                this.setChanged();
                break;
            default:
                // Do nothing for all the other events
        }
    }

    public int getComponentID() {
        int cid = cachedComponentID;
        // The unlocked read avoids locking once an ID is cached; the second read under the lock
        // keeps two threads from both computing it.
        if (cid == 0) {
            synchronized (this) {
                cid = cachedComponentID;
                if (cid == 0) {
                    final PropCnr parent = this.getParent();
                    assert (parent instanceof UIComp) : "Not UIComp for componentID";
                    // The assert expects the parent to be a UIComp; the ID is simply its hashCode.
                    cid = cachedComponentID = parent.hashCode();
                }
            }
        }
        return cid;
    }

    @Override
    protected void appendPropValue(PropMgr server, SendTransaction tx, Object value) {
        assert value != null : "CIDProp value is null: " + this;
        // The value only has to be non-null; the long actually sent is the component ID.
        tx.appendLong(this.getComponentID());
    }
}
