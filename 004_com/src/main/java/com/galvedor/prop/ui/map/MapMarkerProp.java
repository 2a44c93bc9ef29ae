/*
 * Represents one marker inside a MapMarkers container, which in turn sits inside a UIMap;
 * getMarkers and getMap walk up that parent chain and return null when a link has another type.
 * The boolean SELECTED prop holds the selection state. setSelection changes it locally, while
 * triggerRemoteSelectionEvent also raises remote event 1, the same local ID that onRemoteEvent
 * turns into performRemoteAction: focus the map, then toggle the attached MapMarker content item.
 * onSelectionChanged copies the flag into the content item and onNotifySelectionChanged reports it
 * to the container. The content item and the selection listener handler are created lazily and are
 * dropped on clone.
 */
package com.galvedor.prop.ui.map;

import com.galvedor.GenericListener;
import com.galvedor.ILog;
import com.galvedor.Size;
import com.galvedor.api.ui.UISelectionEvent;
import com.galvedor.event.GEvent;
import com.galvedor.event.RemoteEvent;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.IAppOwner;
import com.galvedor.prop.IModuleOwner;
import com.galvedor.prop.MethodReference;
import com.galvedor.prop.PropException;
import com.galvedor.prop.content.IContentData;
import com.galvedor.prop.content.IContentItem;
import com.galvedor.prop.ui.IUISelectionListener;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContainer;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.ui.VSMappings;
import com.galvedor.prop.ui.selection.BooleanSelection;
import com.galvedor.prop.ui.selection.IUIBooleanSelectionComp;
import com.galvedor.prop.ui.selection.IUISelection;
import com.galvedor.prop.vs.VSComponent;

import java.lang.reflect.Method;
import java.util.List;

public class MapMarkerProp extends UIComp implements IContentItem,IUIBooleanSelectionComp {
	
	// selected=true when marker is part of selection selected=false when not selected
	
	public static final String PN_LATITUDE="lat";
	public static final String PN_LONGITUDE="lng";
	public static final String PN_LABEL_CHAR="ch";

	
	/**
	 * MapMarker data behind this marker, set by setContentItem or created on demand by
	 * getContentItem(true); other methods read it without taking the lock.
	 */
	private MapMarker contentItem;
	
	private GenericListener<IUISelectionListener> selectionListeners;
	/**
	 * Resolved in onPrepare from the $OnUISelection method reference; stays null when the prop is
	 * not a VP target, has no panel or class reference, or has no such reference prop.
	 */
	private Method onUISelectionMethod;

	public MapMarkerProp() {
	}

	public MapMarkerProp(Atom propAtom) {
		super(propAtom);
	}

	@Override
	public void setContentItem(IContentData<?> contentItem) {
		// Any other IContentData implementation makes this cast throw ClassCastException.
		this.contentItem=(MapMarker) contentItem;
	}

	@Override
	public MapMarkers getItemsContainer() {
		UIContainer p=getUIParent();
		return p instanceof MapMarkers ? (MapMarkers)p : null;
		}

	@Override
	public MapMarker getContentItem(boolean create) {
		// Double-checked creation: the field is first read without a lock, and only when it is
		// null and create is true does the code lock, re-check and create, so concurrent callers
		// share one instance. applyProp then runs outside the lock each time this path is taken,
		// even when another thread created the item. With create false and no item, null is
		// returned.
		MapMarker cntItem=contentItem;
		if ((cntItem==null) && create) {
			synchronized(this) {
				if (contentItem==null) {
					contentItem=new MapMarker();
					}
				cntItem=contentItem;
				}
			cntItem.applyProp(this);
			}
		return cntItem;
		}
	
	@Override
	public final int getDeviceType() {
		return 0;
		}

	@Override
	public Size getApproximateSize() {
		return new Size(10,10);
		}

	public MapMarkers getMarkers() {
		UIContainer p=getUIParent();
		return p instanceof MapMarkers ? (MapMarkers)p : null;
		}

	public UIMap getMap() {
		MapMarkers markers=getMarkers();
		return markers!=null ? markers.getMap() : null;
		}

	@Override
	public MapMarkerProp clone() {
		MapMarkerProp p=(MapMarkerProp)super.clone();
		// The clone must not share the source's content item or listener handler; both are rebuilt
		// lazily when first needed.
		p.contentItem=null;
		p.selectionListeners=null;
		return p;
		}

	@Override
	public void onRemoteEvent(RemoteEvent event) {
		// Local ID 1 is the marker action raised by triggerRemoteSelectionEvent; every other ID is
		// handled by UIComp.
		switch(event.getLocalID()) {
			case 1: {
				performRemoteAction();
				}
			break;
		default: super.onRemoteEvent(event);
			}
		}

	private void performRemoteAction() {
		UIPanelBase	 uiParent=getUIPanel();
		// Without a panel, or when the panel is not virtualized, the action is dropped without any
		// warning.
		if ((uiParent==null) || !uiParent.isPropVirtualized())
			return;
		
		String invokeError=null;
		IClientSessionGyro gyro=getClientSessionGyro();
		if (gyro==null) {
			invokeError="ClientSessionGyro is not found";
			}
		else {
			// do/while(false) lets each failed check break out to the shared exitClientLock; the
			// first failing check sets the message that is logged as a warning below.
			do {
				MapMarkers markers=getMarkers();
				if (markers==null) {
					invokeError="No MapMarkers";
					break;
					}
				if (!isEnabled()) {
					invokeError="marker is disabled";
					break;
					}
				if (isReadOnly()) {
					invokeError="marker is read-only";
					break;
					}
				
				UIMap map=markers.getMap();
				
				if (map==null) {
					invokeError="map not found";
					break;
					}
				
				// give the map focus first
				map.requestFocus(MapMarkerProp.this, true);
				
				// then we trigger the select/unselect logic for this marker
				MapMarker mm=getContentItem(false);
				// When no content item has been created yet, nothing is toggled and no warning is
				// logged.
				if (mm!=null) {
					mm.toggleSelection();
					}
				} while(false);

			// Reached after every break as well as the normal path, so whenever a gyro exists the
			// client lock is exited exactly once.
			gyro.exitClientLock();
			}
		
		if (invokeError!=null) {
			String msg="Remote Map Marker action invocation ignored: "+invokeError;
			String extraInfo="Map marker "+getReferencePropName()+": "+this;
			ILog.WARNING(getClass(), msg, extraInfo);
			}
		}
	
	@Override
	protected void addMappings(VSMappings target,VSComponent vsComp) {
		// Field read once into a local; without a content item only the superclass mappings are
		// added.
		MapMarker cntMarker=contentItem;
		if (cntMarker!=null) {
			cntMarker.addMappings(target, getReferencePropName(), this);
			}
		super.addMappings(target,vsComp);
		}
	
	/**
	 * Does nothing when the flag already equals selected. Example: on an unselected marker,
	 * calling with true stores true and raises event 1, and a second call with true returns at
	 * once.
	 */
	protected void triggerRemoteSelectionEvent(boolean selected) {
		if (getBool(Atom.SELECTED)==selected)
			return;

		setBool(Atom.SELECTED, selected);

		triggerRemoteEvent(1);		
		}
	
	@Override
	public boolean isSelected() {
		return getBool(Atom.SELECTED);
		}

	@Override
	public boolean isUnselected() {
		return !getBool(Atom.SELECTED);
		}

	@Override
	public boolean isON() {
		return getBool(Atom.SELECTED);
		}

	@Override
	public boolean isOFF() {
		return !getBool(Atom.SELECTED);
		}

	@Override
	public boolean setSelection(boolean selected) {
		if (getBool(Atom.SELECTED)==selected)
			return false;
		setBool(Atom.SELECTED, selected);
		return true;
		}

	@Override
	public Atom getSelectionPropAtom() {
		return Atom.SELECTED;
		}
	
	@Override
	public synchronized GenericListener<IUISelectionListener> getSelectionListenerHandler(boolean create) {
		if ((selectionListeners==null) && create)
			selectionListeners=new GenericListener<IUISelectionListener>(IUISelectionListener.class);
		return selectionListeners;
		}
	
	@Override
	public int getSelectionType() {
		MapMarkers cnr=getMarkers();
		// Selection type comes from the container; a marker without a MapMarkers parent reports 0.
		return cnr!=null ? cnr.getSelectionType() : 0;
		}

	@Override
	public boolean isSelectionBooleanBased() {
		return true;
		}

	@Override
	public boolean isSelectionTriStateBased() {
		return false;
		}

	@Override
	public boolean isSelectionIndexBased() {
		return false;
		}

	@Override
	public boolean isSelectionCellBased() {
		return false;
		}

	@Override
	public IUISelection getSelection() {
		// Wraps the current flag value at the moment of the call.
		return new BooleanSelection(this,getBool(Atom.SELECTED));
		}


	@Override
	public Method getOnUISelectionMethod() {
		return onUISelectionMethod;
		}


	@Override
	protected void onSelectionChanged(GEvent e) {
		// Keeps the content item's selection in line with the prop; does nothing if the item was
		// never created.
		MapMarker mm=getContentItem(false);
		if (mm!=null)
			mm.setSelectionInternal(getBool(Atom.SELECTED));
		}
	
	@Override
	protected void onNotifySelectionChanged(GEvent e) {
		MapMarker mm=getContentItem(false);
		MapMarkers markers=getMarkers();
		// Reports to the container only when both the content item and the MapMarkers parent
		// exist.
		if ((mm!=null) && (markers!=null))
			markers.onSelectionChanged(mm,getBool(Atom.SELECTED));
		}
	
	@Override
	protected void onPrepare(IAppOwner appOwnerRef,IModuleOwner moduleOwnerRef,boolean isVPTarget,List<Throwable> errorCollector) throws PropException {
		super.onPrepare(appOwnerRef, moduleOwnerRef, isVPTarget, errorCollector);
		// do/while(false) is an early-exit chain: the method lookup runs only for VP targets whose
		// panel has a class reference, and the lookup receives the error collector together with
		// UISelectionEvent.class.
		do {
			if (!isVPTarget)
				break;
			UIPanelBase ref=getUIPanel();
			if (ref==null)
				break;
			ClassReference clRef=ref.getClassReference();
			if (clRef==null)
				break;
			
			MethodReference onUISelectionRef=getProp("$OnUISelection",MethodReference.class);
			if (onUISelectionRef!=null)
				onUISelectionMethod=onUISelectionRef.lookupMethod(clRef,errorCollector,UISelectionEvent.class);
			
			} while(false);
		}
	
	}
