/*
 * Holds one step of navigation history. For each direction it stores a focus target (the reference
 * property name of a UI component and/or a virtual-space component), an optional custom operation
 * and an animation code. Each setter returns whether the stored value actually changed. The
 * enabled checks and perform methods hand off to the custom operation when one is set; otherwise
 * they check and restore focus through the sending ClientSessionGyro. equals and hashCode compare
 * focus targets by reference property name, so AppHistoryImpl can skip pushing an entry equal to
 * the one just behind the cursor.
 */
package com.galvedor.server.gyro;

import com.galvedor.ILog;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.history.IAppHistoryBackward;
import com.galvedor.gyro.history.IAppHistoryEntry;
import com.galvedor.gyro.history.IAppHistoryForward;
import com.galvedor.gyro.history.IAppHistoryOperationCompleted;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.vs.IVSComponent;

public class AppHistoryEntry implements IAppHistoryEntry {

	/**
	 * Set by the constructor and cleared by detachSession. The methods below work on the sender
	 * session argument instead.
	 */
	private ClientSessionGyro session;
	
	private IAppHistoryBackward backwardOperation;
	private IAppHistoryForward forwardOperation;
	/**
	 * UI focus is stored as the component's reference property name, not as the component itself.
	 */
	private String backwardFocusProp;
	private String forwardFocusProp;
	private IVSComponent backwardVSFocus;
	private IVSComponent forwardVSFocus;
	/**
	 * -1 is the initial code. Any int is accepted, and it is passed to setNextPanelAnimation and
	 * setFocusFromHistory.
	 */
	private int backwardAnimation = -1;
	private int forwardAnimation = -1;
	
	AppHistoryEntry(ClientSessionGyro session) {
		this.session = session;
	}
	
	/**
	 * Clears the reference only when it is the same instance, so detaching some other session
	 * leaves this entry alone.
	 */
	void detachSession(ClientSessionGyro forgetSession) {
		if (session==forgetSession)
			session = null;
	}
	
	@Override
	public boolean setBackwardInfo(UIComp backwardUIFocus) {
		if (backwardUIFocus!=null) {
			UIPanelBase backwardPanel = backwardUIFocus.getUIPanel();
			if (backwardPanel==null)
				return false;
			if (!backwardPanel.isPropVirtualized())
				throw new IllegalArgumentException("UIComp's UIPanel is not virtualized");
		}
		
		String newBackwardUIFocus = backwardUIFocus!=null ? backwardUIFocus.getReferencePropName() : null;
		String oldBackwardUIFocus = backwardFocusProp;
		if (newBackwardUIFocus!=null ? newBackwardUIFocus.equals(oldBackwardUIFocus) : oldBackwardUIFocus==null) 
			return false;
		backwardFocusProp = newBackwardUIFocus;
		return true;
	}
	
	@Override
	public boolean setForwardInfo(UIComp forwardUIFocus) {
		if (forwardUIFocus!=null) {
			UIPanelBase forwardPanel = forwardUIFocus.getUIPanel();
			if (forwardPanel==null)
				throw new IllegalArgumentException("UIComp's UIPanel is not found");
			if (!forwardPanel.isPropVirtualized())
				throw new IllegalArgumentException("UIComp's UIPanel is not virtualized");
		}
		
		String newForwardUIFocus = forwardUIFocus!=null ? forwardUIFocus.getReferencePropName() : null;
		String oldForwardUIFocus = forwardFocusProp;
		if (newForwardUIFocus!=null ? newForwardUIFocus.equals(oldForwardUIFocus) : oldForwardUIFocus==null)
			return false;
		forwardFocusProp = newForwardUIFocus; 
		return true;
	}
	
	@Override
	public boolean setBackwardInfo(IVSComponent backwardVSFocus) {
		IVSComponent oldBackwardVSFocus = this.backwardVSFocus;
		if (backwardVSFocus==null)  {
			if (oldBackwardVSFocus==null)
				return false;
			this.backwardVSFocus = null;
			return true;
		}
		IVSComponent nonVirtualized = backwardVSFocus.getNonVirtualized();
		if (nonVirtualized!=null)
			backwardVSFocus = nonVirtualized;
		if (oldBackwardVSFocus==backwardVSFocus)
			return false;
		
		if (backwardVSFocus.getVirtualSpace()==null) {
			if (backwardVSFocus.isDisposed())
				return false;
			throw new IllegalArgumentException("NamepSpace is not found");
		}
		this.backwardVSFocus = backwardVSFocus;
		return true;
	}
	
	@Override
	public boolean setForwardInfo(IVSComponent forwardVSFocus) {
		IVSComponent oldForwardVSFocus = this.forwardVSFocus;
		if (forwardVSFocus==null) {
			if (oldForwardVSFocus==null)
				return false;
			this.forwardVSFocus = null;
			return true;
		}
		IVSComponent nonVirtualized = forwardVSFocus.getNonVirtualized();
		if (nonVirtualized!=null)
			forwardVSFocus = nonVirtualized;
		if (oldForwardVSFocus==forwardVSFocus)
			return false;
		
		if (forwardVSFocus.getVirtualSpace()==null) {
			if (forwardVSFocus.isDisposed())
				return false;
			throw new IllegalArgumentException("NamepSpace is not found");
		}
		this.forwardVSFocus = forwardVSFocus;
		return true;
	}
	
	@Override
	public boolean setBackwardInfo(IAppHistoryBackward backwardOperation) {
		if (backwardOperation==this.backwardOperation)
			return false;
		this.backwardOperation = backwardOperation;
		return true;
	}
	
	@Override
	public boolean setForwardInfo(IAppHistoryForward forwardOperation) {
		if (forwardOperation==this.forwardOperation)
			return false;
		this.forwardOperation = forwardOperation;
		return true;
	}

	@Override
	public boolean setBackwardAnimation(int animation) {
		if (animation==backwardAnimation)
			return false;
		backwardAnimation = animation;
		return true;
	}
	
	@Override
	public boolean setForwardAnimation(int animation) {
		if (animation==forwardAnimation)
			return false;
		forwardAnimation = animation;
		return true;
	}
	
	@Override
	public String getBackwardUIFocus() {
		return backwardFocusProp;
	}

	@Override
	public String getForwardUIFocus() {
		return forwardFocusProp;
	}

	@Override
	public IVSComponent getBackwardVSFocus() {
		return backwardVSFocus;
	}
	
	@Override
	public IVSComponent getForwardVSFocus() {
		return forwardVSFocus;
	}
	
	@Override
	public IAppHistoryBackward getBackwardOperation() {
		return backwardOperation;
	}

	@Override
	public IAppHistoryForward getForwardOperation() {
		return forwardOperation;
	}

	@Override
	public int getBackwardAnimation() {
		return backwardAnimation;
	}
	
	@Override
	public int getForwardAnimation() {
		return forwardAnimation;
	}

	@Override
	public String isBackwardEnabled(IClientSessionGyro senderSession) {
		try {
			IAppHistoryBackward backwardOperation = this.backwardOperation;
			return backwardOperation!=null ? backwardOperation.isBackwardEnabled(this, senderSession) : isBackwardFocusEnabled(senderSession);
		}
		catch (Throwable t) {
			ILog.SEVERE(getClass(),"Failed isBackwardEnabled",t);
			return "Failed isBackwardEnabled: "+t;
		}
	}

	@Override
	public String isForwardEnabled(IClientSessionGyro senderSession) {
		try {
			IAppHistoryForward forwardOperation = this.forwardOperation;
			return forwardOperation!=null ? forwardOperation.isForwardEnabled(this, senderSession) : isForwardFocusEnabled(senderSession);
		}
		catch (Throwable t) {
			ILog.SEVERE(getClass(),"Failed isForwardEnabled",t);
			return "Failed isForwardEnabled: "+t;
		}
	}

	@Override
	public String performBackward(final IClientSessionGyro senderSession, final IAppHistoryOperationCompleted callback) {
		IAppHistoryBackward backwardOperation = this.backwardOperation;
		String message = isBackwardEnabled(senderSession);
		if (message==null) {
			if (backwardOperation!=null) {
				// A one-element array so the anonymous callback can record that it has run.
				final boolean[] notifiedDone = new boolean[1];
				int oldAnimation = senderSession.setNextPanelAnimation(backwardAnimation);
				try {
					message = backwardOperation.performBackward(this, senderSession, new IAppHistoryOperationCompleted() {
						public void operationCompleted(Throwable exc) {
							notifiedDone[0] = true;
							callback.operationCompleted(exc);
						}
					});
				} catch (Throwable t) {
					ILog.SEVERE(getClass(),"Failed performBackward",t);
					senderSession.setNextPanelAnimation(oldAnimation);
					if (!notifiedDone[0])
						callback.operationCompleted(t);
					message = "An exception was thrown: "+t;
				}
			}
			else {
				// Without an operation, focus is restored directly and the callback gets null,
				// even when setBackwardFocus returned an error message.
				message = setBackwardFocus(senderSession);
				callback.operationCompleted(null);
			}
		}
		return message;
	}
	
	@Override
	public String performForward(final IClientSessionGyro senderSession, final IAppHistoryOperationCompleted callback) {
		String message = isForwardEnabled(senderSession);
		if (message==null) {
			IAppHistoryForward forwardOperation = this.forwardOperation;
			if (forwardOperation!=null) {
				final boolean[] notifiedDone = new boolean[1];
				int oldAnimation = senderSession.setNextPanelAnimation(forwardAnimation);
				try {
					message = forwardOperation.performForward(this, senderSession, new IAppHistoryOperationCompleted() {
						public void operationCompleted(Throwable exc) {
							notifiedDone[0] = true;
							callback.operationCompleted(exc);
						}
					});
				} catch (Throwable t) {
					ILog.SEVERE(getClass(),"Failed performForward",t);
					senderSession.setNextPanelAnimation(oldAnimation);
					if (!notifiedDone[0])
						callback.operationCompleted(t);
					message = "An exception was thrown: "+t;
				}
			}
			else {
				message = setForwardFocus(senderSession);
				callback.operationCompleted(null);
			}
		}
		return message;
	}

	@Override
	public String isBackwardFocusEnabled(IClientSessionGyro senderSession) {
		return ((ClientSessionGyro)senderSession).checkHistoryFocus(backwardFocusProp,backwardVSFocus);
	}

	@Override
	public String isForwardFocusEnabled(IClientSessionGyro senderSession) {
		return ((ClientSessionGyro)senderSession).checkHistoryFocus(forwardFocusProp,forwardVSFocus);
	}

	@Override
	public String setBackwardFocus(IClientSessionGyro senderSession) {
		// A "busy" reply from the session is turned into null, so the step counts as done.
		String message = ((ClientSessionGyro)senderSession).setFocusFromHistory(backwardFocusProp,backwardVSFocus,backwardAnimation);
		// a busy session is not reported as an error
		if (message!=null && !message.equals("busy"))
			return message;
		return null;
	}

	@Override
	public String setForwardFocus(IClientSessionGyro senderSession) {
		// Same "busy" handling as setBackwardFocus, using the forward target.
		String message = ((ClientSessionGyro)senderSession).setFocusFromHistory(forwardFocusProp,forwardVSFocus,forwardAnimation);
		// a busy session is not reported as an error
		if (message!=null && !message.equals("busy"))
			return message;
		return null;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof AppHistoryEntry))
			return false;
		AppHistoryEntry other = (AppHistoryEntry)obj;
		if (backwardFocusProp!=null ? !backwardFocusProp.equals(other.backwardFocusProp) : other.backwardFocusProp!=null)
			return false;
		if (forwardFocusProp!=null ? !forwardFocusProp.equals(other.forwardFocusProp) : other.forwardFocusProp!=null)
			return false;
		if (backwardVSFocus!=null) {
			if (other.backwardVSFocus==null || !backwardVSFocus.getReferencePropName().equals(other.backwardVSFocus.getReferencePropName()))
				return false;
		}
		else if (other.backwardVSFocus!=null)
			return false;
		if (forwardVSFocus!=null) {
			if (other.forwardVSFocus==null || !forwardVSFocus.getReferencePropName().equals(other.forwardVSFocus.getReferencePropName()))
				return false;
		}
		else if (other.forwardVSFocus!=null)
			return false;
		if ((forwardOperation!=null) != (other.forwardOperation!=null))
			return false;
		if (backwardOperation!=null) {
			if (other.backwardOperation==null || !backwardOperation.equalsOperation(other.backwardOperation))
				return false;
		}
		else if (other.backwardOperation!=null)
			return false;
		return true;
	}
	
	@Override
	public int hashCode() {
		int hashCode = 71;
		hashCode = hashCode*31+(backwardFocusProp!=null ? backwardFocusProp.hashCode() : 0);
		hashCode = hashCode*31+(forwardFocusProp!=null ? forwardFocusProp.hashCode() : 0);
		hashCode = hashCode*31+(backwardVSFocus!=null ? backwardVSFocus.getReferencePropName().hashCode() : 0);
		hashCode = hashCode*31+(forwardVSFocus!=null ? forwardVSFocus.getReferencePropName().hashCode() : 0);
		hashCode = hashCode*31+(backwardOperation!=null ? backwardOperation.hashCode() : 0);
		hashCode = hashCode*31+(forwardOperation!=null ? forwardOperation.hashCode() : 0);
		return hashCode;
	}
}
