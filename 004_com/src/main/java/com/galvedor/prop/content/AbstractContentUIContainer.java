/*
 * Binds a UI container's child item props to a content provider, which may be backed by a
 * virtual-space table, and keeps those children matching the provider's entries. Property, table
 * and row events set bits in a pending-changes mask through refresh, which posts at most one
 * update to the client worker at a time. Update then creates, disposes or reinitializes the
 * provider through getContentProvider, reads all its entries, and removes, creates and reorders
 * child props to match them. The provider, the resolved table, the column indices, the selection
 * type and the enabled flag are cached; clone, dispose, parent changes and reference events reset
 * them. List and selection calls go to the provider when it implements IContentProviderAPI;
 * otherwise they fall back to the child components or return a message string.
 */
package com.galvedor.prop.content;

import com.galvedor.GenericListener;
import com.galvedor.ILog;
import com.galvedor.RunMode;
import com.galvedor.Value;
import com.galvedor.Worker;
import com.galvedor.api.AnnotationType;
import com.galvedor.api.ui.UIActionEvent;
import com.galvedor.api.ui.UISelectionEvent;
import com.galvedor.event.GEvent;
import com.galvedor.event.IPostEventProcessing;
import com.galvedor.event.PropCnrEvent;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.MethodReference;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.ui.IUIActionHolder;
import com.galvedor.prop.ui.IUISelectionListener;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIComps;
import com.galvedor.prop.ui.UIContainer;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.ui.VSMappings;
import com.galvedor.prop.ui.selection.IUIIndexedSelection;
import com.galvedor.prop.ui.selection.IUISelection;
import com.galvedor.prop.ui.selection.IUISingleIndexedSelectionComp;
import com.galvedor.prop.ui.selection.MultipleIndiciesSelection;
import com.galvedor.prop.ui.selection.SingleIndexSelection;
import com.galvedor.prop.vs.IVSColumnBestValueListener;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.IVSComponentState;
import com.galvedor.prop.vs.IVSTableColumnReferenceOwner;
import com.galvedor.prop.vs.IVSTableListener;
import com.galvedor.prop.vs.VSColumnHeader;
import com.galvedor.prop.vs.VSComponent;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSReferenceOwnerData;
import com.galvedor.prop.vs.VSRelativeReference;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VSTableColumnReference;
import com.galvedor.prop.vs.VSTableReference;
import com.galvedor.prop.vs.VirtualSpace;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;

/**
 * ITEM is the child prop type kept in the comps container; ITEM_CONTENT is the data entry the
 * provider returns, which can point at its ITEM through getItemProp.
 */
public abstract class AbstractContentUIContainer<ITEM extends IContentItem, ITEM_CONTENT extends IContentData<ITEM>>
        extends UIContainer implements IUISingleIndexedSelectionComp, IUIActionHolder, IVSColumnBestValueListener,
        IVSTableColumnReferenceOwner, IVSTableListener {

    /**
     * A property with this name being changed, added or removed on this container triggers a full
     * refresh in onEventSelf.
     */
    public static final String TABLE_REF_PROP_NAME = "$vsTable";
    /**
     * Boolean property read by useContentProvider; while it is false no provider is created and
     * setContentProvider refuses any provider.
     */
    public static final String USE_CONTENT_PROVIDER_PROP_NAME = "useCP";
    /**
     * Int property that overrides the table's selection type; its value is cached in
     * cachedSelectionType.
     */
    protected static final String PN_SELECTION_TYPE = "selType";
    /**
     * Bit that makes getContentProvider re-check whether the provider is enabled, then dispose or
     * reinitialize it; the other bits (2 and 4) only mark that an update is needed.
     */
    private static final int CF_CHANGES = 1;
    /**
     * All three low bits set; CF_ALL & ~CF_CHANGES is 7 & ~1 = 6, which asks for an update without
     * re-checking the provider.
     */
    private static final int CF_ALL = 7;
    /**
     * Starts at CF_ALL, so the first update initializes the provider. Zero means nothing is
     * queued. Row events treat a nonzero value as an update that is already pending.
     */
    private int pendingChanges2 = CF_ALL;
    /**
     * Cache for getItems; the item add and remove hooks set it back to null.
     */
    private ITEM[] cachedItems;
    /**
     * contentProvider is the active provider. requestedContentProvider holds the last instance
     * passed to setContentProvider, so passing the same instance again does nothing.
     */
    private IContentProvider<ITEM, ITEM_CONTENT> contentProvider, requestedContentProvider;
    /**
     * Set by onResolved or when the provider initializes; cleared by onBroken or when the provider
     * is disabled.
     */
    private VSTable vsTable;
    /**
     * Table column indices in the same order as getContentTableColumnReferenceNames, with -1 for a
     * reference that did not resolve; null when there is no table.
     */
    private int contentTableColumns[];
    private Worker clientWorker;
    /**
     * True from the moment refresh posts an update until update clears it; while it is set,
     * further refresh calls only merge their bits.
     */
    private boolean refreshScheduled;
    /**
     * Tri-state cache: null means recompute, and it is forced to false while the container has no
     * parent.
     */
    private Boolean contentActiveCache;
    /**
     * Number of provider entries seen by the last update; 0 before the first one.
     */
    private int itemCount;
    /**
     * True when the provider reports it cannot be modified through the API; only then are table
     * row add and remove events passed on to it.
     */
    private boolean readOnlyProvider;
    private Method onUISelectionMethod, onUIActionMethod;
    /**
     * -1 means recompute on the next getSelectionType call.
     */
    private int cachedSelectionType = -1;
    /**
     * Last selection reported by checkSelectionChanged, used to detect a real change.
     */
    private IUISelection lastSelection2;
    /**
     * Set by events on item props; read, and optionally cleared, by hasDiscreteContentChanges.
     */
    private boolean discreteContentChanged;
    /**
     * updatingThread and inUpdate let isUpdatingInCurrentThread recognize calls made from inside
     * update; inUpdate is true only while the provider's updateContents runs.
     */
    private Thread updatingThread;
    private boolean inUpdate;
    /**
     * One reusable instance of the update call, handed to VSTable.isFree when update checks
     * whether the table is available.
     */
    private final Runnable updateTask = () -> update();

    public AbstractContentUIContainer() {
        super();
    }

    public AbstractContentUIContainer(Atom grpConf) {
        super(grpConf);
    }

    @Override
    public void getPredefinedProps() {
        super.getPredefinedProps();
        // Records the starting selection as the baseline that checkSelectionChanged compares
        // against.
        lastSelection2 = getSelection();
    }

    @Override
    protected Object equalsTree(PropCnr grpRef, int t) {
        // With a provider the item class is passed along, and when bit 4 of t is set bit 8 is
        // added as well; for example t = 5 becomes 13.
        if (useContentProvider())
            return equalsTree(grpRef, getItemClass(), (t & 4) != 0 ? (t | 8)
                    : t);
        return equalsTree(grpRef, null, t);
    }

    @Override
    protected void onPrepare(ClassReference classDependency, List<Throwable> logger) {
        super.onPrepare(classDependency, logger);
        // The handler methods are looked up only when a class dependency exists; otherwise the
        // fields keep whatever value they already had.
        if (classDependency != null) {
            MethodReference onUIAction = getProp("$OnUIAction", MethodReference.class);
            if (onUIAction != null)
                onUIActionMethod = onUIAction.lookupMethod(classDependency, logger, UIActionEvent.class);
            MethodReference onUISelection = getProp("$OnUISelection", MethodReference.class);
            if (onUISelection != null)
                onUISelectionMethod = onUISelection.lookupMethod(classDependency, logger, UISelectionEvent.class);
        }
    }

    @Override
    public final Method getOnUISelectionMethod() {
        return onUISelectionMethod;
    }

    @Override
    public final Method getOnUIActionMethod() {
        return onUIActionMethod;
    }

    @Override
    public String isBackReferenceValid(AnnotationType annotationToCheckVSTableReference, String referenceName,
                                       boolean checkOnly) {
        return "Implemented in Designer only, overridden for each action component";
    }

    @Override
    public AbstractContentUIContainer<ITEM, ITEM_CONTENT> clone() {
        // Clears the runtime state so the copy builds its own provider, table binding and caches
        // on first use; setting pendingChanges2 to CF_ALL makes its first update initialize
        // everything.
        AbstractContentUIContainer<ITEM, ITEM_CONTENT> clone = (AbstractContentUIContainer<ITEM, ITEM_CONTENT>) super.clone();
        clone.clientWorker = null;
        clone.cachedItems = null;
        clone.vsTable = null;
        clone.contentTableColumns = null;
        clone.pendingChanges2 = CF_ALL;
        clone.contentProvider = null;
        clone.contentActiveCache = null;
        clone.readOnlyProvider = false;
        clone.lastSelection2 = null;
        clone.cachedSelectionType = -1;
        return clone;
    }

    @Override
    protected void onVirtualizationCompleted(IAppSessionGyro appSessionGyro, IClientSessionGyro clientSessionGyro,
                                             VirtualSpace vs, boolean lazy) {
        // Only a non-lazy virtualization captures the worker and schedules a first update.
        // refresh(0) adds no bits, but the update still runs because pendingChanges2 still holds
        // its starting CF_ALL.
        if (!lazy) {
            assert (clientSessionGyro != null) : "Client gyro is null";
            clientWorker = clientSessionGyro.getClientWorker();
            assert (clientWorker != null) : "Worker is null";
            refresh(0);
        }
        super.onVirtualizationCompleted(appSessionGyro, clientSessionGyro, vs, lazy);
    }

    @Override
    protected void onPropParentChanged(PropCnr oldParent, PropCnr newParent) {
        // Detaching forces the cache to false, which stops refresh and update; attaching clears it
        // so isContentProviderEnabled recomputes it.
        this.contentActiveCache = newParent == null ? false : null;
    }

    /**
     * Returns the cached answer when there is one. A missing parent or an invalid reference tree
     * gives false without caching it. Otherwise the result is cached: true in a server run mode
     * with a virtualized UIPanelBase, or in designer mode with a parent that is not proxied.
     */
    private boolean isContentProviderEnabled() {
        Boolean cache = contentActiveCache;
        if (cache != null)
            return cache;
        PropCnr parent = getParent();
        if (parent == null || !parent.isPropReferenceTreeValid())
            return false;
        boolean active;
        if ((RunMode.isAnyServerRunMode() && getUIPanel() instanceof UIPanelBase panel && panel.isPropVirtualized())
                || (RunMode.isDesignerRunMode() && !parent.isProxied()))
            active = true;
        else
            active = false;
        contentActiveCache = active;
        return active;
    }

    @Override
    protected void onPropDispose() {
        // The provider is swapped out under the lock and disposed outside it, so dispose runs
        // without holding this container's monitor.
        IContentProvider oldContentProvider;
        synchronized (this) {
            oldContentProvider = contentProvider;
            contentProvider = null;
        }
        if (oldContentProvider != null) {
            oldContentProvider.dispose();
            oldContentProvider = null;
        }
        super.onPropDispose();
    }

    @Override
    public void onEventSelf(GEvent event) {
        super.onEventSelf(event);
        // Events on this container's own properties request a full refresh. Events on item props
        // in the comps container only mark a discrete content change and call the add and remove
        // hooks.
        boolean refresh = false;
        switch (event.getEventID()) {
            case 1: { // property changed
                GProp prop = event.getEventTarget();
                PropCnr parent = prop.getParent();
                if (parent == this) {
                    switch (prop.getPropName()) {
                        case TABLE_REF_PROP_NAME -> {
                            refresh = true;
                        }
                        case USE_CONTENT_PROVIDER_PROP_NAME -> {
                            refresh = true;
                        }
                        case PN_SELECTION_TYPE -> {
                            refresh = true;
                            invalidateSelectionType();
                        }
                    }
                } else if (parent == getCompsCnr() && getItemClass().isInstance(prop)) {
                    discreteContentChanged = true;
                }
            }
            break;
            case 2: { // property added
                PropCnr container = ((PropCnrEvent) event).getContainer();
                if (container == this) {
                    switch (event.getEventTarget().getPropName()) {
                        case TABLE_REF_PROP_NAME -> {
                            refresh = true;
                        }
                        case USE_CONTENT_PROVIDER_PROP_NAME -> {
                            refresh = true;
                        }
                        case PN_SELECTION_TYPE -> {
                            refresh = true;
                            invalidateSelectionType();
                        }
                    }
                } else if (container == getCompsCnr()) {
                    GProp prop = event.getEventTarget();
                    if (getItemClass().isInstance(prop)) {
                        discreteContentChanged = true;
                        onItemAdded((ITEM) prop);
                    }
                }
            }
            break;
            case 3: { // property removed
                PropCnr container = ((PropCnrEvent) event).getContainer();
                if (container == this) {
                    switch (event.getEventTarget().getPropName()) {
                        case TABLE_REF_PROP_NAME -> {
                            refresh = true;
                        }
                        case USE_CONTENT_PROVIDER_PROP_NAME -> {
                            refresh = true;
                        }
                        case PN_SELECTION_TYPE -> {
                            refresh = true;
                            invalidateSelectionType();
                        }
                    }
                } else if (container == getCompsCnr()) {
                    GProp prop = event.getEventTarget();
                    if (getItemClass().isInstance(prop)) {
                        discreteContentChanged = true;
                        onItemRemoved((ITEM) prop);
                    }
                }
            }
            break;
            // Refreshes only when the comps container is the source, and in that case also marks a
            // discrete content change.
            case 8: {
                refresh = event.getSource() == getCompsCnr();
                discreteContentChanged |= refresh;
            }
            break;
            // Only primes contentActiveCache.
            case 9: {
                isContentProviderEnabled();
            }
        }
        // One full refresh, however many of the cases above requested it.
        if (refresh)
            refresh(CF_ALL);
    }

    /**
     * Drops the items cache; an override that does not call super leaves getItems returning the
     * old array.
     */
    protected void onItemAdded(ITEM item) {
        cachedItems = null;
    }

    protected void onItemRemoved(ITEM item) {
        cachedItems = null;
    }

    /**
     * The array is built from the comps container and reused until an add or remove hook clears
     * it.
     */
    public ITEM[] getItems() {
        ITEM[] items = cachedItems;
        if (items == null)
            cachedItems = items = getCompsCnr().getProps(getItemClass());
        return items;
    }

    public void refresh() {
        refresh(CF_ALL);
    }

    /**
     * The content argument is not used; this schedules the same full refresh as refresh().
     */
    public void refresh(ITEM_CONTENT contentItem) {
        refresh(CF_ALL);
    }

    @Override
    public VSReferenceOwnerData<VSTable, VSTableReference> getVSTableReferenceOwnerData() {
        return new VSReferenceOwnerData<>(Atom.VSTABLE, VSTableReference.class, this);
    }

    /**
     * Prefers the table already resolved, and otherwise reads the current target of the VSTABLE
     * reference.
     */
    public final VSTable getVSTable() {
        VSTable vsTable = this.vsTable;
        return vsTable != null ? vsTable : getContentTable();
    }

    @Override
    public final VSTable getVSTable(VSTableColumnReference vsTableColumnReference) {
        return getVSTable();
    }

    public VSTable getContentTable() {
        VSTableReference reference = getProp(Atom.VSTABLE, VSTableReference.class);
        return reference != null ? reference.getVSTarget() : null;
    }

    /**
     * When the indices are not computed yet, getContentProvider may compute them while
     * initializing; the result can still be null when there is no table or the provider is
     * disabled.
     */
    public int[] getContentTableColumns() {
        int[] def = contentTableColumns;
        if (def != null)
            return def;
        getContentProvider();
        return contentTableColumns;
    }

    @Override
    public void onResolved(VSRelativeReference<?> vsReference, VSTable table) {
        VSTableReference reference = getProp(Atom.VSTABLE, VSTableReference.class);
        if (reference != null && reference.getVSTarget() == table) {
            this.vsTable = table;
            invalidateSelectionType();
            refresh(CF_ALL);
        }
    }

    @Override
    public void onBroken(VSRelativeReference<?> vsReference, VSTable table) {
        // Reacts only to the table this container is bound to.
        if (table == this.vsTable) {
            this.vsTable = null;
            invalidateSelectionType();
            refresh(CF_ALL);
        }
    }

    @Override
    public void onStateChanged(VSTable table, IVSComponentState.State state, boolean added) {
        // A SELECTED change refreshes only when the table's selection type is 2.
        // SELECTION_MODE_CHANGED recomputes the selection type and refreshes. Any other state also
        // refreshes. The mask 6 skips the provider re-check.
        if (table == vsTable) {
            boolean ref = true;
            switch (state) {
                case SELECTED:
                    ref = table.getSelectionType() == 2;
                    break;
                case SELECTION_MODE_CHANGED:
                    invalidateSelectionType();
                    break;
            }
            if (ref)
                refresh(CF_ALL & ~CF_CHANGES);
        }
    }

    @Override
    public void onSingleSelectionChanged(VSTable table, int modelIndex) {
        if (table == vsTable)
            refresh(CF_ALL & ~CF_CHANGES);
    }

    @Override
    public void onParentStateChanged(IVSComponent vsComponent, IVSComponentState.State state, boolean added) {
        // Any parent state change refreshes while a table is bound, without re-checking the
        // provider.
        if (vsTable != null)
            refresh(CF_ALL & ~CF_CHANGES);
    }

    @Override
    public void onRowAdded(VSRow vsRow, int modelIndex) {
        // Only read-only providers receive incremental row events. If an update is already
        // pending, bits 6 are merged so that update rebuilds everything. Otherwise the provider
        // may apply the row itself, and a false return falls back to a refresh.
        if (!readOnlyProvider)
            return;
        IContentProvider contentProvider;
        synchronized (this) {
            if (pendingChanges2 != 0) {
                pendingChanges2 |= (CF_ALL & ~CF_CHANGES);
                return;
            }
            contentProvider = this.contentProvider;
            if (contentProvider == null)
                return;
        }
        if (!contentProvider.onAdded(vsRow, modelIndex))
            refresh(CF_ALL & ~CF_CHANGES);
    }

    @Override
    public void onRowRemoved(VSRow vsRow, int modelIndex) {
        // Same rules as onRowAdded, but for a removed row.
        if (!readOnlyProvider)
            return;
        IContentProvider contentProvider;
        synchronized (this) {
            if (pendingChanges2 != 0) {
                pendingChanges2 |= (CF_ALL & ~CF_CHANGES);
                return;
            }
            contentProvider = this.contentProvider;
            if (contentProvider == null)
                return;
        }
        if (!contentProvider.onRemoved(vsRow, modelIndex))
            refresh(CF_ALL & ~CF_CHANGES);
    }

    @Override
    public void onRowStateChanged(VSRow vsRow, IVSComponentState.State state, boolean added) {
    }

    @Override
    public void onCellStateChanged(VSField vsField, IVSComponentState.State state, boolean added) {
        // Cell changes queue bit 2 only: an update without a provider re-check.
        refresh(2);
    }

    @Override
    public void onCellValueChanged(VSField vsField, Value oldValue, GProp<?> refValue, IPostEventProcessing clientQueue) {
        refresh(2);
    }

    @Override
    public Value.Type getBestVSColumnHeaderValueType(VSRelativeReference<?> vsTableColumnReference) {
        // Scans backwards for a reference name equal to the column's atom or atom name, and uses
        // that index in the parallel value-type array. For example, names {"a","b"} and a column
        // named "b" give i = 1 and types[1].
        Object[] referenceNames = getContentTableColumnReferenceNames();
        if (referenceNames != null) {
            Atom atom = vsTableColumnReference.getPropAtom();
            String name = atom.getAtomName();
            for (int i = referenceNames.length; --i >= 0; ) {
                if (atom.equals(referenceNames[i]) || name.equals(referenceNames[i]))
                    return getBestVSColumnHeaderValueTypes()[i];
            }
        }
        return null;
    }

    public boolean useContentProvider() {
        return getBool(USE_CONTENT_PROVIDER_PROP_NAME);
    }

    public boolean setContentProvider(IContentProvider<ITEM, ITEM_CONTENT> contentProvider) {
        IContentProvider oldContentProvider;
        synchronized (this) {
            // Refused when the provider flag is off or the instance equals the last one requested.
            // Setting CF_CHANGES makes the next getContentProvider initialize the injected
            // provider, or reinitialize it if it already has an items container. The old provider
            // is disposed outside the lock.
            if (!useContentProvider() || requestedContentProvider == contentProvider)
                return false;
            oldContentProvider = this.contentProvider;
            this.requestedContentProvider = contentProvider;
            this.contentProvider = contentProvider;
            pendingChanges2 |= CF_CHANGES;
            refresh(CF_ALL);
        }
        if (oldContentProvider != null)
            oldContentProvider.dispose();
        return true;
    }

    public int getItemCount() {
        return itemCount;
    }

    /**
     * Returns null when the child at that index is not of the item class.
     */
    public ITEM getItem(int index) {
        GProp comp = getCompsCnr().getProp(index);
        return getItemClass().isInstance(comp) ? (ITEM) comp : null;
    }

    /**
     * Uses the runtime instance of the CLASS property when that instance is a provider; otherwise
     * uses the subclass default.
     */
    protected IContentProvider<ITEM, ITEM_CONTENT> createContentProvider() {
        IContentProvider cp = null;
        ClassReference clazz = getProp(Atom.CLASS, ClassReference.class);
        if (clazz != null) {
            Object obj = clazz.getRuntimeInstance();
            if (obj instanceof IContentProvider)
                cp = (IContentProvider) obj;
        }
        if (cp == null) {
            cp = createDefaultContentProvider();
        }
        return cp;
    }

    /**
     * Three cases. With no provider, when the flag is on and enabled, one is created and fully
     * initialized. With CF_CHANGES set, the enabled state is re-checked: if disabled, the provider
     * is disposed and the table binding cleared; if enabled, it is reinitialized. Otherwise the
     * current provider is returned unchanged.
     */
    protected synchronized IContentProvider<ITEM, ITEM_CONTENT> getContentProvider() {
        IContentProvider cp = contentProvider;
        int initialize = 0;
        if (cp == null) {
            if (useContentProvider() && isContentProviderEnabled()) {
                contentProvider = cp = createContentProvider();
                initialize = 1;
            }
        } else if ((pendingChanges2 & CF_CHANGES) != 0) {
            boolean enabled = useContentProvider() && isContentProviderEnabled();
            pendingChanges2 &= ~CF_CHANGES;
            if (!enabled) {
                cp.dispose();
                cp = null;
                contentProvider = null;
                vsTable = null;
                contentTableColumns = null;
                readOnlyProvider = false;
            } else {
                initialize = 2;
            }
        }
        // Before initializing, the table is resolved and each column reference is mapped to an
        // index; for example refs {x, y} with y unresolved give {3, -1} when x is column 3.
        if (cp != null && initialize > 0) {
            if (vsTable == null)
                vsTable = getContentTable();
            if (vsTable == null) {
                contentTableColumns = null;
            } else {
                Object[] refs = getContentTableColumnReferenceNames();
                int[] inds = new int[refs.length];
                for (int i = inds.length; --i >= 0; )
                    inds[i] = getVSColumnIndex(refs[i]);
                contentTableColumns = inds;
            }
                // initialize 1 always calls initialize(this); initialize 2 calls reinitialize only
                // when the provider already has an items container. A failure is logged and the
                // provider is still returned.
                try {
                    if (initialize != 1 && cp.getItemsContainer() != null) {
                        cp.reinitialize();
                    } else {
                        cp.initialize(this);
                    }
                    // This flag decides whether onRowAdded and onRowRemoved reach the provider.
                    readOnlyProvider = !cp.canModifyWithAPI();
                } catch (Throwable t) {
                    ILog.SEVERE("Failed initializing the content provider: " + this, t);
                }
        }
        return cp;
    }

    /**
     * An Atom is looked up by atom and anything else by name after a cast to String. The result is
     * -1 when the reference or its header is missing.
     */
    protected int getVSColumnIndex(Object vsColumnHeaderReference) {
        VSTableColumnReference ref = vsColumnHeaderReference instanceof Atom
                ? getProp((Atom) vsColumnHeaderReference, VSTableColumnReference.class)
                : getProp((String) vsColumnHeaderReference, VSTableColumnReference.class);
        if (ref != null) {
            VSColumnHeader header = ref.getVSColumnHeader();
            if (header != null)
                return header.getColumnIndex();
        }
        return -1;
    }

    /**
     * Read-and-reset: with reset true, a second call returns false until another item event sets
     * the flag.
     */
    public boolean hasDiscreteContentChanges(boolean reset) {
        boolean b = discreteContentChanged;
        if (reset)
            discreteContentChanged = false;
        return b;
    }

    /**
     * Null when there is no provider or the provider does not implement the API.
     */
    public IContentProviderAPI<ITEM, ITEM_CONTENT> getAPIContentProvider() {
        IContentProvider cp = getContentProvider();
        return cp instanceof IContentProviderAPI ? (IContentProviderAPI<ITEM, ITEM_CONTENT>) cp : null;
    }

    protected final void refresh(int changeFlags) {
        // Ignored when disposed or disabled. Bits are merged under the lock, and only the first
        // caller since the last update posts a task; later callers only add bits.
        if (!isDisposed() && isContentProviderEnabled()) {
            synchronized (this) {
                pendingChanges2 |= changeFlags;
                if (refreshScheduled)
                    return;
                refreshScheduled = true;
            }
            post(clientWorker, () -> update());
        }
    }

    protected void update() {
        // Only an exact TRUE counts as active, so a cache that was cleared to null also stops the
        // update until isContentProviderEnabled runs.
        if (isDisposed() || !Boolean.TRUE.equals(contentActiveCache)) {
            synchronized (this) {
                refreshScheduled = false;
            }
            return;
        }
        VSTable table = vsTable;
        // While the table is busy, update returns with refreshScheduled still true and the pending
        // bits intact, so later refresh calls only merge bits.
        if (table != null) {
            if (!table.isDisposed()) {
                if (!table.isFree(updateTask, false))
                    return;
            }
        }
        int flags = pendingChanges2;
        IContentProvider<ITEM, ITEM_CONTENT> cp;
        // Under the lock the provider is fetched first, which uses up CF_CHANGES, and then all
        // bits are cleared.
        synchronized (this) {
            refreshScheduled = false;
            if (pendingChanges2 == 0)
                return;
            cp = getContentProvider();
            pendingChanges2 = 0;
        }
        if (cp == null)
            return;
        // beginChanges and commitChanges bracket the whole sync; the commit is in finally, so it
        // runs even when syncing fails.
        cp.beginChanges();
        updatingThread = Thread.currentThread();
        try {
            // inUpdate is true only during updateContents, so selection callbacks raised from
            // there are ignored by onSelectionChanged.
            inUpdate = true;
            cp.updateContents();
            inUpdate = false;
            ITEM_CONTENT[] items = cp.getAll();
            final int count = itemCount = items.length;
            // First collects every item prop that an entry references; a prop referenced by two
            // entries is reported as severe.
            HashSet<ITEM> forRemoval = new HashSet<>();
            for (ITEM_CONTENT item : items) {
                ITEM comp = item.getItemProp();
                if (comp != null && !forRemoval.add(comp))
                    severe("Item property used in multiple items", comp);
            }
            UIComps compsContainer = getCompsCnr();
            UIComp[] components = compsContainer.getUIComps();
            // Children not referenced by any entry are removed; afterwards the set holds only
            // referenced props that are not children. For example, entries {A,B,C} and children
            // [A,D,B] remove D and leave {C}.
            for (int i = components.length; --i >= 0; ) {
                if (!forRemoval.remove(components[i]))
                    compsContainer.removeProp(components[i]);
            }
            Atom[] atoms = new Atom[count];
            for (int i = 0; i < count; i++) {
                ITEM_CONTENT data = items[i];
                ITEM item = data.getItemProp();
                // An entry with no prop, or whose prop is not a child, gets a new item with a
                // unique atom. The item is inserted at the entry's index, or appended when that
                // index is past the end, and the entry is refreshed from the table columns.
                if (item == null || forRemoval.contains(item)) {
                    item = createItem(compsContainer.createUniqueAtom(""), data);
                    compsContainer.insertProp(item, i < compsContainer.getPropCount() ? i : -1);
                    data.refreshFromVS(contentTableColumns);
                }
                atoms[i] = item.getPropAtom();
                // Every entry is initialized with its item, whether the item was reused or newly
                // created.
                data.initialize(item);
            }
            if (!forRemoval.isEmpty()) {
                System.err.println("SHOULDN'T BE HERE !!!!!!!!!!!!!!!!!");
                for (IContentItem toDelete : forRemoval) {
                    compsContainer.removeProp2(toDelete);
                }
            }
            // Compares child atoms with the target order from the end and stops at the first
            // mismatch; i >= 0 means a reorder is needed. For example, children [A,C,B] against
            // [A,B,C] mismatch at i = 2.
            components = compsContainer.getUIComps();
            int i = count;
            while (--i >= 0) {
                if (!components[i].getPropAtom().equals(atoms[i]))
                    break;
            }
            if (i >= 0) {
                compsContainer.reorderProps(atoms);
            }
        } catch (Throwable t) {
            ILog.SEVERE(getClass(), "Failed updating: " + this, t);
        } finally {
            updatingThread = null;
            inUpdate = false;
            cp.commitChanges();
        }
    }

    public boolean isUpdatingInCurrentThread(boolean mustBeInUpdate) {
        // True only on the thread running update; with mustBeInUpdate it also requires that
        // updateContents is running.
        return updatingThread == Thread.currentThread() && (!mustBeInUpdate || inUpdate == mustBeInUpdate);
    }

    @Override
    protected void addMappings(VSMappings mappings, VSComponent activeComponent) {
        VSTable table = this.vsTable;
        // Mappings are added only with a resolved table and an active cache of exactly TRUE.
        if (table != null && Boolean.TRUE.equals(contentActiveCache)) {
            String tableReferenceName = getReferencePropName();
            mappings.add(tableReferenceName, this, table);
            addMappingsTable(tableReferenceName, mappings, activeComponent);
        }
        super.addMappings(mappings, activeComponent);
    }

    /**
     * Hook for subclasses to add per-table mappings; empty by default.
     */
    protected void addMappingsTable(String tableReferenceName, VSMappings mappings, VSComponent activeViewSpaceComp) {
    }

    @Override
    public boolean isEmptyContainerAllowed() {
        // An empty container is allowed only when the table reference property exists and the
        // provider flag is on.
        return containsProp(TABLE_REF_PROP_NAME) && useContentProvider();
    }

    @Override
    public boolean verify(PropVerification verification) {
        // A selection-type mismatch adds a warning but does not fail verification. A type of 0, or
        // no property, skips the check.
        if (!super.verify(verification))
            return false;
        IntProp selTypeProp = getProp(PN_SELECTION_TYPE, IntProp.class);
        if (selTypeProp != null) {
            int selType = selTypeProp.getInt(0);
            if (selType != 0) {
                VSTable vsTable = getVSTable();
                if (vsTable != null && selType != vsTable.getSelectionType())
                    verification.add(new PropVerificationError("sel.type", PropVerificationError.Severity.WARNING,
                            "Selection type", selTypeProp,
                            "Selection type does not match the connected VS table's selection type"));
            }
        }
        return true;
    }

    public abstract Class<ITEM> getItemClass();

    public abstract Class<ITEM_CONTENT> getItemContentClass();

    protected abstract ITEM createItem(Atom atom, ITEM_CONTENT contentItem);

    protected abstract IContentProvider<ITEM, ITEM_CONTENT> createDefaultContentProvider();

    /**
     * Entries are Atoms or Strings (see getVSColumnIndex), in the same order as
     * getBestVSColumnHeaderValueTypes and contentTableColumns.
     */
    protected abstract Object[] getContentTableColumnReferenceNames();

    protected abstract Value.Type[] getBestVSColumnHeaderValueTypes();

    @Override
    public Atom getSelectionPropAtom() {
        return null;
    }

    private GenericListener<IUISelectionListener> selectionListeners;

    @Override
    public synchronized GenericListener<IUISelectionListener> getSelectionListenerHandler(boolean create) {
        if (selectionListeners == null && create) {
            selectionListeners = new GenericListener<>(IUISelectionListener.class);
        }
        return selectionListeners;
    }

    void checkSelectionChanged() {
        // Comparison and baseline update happen under the lock. Listeners and the panel handler
        // are called outside it, and only when the new selection is not equal to the last one.
        IUISelection sel = getSelection();
        synchronized (this) {
            if (sel.equals(lastSelection2))
                return;
            lastSelection2 = sel;
        }
        GenericListener<IUISelectionListener> listeners = getSelectionListenerHandler(false);
        if (listeners != null)
            listeners.forEach(l -> l.onSelectionChanged(this));
        UIPanelBase panel = getUIPanel();
        if (panel != null)
            panel.invokeOnUISelectionMethod(this, this, sel);
    }

    public void add(ITEM_CONTENT contentItem) {
        // Passes position -1 to the provider's add.
        add(-1, contentItem);
    }

    public void add(int position, ITEM_CONTENT contentItem) {
        // Throws IllegalStateException when there is no provider or it lacks API support; the
        // other list methods below do the same.
        IContentProvider cp = getContentProvider();
        if (cp instanceof IContentProviderAPI api) {
            api.add(position, contentItem);
        } else {
            throw new IllegalStateException("Content provider is not used or does not support API usage");
        }
    }

    public ITEM_CONTENT remove(int position) {
        IContentProvider cp = getContentProvider();
        if (cp instanceof IContentProviderAPI api) {
            return (ITEM_CONTENT) api.remove(position);
        } else {
            throw new IllegalStateException("Content provider is not used or does not support API usage");
        }
    }

    public boolean remove(ITEM_CONTENT contentItem) {
        IContentProvider cp = getContentProvider();
        if (cp instanceof IContentProviderAPI api) {
            return api.remove(contentItem);
        } else {
            throw new IllegalStateException("Content provider is not used or does not support API usage");
        }
    }

    public boolean removeAll() {
        IContentProvider cp = getContentProvider();
        if (cp instanceof IContentProviderAPI api) {
            return api.removeAll();
        } else {
            throw new IllegalStateException("Content provider is not used or does not support API usage");
        }
    }

    public ITEM_CONTENT get(int position) {
        // Without an API provider this reads the content item of the child component at that
        // position.
        IContentProvider cp = getContentProvider();
        return cp instanceof IContentProviderAPI api ? (ITEM_CONTENT) api.get(position)
                : getItemContentClass().cast(((IContentItem) getComponents()[position]).getContentItem());
    }

    public ITEM_CONTENT[] getAll() {
        // Any provider, API or not, answers getAll. Without one, a typed array is built from the
        // children's content items via Array.newInstance.
        IContentProvider cp = getContentProvider();
        if (cp != null)
            return (ITEM_CONTENT[]) cp.getAll();
        Class<ITEM_CONTENT> t = getItemContentClass();
        UIComp[] ui = getComponents();
        ITEM_CONTENT[] array = (ITEM_CONTENT[]) Array.newInstance(t, ui.length);
        for (int i = array.length; --i >= 0; ) {
            array[i] = t.cast(((IContentItem) ui[i]).getContentItem());
        }
        return array;
    }

    public int indexOf(ITEM_CONTENT contentItem) {
        IContentProvider cp = getContentProvider();
        if (cp instanceof IContentProviderAPI api) {
            return api.indexOf(contentItem);
        } else {
            // The fallback compares by identity, so an equal but distinct content object gives -1.
            int i = 0;
            for (UIComp ui : getComponents()) {
                if (((IContentItem) ui).getContentItem() == contentItem)
                    return i;
                i++;
            }
            return -1;
        }
    }

    private void invalidateSelectionType() {
        // Called after selection-type property events and after the table is resolved, broken or
        // changes its selection mode.
        cachedSelectionType = -1;
        getSelectionType(); // recompute and pass it on to the content provider
    }

    @Override
    public int getSelectionType() {
        // Uses the property value when set, else the bound table's type, else 0; for example no
        // property and table type 2 give 2. The provider is told only when the value is
        // recomputed.
        int type = cachedSelectionType;
        if (type < 0) {
            int base = 0;
            VSTable vsTable = this.vsTable;
            if (vsTable != null)
                base = vsTable.getSelectionType();
            type = cachedSelectionType = getInt(PN_SELECTION_TYPE, base);

            IContentProvider cp = getContentProvider();
            if (cp != null)
                cp.onSelectionTypeChanged(type);
        }
        return type;
    }

    @Override
    protected void onSelectionChanged(GEvent event) {
    }

    public void onSelectionChanged(ITEM_CONTENT content, boolean selected) {
        // Skipped when disposed or when called back from updateContents. The provider records the
        // change, then the table mirrors it: type 1 sets the table selection to the first selected
        // index, and type 2 sets the entry's row. Selection is fired only when the table reports a
        // change.
        if (isDisposed() || isUpdatingInCurrentThread(true))
            return;
        IContentProvider cp = getContentProvider();
        if (cp instanceof IContentProviderAPI api) {
            api.onSelectionChanged(content, selected);

            boolean changed = false;
            VSTable vsTable = this.vsTable;
            if (vsTable != null) {
                int stype = vsTable.getSelectionType();
                if (stype == 1) {
                    changed = vsTable.setSelection(getSelectedIndex(), content.getItemProp());
                } else if (stype == 2) {
                    VSRow vsRow = content.getVSRow();
                    if (vsRow != null)
                        changed = vsRow.setSelected(selected, content.getItemProp());
                }
            }
            if (changed)
                fireSelection();
        }
    }

    @Override
    public boolean isSelected() {
        IContentProvider cp = getContentProvider();
        return cp instanceof IContentProviderAPI api ? api.getFirstSelectedIndex() >= 0 : false;
    }

    @Override
    public int getSelectedIndex() {
        IContentProvider cp = getContentProvider();
        return cp instanceof IContentProviderAPI api ? api.getFirstSelectedIndex() : -1;
    }

    @Override
    public int[] getSelectedIndicies() {
        IContentProvider cp = getContentProvider();
        return cp instanceof IContentProviderAPI api ? api.getSelectedIndicies() : IUIIndexedSelection.EMPTY;
    }

    @Override
    public IUISelection getSelection() {
        // Type 2 gives a multiple-index selection; every other type gives a single index.
        if (getSelectionType() == 2)
            return new MultipleIndiciesSelection(this, getSelectedIndicies());
        else
            return new SingleIndexSelection(this, getSelectedIndex());
    }

    @Override
    public String setSelection(int index) {
        // A negative index clears the selection; without API support a message string is returned
        // instead of performing the change.
        if (index < 0)
            return clearSelection();
        IContentProvider cp = getContentProvider();
        return cp instanceof IContentProviderAPI api ? api.setSelection(index) : "No API support";
    }

    @Override
    public String clearSelection() {
        IContentProvider cp = getContentProvider();
        return cp instanceof IContentProviderAPI api ? api.clearSelection() : "No API support";
    }
}
