/*
 * Holds the child components of a UI container as an indexed, hashed property container that
 * accepts only UIComp entries. getUIComps caches a typed array built from getProps and rebuilds it
 * whenever getProps returns a different array. During a rebuild, disposed components are nulled
 * out of that array and left out of the cache. onInsertProp validates each new child. It also
 * gives a child without its own layout property a default one from the nearest parent
 * UIContainer's layout manager.
 */
package com.galvedor.prop.ui;

import com.galvedor.ILog;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.vs.VirtualSpace;

public class UIComps extends PropCnr {

	//-----------------------------------------------------------------
	
	private static final UIComp[] EMPTY_UI_COMPS = new UIComp[0];

	//-----------------------------------------------------------------

	private UIComp uiComps[];
	/**
	 * Holds the props array the cache was built from; getUIComps compares it by identity to detect
	 * that the children changed.
	 */
	private GProp<?> cachedProps[];
	
	//-----------------------------------------------------------------
	
	public UIComps() {
		//
	}

	public UIComps(Atom pName) {
		super(pName);
	}
	
	public UIComps(Atom pName, GProp<?> pProps[]) throws PropException {
		super(pName, pProps);
	}

	//-----------------------------------------------------------------
	
	@Override
	public final boolean usesPropIndex() {
		return true;
	}
	
	@Override
	protected final void initPropCnr() {
		enablePropHashMap();
	}

	//-----------------------------------------------------------------
	
	public UIContainer getUIContainer() {
		// Wir holen uns den ersten UIContainer
		return getParent(UIContainer.class);
	}

	//-----------------------------------------------------------------
	
	public UIPanelBase getUIPanel() {
		// Wir holen uns den ersten UIContainer und von diesem wiederum das UIPanelBase
		UIContainer uiContainer = getParent(UIContainer.class);
		// Returns null when the container is not inside any UIContainer.
		return uiContainer != null ? uiContainer.getUIPanel() : null;
	}

	//-----------------------------------------------------------------

	@Override
	public UIComps clone() {
		try {
			UIComps clone = (UIComps) super.clone();
			// Dropping both caches makes the clone build its own component array instead of
			// sharing the original's.
			clone.cachedProps = null;
			clone.uiComps = null;
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new InternalError("Shouldn't be", e);
		}
	}

	@Override
	protected final UIComps virtualize(IAppSessionGyro pAppSession, IClientSessionGyro pClientSession, VirtualSpace pVS)
		throws CloneNotSupportedException, PropException
	{
		return (UIComps) super.virtualize(pAppSession, pClientSession, pVS);
	}

	//-----------------------------------------------------------------

	public UIComp[] getUIComps() {
		// A disposed container always reports the shared empty array, never null.
		if (isDisposed()) {
			// Leere Referenz zurückliefern
			return EMPTY_UI_COMPS;
		}
		GProp<?>[] props = getProps();
		synchronized(this) {
			// Identity comparison is enough because a changed child list comes back from getProps
			// as a different array.
			if (props != cachedProps || uiComps == null) {
				// Auflistung rekonstruieren
				cachedProps = props;
				int i = 0;
				// Disposed Properties aus Auflistung werfen
				int j = props.length;
				// Walks backwards, nulling disposed UIComps in place and counting the live ones.
				// For [A, B(disposed), C] this gives [A, null, C] and a count of 2.
				while (--j >= 0) {
					GProp<?> prop = props[j];
					if (prop instanceof UIComp) {
						if (prop.isDisposed()) {
							// Disposed Prop aus der Auflistung entfernen.
							props[j] = null;
						} else {
							i++;
						}
					}
				}
				if (i == 0) {
					uiComps = EMPTY_UI_COMPS;
				} else {
					uiComps = new UIComp[i];
					// A count equal to the array length means every entry is a live UIComp, so a
					// plain copy is valid.
					if (i == props.length) {
						// Kopiere originale Auflistung, da keine Disposed UIComps enthalten sind
						System.arraycopy(props, 0, uiComps, 0, i);
					} else {
						// Nichtdisposed-UIComps rüberkopieren.
						i = 0;
						// Nulled slots fail the instanceof test and are skipped, so [A, null, C]
						// becomes [A, C].
						for(GProp<?> p : props) {
							if (p instanceof UIComp) {
								uiComps[i++] = (UIComp) p;
							}
						}
					}
				}
			}
			return uiComps;
		}
	}

	@Override
	protected void onInsertProp(GProp<?> pProp, int pIndex, boolean pAllowOverwrite, boolean pMoveProp, PropMgr pRemotePropMgr, boolean pDoNotFireEvent)
		throws PropException
	{
		// Only UIComp children are allowed; any other property aborts the insert with a
		// PropException.
		if (!(pProp instanceof UIComp uiComp)) {
			throw new PropException(this, "Property of wrong class type, must be UIComp: "+pProp);
		}
		LayoutProp layoutProp = uiComp.getProp(Atom.LAYOUT, LayoutProp.class);
		if (layoutProp == null)
		{
			UIContainer uiContainer = getParent(UIContainer.class);
			if (uiContainer != null)
			{
				LayoutMgr mgr = uiContainer.getLayoutMgr();
				if (mgr != null)
				{
					// The default layout property comes from the nearest UIContainer's layout
					// manager, so children of one container share its layout rules.
					uiComp.addProp2(mgr.createDefaultLayoutProp(uiComp));
				}
				else
				{
					// A missing layout manager or parent is only logged, and the insert continues
					// without a layout property.
					ILog.SEVERE(
						getClass(),
						"Failed creating default layout property, parent UIContainer layout manager null",
						"UIContainer = "+uiContainer,
						"UIComp = "+this
					);
				}
			}
			else
			{
				ILog.SEVERE(
					getClass(),
					"Failed creating default layout property, parent UIContainer is null",
					"UIComp = "+uiComp+", parent = "+getParent()
				);
			}
		}
	}
}
