package com.galvedor.prop.ui;

import com.galvedor.ILog;
import com.galvedor.RunMode;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPanelPartReferenceOwner;
import com.galvedor.prop.IProxyImplementor;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ProxyImpl;
import com.galvedor.prop.StringProp;
import com.galvedor.prop.vs.VirtualSpace;

/**
 * Container that shows a referenced UIPanelPart. In designer run mode it is kept in sync with the
 * part in both directions through a pair of proxies. When virtualized, it receives copies of the
 * part's content.
 */
public class UIPanelPartCnr extends UIContainer implements IPanelPartReferenceOwner, IUIClassReferenceOwner {

	/**
	 * The target of this UIPanelPartCnr instance.
	 */
	private UIPanelPart panelPart;

	private ProxyImpl proxy;
	private ProxyImpl oppositeProxy;


	public UIPanelPartCnr() {
		super();
	}

	public UIPanelPartCnr(final Atom propAtom) {
		super(propAtom);
	}
	
	@Override
	public boolean isContextMenuSupported() {
		return false;
	}

	@Override
	public boolean hasImplicitAlignFillX() {
		return true;
	}

	@Override
	public boolean hasImplicitAlignFillY() {
		return true;
	}

	@Override
	public PropCnr getPropBaseReference() {
		return this;
	}

	/*
	 * Insert Proxy when mounted to parent.
	 */
	@Override
	protected void onPropParentChanged(final PropCnr oldParent, final PropCnr newParent) {
		this.setupProxies();
	}

	@Override
	public void onResolved(final UIPanelPart target) {
		// While communicating, resolution leaves the target and the proxies untouched.
		if (!this.isPropCommunicating()) {
			this.panelPart = target;
			this.setupProxies();
		}
	}

	@Override
	protected void onPropDispose() {
		this.disposeProxies();
		super.onPropDispose();
	}

	@Override
	public void onBroken(final UIPanelPart target) {
		// Broken!
		this.panelPart = null;
		// Clears the link first, so setupProxies does nothing until the part is resolved again.
		this.disposeProxies();
	}

	@Override
	public UIPanelPartCnr clone() {
		final UIPanelPartCnr clone = (UIPanelPartCnr)super.clone();
		clone.proxy = null;
		clone.oppositeProxy = null;
		clone.panelPart = null;
		return clone;
	}

	@Override
	protected final UIPanelPartCnr virtualize(final IAppSessionGyro appGyro, final IClientSessionGyro clientGyro, final VirtualSpace vs) throws CloneNotSupportedException, PropException {
		// Must work on the panel part...
		final UIPanelPart panelPart = this.panelPart;
		final UIPanelPartCnr clone = (UIPanelPartCnr)super.virtualize(appGyro, clientGyro, vs);
		if (panelPart != null) {
			clone.panelPart = null;
			clone.proxy = null;
			clone.oppositeProxy = null;
			// The clone holds the part's content itself, so the reference is dropped and the class
			// reference is copied from this container.
			clone.removeProp2(Atom.REFERENCE); // Not needed anymore
			final ClassReference classRef = this.getProp(Atom.CLASS, ClassReference.class);
			if (classRef != null) {
				clone.addProp2(classRef);
			}
			clone.removeProp2(Atom.LAYOUT_MANAGER);
			clone.removeProp2(Atom.COMPONENTS);
			clone.addProp2(panelPart.getCompsCnr().virtualize(appGyro, clientGyro, vs));
			// Must follow the COMPONENTS swap so the UI comps reference points at the virtualized
			// components.
			clone.updateUICompsReference();
			final LayoutMgr layoutMgr = panelPart.getLayoutMgr();
			if (layoutMgr != null) {
				clone.addProp2(layoutMgr.virtualize(appGyro, clientGyro, vs));
			}
		} else {
			ILog.SEVERE(this.getClass(), "virtualize " + this.getPropName() + ": NO PANEL PART: " + this);
		}
		// Without a resolved part, the clone is returned without the part's content.
		return clone; // The virtualized non resolved UIPanelPartCnr instance.
	}

	/*
	 * Shall build the proxy, e.g. link that synchronizes this UIPanelPartCnr instance with the resolved UIPanelPart instance.
	 */
	@SuppressWarnings("unchecked")
	private void setupProxies() {

		// The panel part reference
		final UIPanelPart panelPart = this.panelPart;

		// Proxies are built only in designer run mode, only once, and never on a disposed
		// container.
		if (panelPart != null && this.proxy == null && RunMode.isDesignerRunMode() && !this.isDisposed()) {
			// Obtain this UIPanelPartCnr instance parent
			final PropCnr parent = this.getParent();

			// The parent shall be neither: 1.Proxied, or 2.Communicating with underlying server
			if (	parent != null
				&&	!parent.isProxied()
				&&	!parent.isPropCommunicating()) {

				// Create the Proxy implementor that synchronizes this UIPanelPartCnr instance and the referenced UIPanelPart
				// source instance.
				final IProxyImplementor synchronizer = new IProxyImplementor() {
					@Override
					public boolean shouldProxy(final GProp<?> prop) {
						if (!prop.isPropPrivate()) {
							final PropCnr parent = prop.getParent();
							// For the part and this container themselves, only the components and
							// layout manager are synchronized. Deeper non-private properties are
							// synchronized, except preview strings and DOM elements.
							if (parent == panelPart || parent == UIPanelPartCnr.this) {
								final Atom propName2 = prop.getPropAtom();
								return propName2 == Atom.COMPONENTS || propName2 == Atom.LAYOUT_MANAGER;
							} else if (	prop instanceof StringProp && prop.getPropAtom() == Atom.UI_PREVIEW
									 ||	prop instanceof DOMElement) {
								// Skip the UI preview image bytes
								return false;
							} else {
								return true;
							}
						} else {
							// Do not sync private properties
							return false;
						}
					}
				};

				// This UIPanelPartCnr must be left empty
				this.removeProp2(Atom.LAYOUT_MANAGER);
				this.removeProp2(Atom.COMPONENTS);

				// Create Proxy from source to Target
				this.proxy = new ProxyImpl(panelPart, this, (final PropCnr disposed) -> disposeProxies(), synchronizer);
				// First copy the part into this container. The opposite proxy then carries edits
				// made here back to the part.
				this.proxy.syncSourceToTarget();

				// Create Proxy from Target to source
				this.oppositeProxy = new ProxyImpl(this, panelPart, (final PropCnr disposed) -> disposeProxies(), synchronizer);
				this.proxy.assignOppositeProxy(this.oppositeProxy);
				this.oppositeProxy.assignOppositeProxy(this.proxy);

				// Initiate the UIComps components reference
				this.updateUICompsReference();

			}	// end if parent not proxied nor not communicating
		}	// end if panel not null, and proxy is null
	}

	private void disposeProxies() {
		final ProxyImpl proxy = this.proxy;
		// The field is cleared before dispose, so a dispose callback that calls disposeProxies
		// again returns at once.
		if (proxy != null) {
			this.proxy = null;
			proxy.dispose();
			final ProxyImpl oppositeProxy = this.oppositeProxy;
			this.oppositeProxy = null;
			if (oppositeProxy != null) {
				oppositeProxy.dispose();
			}
			// A live container gets a fresh empty components container in place of the part's
			// content.
			if (!this.isDisposed()) {
				this.removeProp2(Atom.LAYOUT_MANAGER);
				this.removeProp2(Atom.COMPONENTS);
				this.addProp2(this.createCompsCnr());
				this.updateUICompsReference();
			}
		}
	}

	//
	// IUIClassReferenceOwner
	// --------------------------------------------------------------------------

	@Override
	public final ClassReference getClassReference() {
		// Delegated to the panel part; null while the reference is unresolved or broken.
		return this.panelPart != null ? this.panelPart.getClassReference() : null;
	}

	@Override
	public final ClassReference getClassReference(final String classFile, final boolean searchAnnotations) {
		return this.panelPart != null ? this.panelPart.getClassReference(classFile, searchAnnotations) : null;
	}

	@Override
	public final boolean isClassReferenceAnnotationBackReferenceRequired(final String classAnnotation) {
		return false;
	}


	@Override
	public final String getClassReferenceRequiredAnnotation(final String attribute) {
		return null;
	}

}
