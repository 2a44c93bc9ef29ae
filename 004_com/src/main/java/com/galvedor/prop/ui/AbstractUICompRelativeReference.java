/*
 * Caches the target component's ID in the object slot of the reference string and sends that ID as
 * a long instead of the reference text. lookupComponentID fills the cache lazily from the resolved
 * target. The cache is cleared and refilled when the reference resolves or a clear-cache event
 * arrives, and it is only cleared on error. Clearing takes effect only while the reference tree is
 * valid: the parent must exist, be valid and not be communicating.
 */
package com.galvedor.prop.ui;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.event.GEvent;
import com.galvedor.prop.AbstractBaseRelativeReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IPropCnr;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.ReferenceString;

/**
 * Base of relative references to UI components; the component ID of the target is cached
 * in the reference string and sent as the property value.
 *
 * @param <TARGET> the referenced UI component type
 */
public abstract class AbstractUICompRelativeReference<TARGET extends IUICompRelativeTarget>
        extends AbstractBaseRelativeReference<TARGET> {

    public AbstractUICompRelativeReference() {
    }

    public AbstractUICompRelativeReference(Atom propName) {
        super(propName);
    }

    public AbstractUICompRelativeReference(Atom propName, String relativeString) {
        super(propName, relativeString);
    }

    @Override
    public AbstractUICompRelativeReference<TARGET> clone() {
        this.lookupComponentID(); // cache the componentID before clone
        return (AbstractUICompRelativeReference<TARGET>) super.clone();
    }

    /**
     * Clears the cached component ID.
     */
    public void resetComponentID() {
        clearComponentIDCache();
    }

    @Override
    protected void appendPropValue(PropMgr server, SendTransaction tx, Object value) {
        // The value argument is ignored; the cached or freshly looked-up ID is what gets written.
        tx.appendLong(lookupComponentID());
    }

    @Override
    public boolean initializeValue(PropMgr clientSession, ReadTransaction tx) {
        // The long written by appendPropValue is read and discarded so the transaction is
        // positioned past it.
        tx.readLong();
        return false;
    }

    private synchronized int lookupComponentID() {
        // Gives 0 with no reference string or no resolved target; that 0 is still cached, so later
        // calls return 0 without looking again until the cache is cleared.
        int componentID = 0;
        ReferenceString rs = this.getReferenceString();
        if (rs != null) {
            Integer componentIDObject = (Integer) rs.getObject();
            if (componentIDObject != null) {
                componentID = componentIDObject;
            } else {
                IUICompRelativeTarget target = getTargetReference();
                if (target != null) {
                    componentID = target.getComponentID();
                }
                rs.setObject(componentID);
            }
        }
        return componentID;
    }

    private void clearComponentIDCache() {
        // While the tree is invalid nothing is cleared, so an earlier cached ID stays in place.
        if (isPropReferenceTreeValid()) {
            ReferenceString refString = this.getReferenceString();
            if (refString != null) {
                refString.setObject(null);
            }
        }
    }

    @Override
    public void onEventSelf(GEvent event) {
        if (event.isClearCacheEvent()) {
            this.clearComponentIDCache();
            this.lookupComponentID(); // cache the new component ID
        }
        super.onEventSelf(event);
    }

    @Override
    protected void informResolved() {
        this.clearComponentIDCache();
        this.lookupComponentID(); // Ensure that the new id is saved.
    }

    @Override
    protected void informError() {
        this.clearComponentIDCache();
    }

    @Override
    public final boolean isPropReferenceTreeValid() {
        PropCnr parent = getParent();
        return (parent != null && !parent.isPropCommunicating() && parent.isPropReferenceTreeValid());
    }

    @Override
    protected final String getReferenceString(IPropCnr cnr) {
        return cnr != null ? cnr.getReferencePropName() : null;
    }

    @Override
    protected final String getScopeErrorMessage(TARGET resolvedProp, PropCnr scopeCnr) {
        return "Target reference (" + getReferenceString(resolvedProp) + ") is not a child of the base UI container (" + getReferenceString(scopeCnr) + ")";
    }
}
