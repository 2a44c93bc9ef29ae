/*
 * Holds a comma-separated list of style names as a ReferenceString and keeps one StyleReference
 * entry per name. Setting the value discards the old entries, tokenizes the new text and resolves
 * each entry. Names starting with '*' are checked against a static set of predefined names; any
 * other name gets a PropReference that is resolved to a Styles property in the tree. Each entry's
 * found flag is copied into a boolean array stored on the ReferenceString, and a PropValueEvent is
 * sent when any flag changes. Errors are keyed by the entry's index as a string, and target
 * renames or project renames rewrite the list text.
 */
package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.event.GEvent;
import com.galvedor.event.ProjectNameEvent;
import com.galvedor.event.PropValueEvent;
import com.galvedor.event.ResolveReferencesEvent;
import com.galvedor.prop.IPropReference.IRefType;
import com.galvedor.prop.IPropReference.RefType;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.StringTokenizer;

public class StylesReferences extends GProp<ReferenceString>
        implements IReferencingGProp {
    /**
     * Positions match the classIndex cases in getPropValue0 and toNativeValue0. Those switches
     * cover only 1 to 3, the String-like forms; ReferenceString sits at 0.
     */
    private static final Class<?>[]
            valueClasses = {ReferenceString.class, String.class, StringBuilder.class,
            StringBuffer.class};
    /**
     * Shared by all instances and replaced by setPredefined. While it is null, refresh reports
     * every '*' name as an error.
     */
    private static Set<String> predefinedNames;
    /**
     * Holds one entry per comma token of the current value, in token order. It is null after
     * release or when there is no value, and it is swapped under this object's monitor.
     */
    private StyleReference[] styleRefs;

    public static void setPredefined(Set<String> names) {
        predefinedNames = names;
    }

    /**
     * refName must not be null. The loop walks from the last character down to index 1, skipping
     * the '*'. For example, "*btn_1" is valid, "*" fails the length test and "*a-b" fails on '-'.
     */
    public static boolean isPredefinedNameValid(String refName) {
        int count = refName.length();
        if (count <= 1 || refName.charAt(0) != '*')
            return false;
        while (--count > 0) {
            char ch = refName.charAt(count);
            if (!(ch >= 'a' && ch <= 'z') && !(ch >= 'A' && ch <= 'Z') && !(ch >= '0' && ch <= '9') && ch != '_')
                return false;
        }
        return true;
    }

    protected StylesReferences() {
    }

    public StylesReferences(Atom id) {
        super(id);
    }

    public StylesReferences(Atom id, String references) throws PropValidateException {
        super(id);

        // Wraps the text in a ReferenceString; validation failures reach the caller.
        setPropValue(references);
    }

    protected void onPropDispose() {
        // References are dropped before the base disposal runs.
        releaseReferences();
        super.onPropDispose();
    }

    synchronized private void releaseReferences() {
        StyleReference[] srs;
        // The array is detached under the lock and then reset. Resetting disposes each
        // PropReference and clears its found flag.
        synchronized (this) {
            srs = this.styleRefs;
            this.styleRefs = null;
        }
        if (srs != null)
            for (StyleReference sr : srs)
                sr.reset();
    }

    public ReferenceString getReferenceString() {
        return super.getPropValue();
    }

    public boolean setPropValue(String propValueString) throws PropValidateException {
        // Only PropValidateException reaches callers; any other PropException becomes an
        // InternalError.
        try {
            return super.setPropValue(new ReferenceString(propValueString));
        } catch (PropException e) {
            if (e instanceof PropValidateException)
                throw (PropValidateException) e;

            throw new InternalError(e.getMessage(), e);
        }
    }

    public void validatePropType(Object newValue) throws PropTypeException {
        if (!(newValue instanceof ReferenceString))
            throw new PropTypeException(this, "newValue not a ReferenceString");
    }

    public Class<?>[] getValueClasses() {
        return valueClasses;
    }

    /**
     * Returns a new object on each call. For example, classIndex 2 gives a new StringBuilder
     * holding the reference text.
     */
    protected Object getPropValue0(Object nativeValue, int classIndex) throws Exception {
        ReferenceString referenceString = ((ReferenceString) nativeValue);

        switch (classIndex) {
            case 1:
                return referenceString.toString();

            case 2:
                return new StringBuilder(referenceString.toString());

            case 3:
                return new StringBuffer(referenceString.toString());

            default:
                throw new IllegalArgumentException("invalid index: " + classIndex);
        }
    }

    /**
     * value must be an instance of valueClasses[classIndex], otherwise the cast fails. Only the
     * text is carried into the new ReferenceString.
     */
    protected Object toNativeValue0(Object value, int classIndex) throws Exception {
        switch (classIndex) {
            case 1:
                return new ReferenceString((String) value);

            case 2:
                return new ReferenceString(((StringBuilder) value).toString());

            case 3:
                return new ReferenceString(((StringBuffer) value).toString());

            default:
                throw new IllegalArgumentException("invalid index: " + classIndex);
        }
    }

    synchronized public StylesReferences clone() {
        try {
            StylesReferences clone = (StylesReferences) super.clone();

            // After super.clone the clone would share this object's entry array and value, so both
            // are rebuilt for the clone.
            clone.copyReferences();

            return clone;
        } catch (CloneNotSupportedException e) {
            throw new InternalError("Shouldn't be", e);
        }
    }

    /**
     * Entries are rebuilt from names only, so found is false and resolvedName is null. A
     * PropReference is created only if the clone already has a parent. The found-flag array is
     * cloned so each copy tracks its own states.
     */
    private void copyReferences() {
        StyleReference[] srs0 = this.styleRefs;
        if (srs0 != null) {
            int sr0Count = srs0.length;
            styleRefs = new StyleReference[sr0Count];
            // Counts down from the end and stores each copy at its original position, keeping the
            // error keys unchanged.
            while (--sr0Count >= 0)
                styleRefs[sr0Count] = new StyleReference(srs0[sr0Count].refName, sr0Count);
        }
        ReferenceString propValue0 = getPropValue();
        if (propValue0 != null) {
            ReferenceString propValue = new ReferenceString(propValue0.toString());
            // need to copy object array as well if exists
            boolean[] oa0 = (boolean[]) propValue0.getObject();
            if (oa0 != null)
                propValue.setObject(oa0.clone());

            setPropValueIncognito(propValue);
        }
    }

    protected void onPropParentChanged(PropCnr oldParent, PropCnr newParent) {
        // With no parent, resolveAll disposes the references; with a new parent, it resolves them
        // again.
        resolveAll(false, null);
    }

    /**
     * @return not null (checkVersionProp) if checkValue is not the same as thisValue
     */
    protected Object equalValues(GProp<?> checkVersionProp, ReferenceString thisValue, ReferenceString checkValue, int equalCheckType) {
        // Two nulls are equal. One null or different text returns checkVersionProp. If either low
        // bit of equalCheckType (mask 3) is set, matching text is enough. Otherwise the found
        // arrays are compared with Arrays.equals, which also treats two null arrays as equal.
        if (thisValue == null && checkValue == null)
            return null;

        if (thisValue == null || checkValue == null || !thisValue.toString().equals(checkValue.toString()))
            return checkVersionProp;

        // equal references - so we now need to check the found states if needed
        if ((equalCheckType & 3) != 0)
            return null;    // equal if only text match

        // Both values have a text match, see if object arrays are the same
        //      (same lengths and same states)
        boolean[] oa0 = (boolean[]) thisValue.getObject();
        boolean[] oa1 = (boolean[]) checkValue.getObject();

        return Arrays.equals(oa0, oa1) ? null : checkVersionProp;
    }

    public String getReference() {
        ReferenceString refs = getPropValue();
        if (refs != null)
            return refs.toString();

        return null;
    }

    public void onEventSelf(GEvent e) {
        switch (e.getEventID()) {
            // Only event ID 15 is handled, and it is cast to ProjectNameEvent.
            case 15:
                onProjectNameChanged((ProjectNameEvent) e);
                break;
        }
    }

    protected void onReferenceEvent(ResolveReferencesEvent rre) {
        // Nothing is done during the post-resolving phase.
        if (!rre.isPostResolving())
            resolveAll(rre.doReCheck(), rre);
    }

    /**
     * Swaps the prefix of each token that begins with the old project name plus ':'. With old "A"
     * and new "B", "A:x,C:y" becomes "B:x,C:y". StringTokenizer drops empty tokens, so "a,,b" is
     * rebuilt as "a,b"; that text differs and is set even though nothing was renamed. A failed set
     * is only logged.
     */
    protected void onProjectNameChanged(ProjectNameEvent event) {
        String refs = getReference();
        if (refs != null && !refs.isEmpty()) {
            String oldName = event.getOldName();
            String key = oldName + ':';
            StringBuilder sb = new StringBuilder();
            StringTokenizer st = new StringTokenizer(refs, ",");
            while (st.hasMoreTokens()) {
                String refName = st.nextToken();
                if (refName.startsWith(key))
                    refName = event.getNewName() + refName.substring(oldName.length());

                if (sb.length() > 0)
                    sb.append(',');

                sb.append(refName);
            }
            String newref = sb.toString();
            if (!newref.equals(refs)) {
                try {
                    setPropValue(newref);
                } catch (PropValidateException e) {
                    severe("Failed setting property value: " + newref, e);
                }
            }
        }
    }

    protected boolean isPropValueTreeLockNeeded() {
        return true;
    }

    /**
     * First, every old entry is reset and its per-index error removed, including indexes the new
     * list no longer has. Then the new text is tokenized into fresh entries, the entries are
     * resolved, and the found array is synced.
     */
    protected synchronized void onPropValueSet(Object oldValue) {
        if (this.styleRefs != null) {
            for (StyleReference sr : this.styleRefs) {
                sr.reset();
                sr.clearError();
            } /* for */
            this.styleRefs = null;
        }
        String refString = getReference();
        StringTokenizer refTokens = new StringTokenizer(refString, ",");
        int refCount = refTokens.countTokens();
        if (refCount > 0) {
            this.styleRefs = new StyleReference[refCount];
            for (int ix = 0; ix < refCount; ix++) {
                String refName = refTokens.nextToken();
                // ix is the token position and becomes the entry's error key.
                this.styleRefs[ix] = new StyleReference(refName, ix);
            }

            resolveAll(false, null);
        }
        updateFoundState();
    }

    /**
     * The found array on the value is replaced by an all-false array when its length differs from
     * the entry count. Each entry's flag is then copied in. For example, with [false,false] where
     * the first entry is found, the array becomes [true,false] and an event is sent with the same
     * value as both old and new.
     */
    synchronized private void updateFoundState() {
        ReferenceString refs = getReferenceString();
        if (refs != null) {
            StyleReference[] srs = this.styleRefs;
            int sc = srs != null ? srs.length : 0;
            boolean[] oa = (boolean[]) refs.getObject();
            if (oa == null || oa.length != sc) {
                oa = new boolean[sc];
                refs.setObject(oa);
            }
            // check values to see if any found state changes
            if (srs != null) {
                boolean valuesChanged = false;
                while (--sc >= 0) {
                    boolean f0 = srs[sc].found;
                    valuesChanged |= f0 != oa[sc];
                    oa[sc] = f0;
                }
                if (valuesChanged)
                    onEvent(new PropValueEvent(this, refs, refs));
            }
        }
    }

    synchronized private void resolveAll(boolean isReCheck, GEvent event) {
        PropCnr parent = getParent();
        // Without a parent, all references are disposed but the found flags stay as they are.
        if (parent == null) {
            StyleReference[] srs = this.styleRefs;
            if (srs != null)
                for (StyleReference sr : srs)
                    sr.disposeRef();
        } else if (!parent.isPropCommunicating() && parent.isPropReferenceTreeValid()) {
            StyleReference[] srs = this.styleRefs;
            if (srs != null)
                for (StyleReference sr : srs)
                    sr.refresh(isReCheck, event);

            updateFoundState();
        }
    }

    private void rebuildReferenceString() {
        // Takes the tree lock before this object's monitor. Joins the current entry names with
        // commas; empty text is never set.
        synchronized (getTreeLock()) {
            synchronized (this) {
                StringBuilder sb = new StringBuilder();
                StyleReference[] srs = this.styleRefs;
                if (srs != null)
                    for (StyleReference sr : srs) {
                        if (sb.length() > 0)
                            sb.append(',');
                        sb.append(sr.refName);
                    }
                String refs = sb.toString();
                if (!refs.isEmpty()) {
                    try {
                        setPropValue(new ReferenceString(refs));
                    } catch (PropException e) {
                        severe("Failed setting property value: " + sb, e);
                    }
                }
            }
        }
    }

    /**
     * Returns one slot per entry in order. A slot is null for predefined or unresolvable names.
     * When there are no entries, Styles.EMPTY is returned.
     */
    public Styles[] getAllStyles() {
        Styles[] styles;
        StyleReference[] srs = this.styleRefs;
        if (srs == null || srs.length == 0)
            styles = Styles.EMPTY;
        else {
            styles = new Styles[srs.length];
            for (int ix = styles.length; --ix >= 0; )
                styles[ix] = srs[ix].getStyles();
        }
        return styles;
    }

    @Override
    public IRefType getReferenceType() {
        return RefType.Styles;
    }

    @Override
    public final boolean isReferencingMultipleTargets() {
        return true;
    }

    @Override
    public final Set<IGProp<?>> getDirectReferencedTargetSet() {
        // Returns null, not an empty set, when no entry has a property. The LinkedHashSet keeps
        // entry order and merges entries that point at the same property.
        Set<IGProp<?>> refedSet = null;
        StyleReference[] srs = this.styleRefs;
        if (srs != null)
            for (StyleReference sr : srs) {
                PropReference propRef = sr.propRef;
                if (propRef != null) {
                    GProp<?> rp = propRef.getProperty();
                    if (rp != null) {
                        if (refedSet == null)
                            refedSet = new LinkedHashSet<>();
                        refedSet.add(rp);
                    } /* rp != null */
                } /* propRef != null */
            } /* for */

        return refedSet;
    }

    /**
     * Each non-predefined entry asks the resolver only while its resolvedName is still null, so
     * the first result is kept.
     */
    public void resolveRuntimeReferences(IRuntimeResolver resolver) {
        StyleReference[] srs = this.styleRefs;
        if (srs != null)
            for (StyleReference sr : srs)
                sr.resolveRuntimeName(resolver);
    }

    public boolean initializeValue(PropMgr propMgr, ReadTransaction rt) throws PropException {
        // The value is read as one string from the transaction.
        return setPropValue(new ReferenceString(rt.readString()), propMgr);
    }

    @Override
    protected void appendPropValue(PropMgr propMgr, SendTransaction st, Object nativeValue) {
        // Built from the entries rather than nativeValue, and separated by spaces. Predefined
        // names are sent as they are, others by resolved runtime name; entries with neither are
        // omitted.
        StringBuilder sb = new StringBuilder();
        StyleReference[] srs = this.styleRefs;
        if (srs != null)
            for (StyleReference sr : srs)
                sr.appendName(sb);

        st.appendString(sb.toString());
    }

    /**
     * Covers one name of the list and its position. For non-'*' names it owns a PropReference and
     * serves as its listener. It tracks whether the target was found and caches a runtime name.
     */
    private class StyleReference implements IPropReference {
        private final int index;
        private PropReference propRef;
        private String refName;
        private boolean found;
        private String resolvedName;

        private StyleReference(String refName, int index) {
            this.refName = refName;
            this.index = index;
            // Without a parent no PropReference is made yet; refresh creates it later.
            if (!refName.startsWith("*") && StylesReferences.this.getParent() != null)
                this.propRef = new PropReference(StylesReferences.this, refName, null, this);
        }

        private void refresh(boolean forcePropReCheck, GEvent troubleShootingEvent) {
            boolean isPredefined = this.refName.startsWith("*");
            // With no parent the reference is disposed but checks still run; a non-predefined
            // entry then has no PropReference and is skipped.
            if (StylesReferences.this.getParent() == null)
                disposeRef();
            else
                synchronized (this) {
                    if (isPredefined == false && this.propRef == null)
                        this.propRef = new PropReference(StylesReferences.this, this.refName, null, this);
                }

            if (isPredefined) {
                String shortName = this.refName.substring(1);

                // The short name after '*' must be in predefinedNames and must not start with '-'.
                // The message then distinguishes invalid characters from an unknown name.
                if (predefinedNames == null || shortName.startsWith("-") || !predefinedNames.contains(shortName)) {
                    if (!StylesReferences.isPredefinedNameValid(refName))
                        addError("Predefined style '" + shortName + "' must contain characters a-z, A-Z, 0-9 or '_'");
                    else
                        addError("Predefined style '" + shortName + "' does not exist");
                } else
                    clearError();
            } else {
                PropReference pr = this.propRef;
                if (pr != null) {
                    int resolved = pr.resolve(forcePropReCheck, troubleShootingEvent);
                    // When the resolve returns 0, a not-found error is added only if this index
                    // has no error yet, so an existing message such as the wrong-class one is
                    // kept.
                    if (resolved != 0)
                        clearError();
                    else if (StylesReferences.this.getPropError(Integer.toString(index)) == null)
                        addError("Style reference '" + this.refName + "' not found");
                }
            }
        } /* refresh() */

        private void addError(String msg) {
            // Severity 2, keyed by the index string that clearError also uses.
            addPropError(new PropErrorItem(Integer.toString(this.index), msg, 2));
        }

        private void clearError() {
            removePropError(Integer.toString(this.index));
        }

        private void disposeRef() {
            PropReference pr;
            // The reference is detached under this entry's lock and disposed outside it.
            synchronized (this) {
                pr = this.propRef;
                this.propRef = null;
            }
            if (pr != null)
                pr.dispose();
        }

        private void reset() {
            disposeRef();

            this.found = false;
        }

        /**
         * Prefers the resolved target while it is found and not disposed. Otherwise it looks the
         * name up directly, and returns null for '*' names.
         */
        private Styles getStyles() {
            if (refName.startsWith("*"))
                return null;

            PropReference pr = this.propRef;
            if (pr != null) {
                GProp<?> rp = pr.getProperty();
                if (this.found && rp instanceof Styles && !rp.isDisposed())
                    return (Styles) rp;
            }
            String refStr = this.refName;
            if (refStr != null && !refStr.isEmpty()) {
                GProp<?> target = StylesReferences.this.getPropFromReference(refStr);
                if (target instanceof Styles)
                    return (Styles) target;
            }
            return null;
        }

        @Override
        public void onReferenceEvent(PropReference pr, ReferenceChangeEvent rce, GEvent refStoppedEvent) {
            String name = pr.getName();
            // FOUND_WRONG_CLASS does not call updateFoundState, so the array keeps its last flag
            // until the next update. MOVED and RENAMED adopt the new name and rewrite the whole
            // list text.
            switch (rce) {
                case FOUND:
                    this.found = true;
                    clearError();
                    updateFoundState();
                    break;

                case FOUND_WRONG_CLASS:
                    this.found = false;
                    addError("Invalid styles reference '" + name + "' type, must be Style");
                    break;

                case BROKEN:
                    this.found = false;
                    addError("Style reference '" + name + "' not found");
                    updateFoundState();
                    break;

                case MOVED:
                case RENAMED:
                    this.refName = name;
                    rebuildReferenceString();
                    break;

                case DISPOSED:
                    this.found = false;
                    updateFoundState();
                    addError("Style reference '" + name + "' not found, disposed");
                    break;
            }
        } /* onReferenceEvent() */

        @Override
        public IRefType getReferenceType() {
            return RefType.Style;
        }

        @Override
        public boolean isReferenceValid(GProp<?> prop) {
            boolean isValid = false;
            // Accepts only Styles whose parent is a prop file or exactly PropCnr; subclasses of
            // PropCnr are rejected.
            if (prop instanceof Styles) {
                PropCnr parent = prop.getParent();
                if (parent != null)
                    isValid = parent.isPropFile() || parent.getClass().equals(PropCnr.class);
            }
            return isValid;
        }

        private void resolveRuntimeName(IRuntimeResolver resolver) {
            if (this.resolvedName == null && !this.refName.startsWith("*"))
                this.resolvedName = resolver.resolveStylesReference(this.refName);
        }

        private void appendName(StringBuilder sb) {
            String append0;
            // Predefined names win over resolved names; entries with neither add nothing.
            if (isPredefinedNameValid(this.refName))
                append0 = this.refName;
            else if (this.resolvedName != null)
                append0 = this.resolvedName;
            else
                return;

            if (sb.length() > 0)
                sb.append(' ');
            sb.append(append0);
        }
    }// class StyleReference
}
