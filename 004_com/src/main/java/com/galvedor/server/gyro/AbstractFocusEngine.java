/*
 * Tracks a single focused component and moves focus between components, notifying the owner, the
 * veto listeners, the focus listeners and the components themselves. A change happens in stages.
 * setFocusWithVeto swaps the focus field under the monitor and lets the veto listeners reject the
 * change, which puts the old focus and saved item back. changeFocus then tells the old component
 * it lost focus, calls prepareFocus and the owner, fires the focus listeners and tells the new
 * component it gained focus. The engine listens to the focused component's property events, so
 * onEvent can hand focus to a fallback once that component is disposed or refuses focus. Any event
 * along the way can ask for a history entry, which sets a flag that consumeHistoryEntryRequested
 * reads and clears.
 */
package com.galvedor.server.gyro;

import com.galvedor.ILog;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropCnrFocusEvent;
import com.galvedor.event.PropFocusEvent;
import com.galvedor.gyro.FocusEvent;
import com.galvedor.gyro.FocusException;
import com.galvedor.gyro.FocusVetoException;
import com.galvedor.gyro.IFocusComp;
import com.galvedor.gyro.IFocusEngine;
import com.galvedor.gyro.IFocusListener;
import com.galvedor.gyro.IFocusVetoListener;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.server.app.IVirtualsContainer;
import com.galvedor.server.app.VirtualizedItem;

import java.util.LinkedHashSet;

/**
 * Base focus engine that tracks the focused component and notifies focus listeners.
 * 
 * @param <VPROPCNR> Virtualized implementation class
 */
abstract class AbstractFocusEngine<VPROPCNR extends PropCnr> implements EventListener,IFocusEngine {

	private final IGyroFocusEngineOwner owner;
	
	/**
	 * The sets keep registration order and ignore a second add of the same listener. The arrays
	 * below cache their contents, and every successful add or remove sets the cache to null so the
	 * getter rebuilds it.
	 */
	private final LinkedHashSet<IFocusListener> focusListeners = new LinkedHashSet<IFocusListener>();
	private final LinkedHashSet<IFocusVetoListener> focusVetoListeners = new LinkedHashSet<IFocusVetoListener>();
	private IFocusListener[] focusListenerArray;
	private IFocusVetoListener[] focusVetoListenerArray;

	/**
	 * Written only inside synchronized blocks, but getCurrentFocus and onEvent read it without the
	 * monitor.
	 */
	IFocusComp focus;
	IVirtualsContainer<VPROPCNR> virtualsContainer;
	/**
	 * Cleared on every focus change and put back only when a veto rolls the change back.
	 */
	private VirtualizedItem<VPROPCNR> savedItem;
	boolean disposed;
	/**
	 * Set whenever a focus event dispatched here reports isHistoryEntryRequested, and cleared only
	 * by consumeHistoryEntryRequested.
	 */
	boolean historyEntryRequested;
	
	AbstractFocusEngine(IGyroFocusEngineOwner owner) {
		this.owner = owner;
	}
	
	void setVirtualsContainer(IVirtualsContainer<VPROPCNR> virtualsContainer ) {
		this.virtualsContainer = virtualsContainer;
	}
	
	/**
	 * The disposed flag is set first, so later setFocus and setFocusWithVeto calls return false.
	 * The engine then stops listening to the old component outside the lock, and no focus-lost
	 * notification is sent.
	 */
	void dispose() {
		disposed = true;
		PropCnr prev;
		synchronized (this) {
			if (focus==null)
				return;
			prev = (PropCnr)focus;
			focus = null;
		}
		prev.removePropListener(this);
	}

	@Override
	public final synchronized boolean addFocusListener(IFocusListener listener) {
		if (focusListeners.add(listener)) {
			focusListenerArray = null;
			return true;
		}
		return false;
	}

	@Override
	public final synchronized boolean addFocusVetoListener(IFocusVetoListener listener) {
		if (focusVetoListeners.add(listener)) {
			focusVetoListenerArray = null;
			return true;
		}
		return false;
	}

	@Override
	public final synchronized boolean removeFocusListener(IFocusListener listener) {
		if (focusListeners.remove(listener)) {
			focusListenerArray = null;
			return true;
		}
		return false;
	}

	@Override
	public final synchronized boolean removeFocusVetoListener(IFocusVetoListener listener) {
		if (focusVetoListeners.remove(listener)) {
			focusVetoListenerArray = null;
			return true;
		}
		return false;
	}

	/**
	 * The same cached array is returned until the listener set changes. changeFocus therefore
	 * loops over a snapshot that stays stable while listeners add or remove themselves during
	 * dispatch.
	 */
	@Override
	public final synchronized IFocusListener[] getFocusListeners() {
		if (focusListenerArray==null)
			focusListenerArray = focusListeners.toArray(new IFocusListener[focusListeners.size()]);
		return focusListenerArray;
	}

	@Override
	public final synchronized IFocusVetoListener[] getFocusVetoListeners() {
		if (focusVetoListenerArray==null)
			focusVetoListenerArray = focusVetoListeners.toArray(new IFocusVetoListener[focusVetoListeners.size()]);
		return focusVetoListenerArray;
	}

	/**
	 * Reading and clearing happen under one monitor, so a single request is reported to only one
	 * caller.
	 */
	synchronized boolean consumeHistoryEntryRequested() {
		boolean result = historyEntryRequested;
		historyEntryRequested = false;
		return result;
	}	

	@Override
	public IFocusComp getCurrentFocus() {
		return focus;
	}

	/**
	 * Returns null both on success and when focus did not change. A FocusException becomes its
	 * message joined to its property, for example "msg: prop". The NullPointerException for a null
	 * component is not caught here.
	 */
	@Override
	public final String requestFocus(IFocusComp comp,IGProp<?> prop,boolean systemEvent,IFocusVetoListener vetoListener) {
		try {
			requestFocusEx(comp,prop,systemEvent,vetoListener);
			return null;
		} catch (FocusException e) {
			return e.getMessage()+": "+e.getProperty();
		}
	}
	
	@Override
	public boolean requestFocusEx(IFocusComp comp,IGProp<?> prop,boolean systemEvent,IFocusVetoListener vetoListener) throws FocusException {
		// Because a null component is rejected here, clearing focus needs setFocus or
		// setFocusWithVeto. checkFocusable can throw before any state is touched.
		if (comp==null)
			throw new NullPointerException("comp==null");
		checkFocusable((PropCnr)comp);
		return setFocusWithVeto(comp,prop,systemEvent,false,vetoListener);
	}

	/**
	 * Returns false when the engine is disposed or comp is already focused, and otherwise returns
	 * the result of changeFocus. With ownResponsibility set, the event is a ServerFocusEvent that
	 * carries this engine.
	 */
	boolean setFocusWithVeto(IFocusComp comp,IGProp<?> prop,boolean systemEvent,boolean ownResponsibility,IFocusVetoListener vetoListenerArg) throws FocusVetoException {
		if (disposed)
			return false;
		
		IFocusComp prev;
		VirtualizedItem<VPROPCNR> oldSavedItem;
		// The swap happens before any veto listener runs, so during veto callbacks getCurrentFocus
		// already returns the new component.
		synchronized (this) {
			if (focus==comp)
				return false;
			prev = focus;
			focus = comp;
			oldSavedItem = savedItem;
			savedItem = null;
		}
		
		// Clearing focus (comp null) skips the owner's veto hook and every veto listener.
		if (comp!=null) {
			FocusEvent event = ownResponsibility ? new ServerFocusEvent(comp,prev,prop,systemEvent,this) : new FocusEvent(comp,prev,prop,systemEvent);
			owner.onFocusVetoChange(event);
			IFocusVetoListener[] vetoListeners = getFocusVetoListeners();
			if (vetoListeners.length>0) {
				for (IFocusVetoListener vetoListener : vetoListeners) {
					try {
						vetoListener.onFocusVetoChanged(event);
					}
					catch (FocusVetoException e) {
						synchronized (this) {
							focus = prev;
							savedItem = oldSavedItem;
						}
						throw e;
					}
					catch (Throwable t) {
						ILog.SEVERE(getClass(),"Failed invoking focus veto listener",t);
					}
				}
			}
			
			// The caller's own veto listener is asked last. Only a FocusVetoException from it is
			// caught here.
			if (vetoListenerArg!=null) {
				try {
					vetoListenerArg.onFocusVetoChanged(event);
				}
				catch (FocusVetoException e) {
					synchronized (this) {
						focus = prev;
						savedItem = oldSavedItem;
					}
					throw e;
				}
			}
			
			if (event.isHistoryEntryRequested())
				historyEntryRequested = true;
		}
		
		return changeFocus(comp,prev,prop,systemEvent,ownResponsibility);
	}

	/**
	 * Works like setFocusWithVeto without the veto step. The saved item is dropped, not kept for a
	 * rollback.
	 */
	boolean setFocus(IFocusComp comp,IGProp<?> prop,boolean systemEvent,boolean ownResponsibility) {
		if (disposed)
			return false;
		
		IFocusComp prev;
		synchronized (this) {
			if (focus==comp)
				return false;
			prev = focus;
			focus = comp;
			savedItem = null;
		}
		return changeFocus(comp,prev,prop,systemEvent,ownResponsibility);
	}
	
	/**
	 * The order is: old component loses focus, prepareFocus, owner, focus listeners, then the new
	 * component gains focus. Always returns true.
	 */
	private boolean changeFocus(IFocusComp comp,IFocusComp prev,IGProp<?> prop,boolean systemEvent,boolean ownResponsibility) {
		if (prev!=null) {
			try {
				// Detaching first means later events from the old component no longer reach
				// onEvent.
				prev.removePropListener(this);
				prev.onFocusLost(comp, prop, systemEvent);
			} catch (Throwable t) {
				ILog.SEVERE(getClass(),"Failed invoking focus component: "+prev,t);
			}
			
			PropCnr prevObj = (PropCnr)prev;
			// Each side gets two events, PropFocusEvent and PropCnrFocusEvent, with the gained
			// flag false here and true for the new component. Either one can request a history
			// entry.
			PropFocusEvent focusEvent = new PropFocusEvent(prev,false,comp,prev,prop,systemEvent);
			prevObj.onEvent(focusEvent);
			PropCnrFocusEvent propCnrFocusEvent = new PropCnrFocusEvent(prev,false,comp,prev,prop,systemEvent);
			prevObj.onEvent(propCnrFocusEvent);
			if (focusEvent.isHistoryEntryRequested() || propCnrFocusEvent.isHistoryEntryRequested())
				historyEntryRequested = true;
		}
		
		// Called even when comp is null, that is, when focus is being cleared.
		prepareFocus(comp);
		owner.onFocusChanged(comp, prev, prop, systemEvent, ownResponsibility);
		
		IFocusListener[] listeners = getFocusListeners();
		if (listeners.length>0) {
			// A single event object is shared by all listeners, so any one of them can set the
			// history request.
			FocusEvent event = ownResponsibility ? new ServerFocusEvent(comp,prev,prop,systemEvent,this) : new FocusEvent(comp,prev,prop,systemEvent);
			for (IFocusListener listener : listeners) {
				try {
					listener.onFocusChanged(event);
				} catch (Throwable t) {
					ILog.SEVERE(getClass(),"Failed invoking focus listener",t);
				}
			}
			if (event.isHistoryEntryRequested())
				historyEntryRequested = true;
		}
		
		if (comp!=null) {
			try {
				// Listening to the new component lets onEvent notice when it becomes disposed or
				// unfocusable.
				comp.addPropListener(this);
				comp.onFocusGained(comp, prop, systemEvent);
			} catch (Throwable t) {
				ILog.SEVERE(getClass(),"Failed invoking focus component: "+comp,t);
			}

			PropCnr compObj = (PropCnr)comp;
			PropFocusEvent focusEvent = new PropFocusEvent(comp,true,comp,prev,prop,systemEvent);
			compObj.onEvent(focusEvent);
			PropCnrFocusEvent propCnrFocusEvent = new PropCnrFocusEvent(comp,true,comp,prev,prop,systemEvent);
			compObj.onEvent(propCnrFocusEvent);
			if (focusEvent.isHistoryEntryRequested() || propCnrFocusEvent.isHistoryEntryRequested())
				historyEntryRequested = true;
		}
		
		return true;
	}
	
	@Override
	public void onEvent(GEvent event) {
		// A local copy, so the checks and the fallback all use the same component even if the
		// field changes.
		IFocusComp focus = this.focus;
		if (focus==null)
			return;
		// A non-null result from canRequestFocus means the component no longer accepts focus. When
		// findFallbackFocus returns null, focus stays where it is.
		if (focus.isDisposed() || focus.canRequestFocus()!=null) {
			IFocusComp nextFocus = findFallbackFocus(focus);
			if (nextFocus!=null) {
				try {
					setFocusWithVeto(nextFocus,focus,false,true,null);
				}
				catch (FocusVetoException e) {
					// If the fallback is vetoed, focus is cleared instead. Clearing bypasses the
					// veto listeners.
					try {
						setFocusWithVeto(null,focus,false,true,null);
					}
					catch (FocusVetoException x) {
					}
				}
			}
		}
	}

	/**
	 * Prepare component to receive focus.
	 *
	 * @param comp to focus
	 */
	abstract void prepareFocus(IFocusComp comp);
	
	/**
	 * Returns the component that should take over from comp, or null to leave focus unchanged.
	 */
	abstract IFocusComp findFallbackFocus(IFocusComp comp);
	
	/**
	 * Check if the component can receive focus.
	 * 
	 * @param comp to check
	 * @throws FocusException if comp cannot be focused
	 */
	abstract void checkFocusable(PropCnr comp) throws FocusException;
}
