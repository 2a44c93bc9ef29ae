/*
 * Keeps an app session's history entries as a list with a cursor. The index counts the entries
 * behind the current position: entries[index-1] is the next backward step and entries[index] is
 * the next forward step. List and cursor changes happen under the entries lock. Backward and
 * forward steps first read the entry, run its enabled check outside the lock, and then commit the
 * cursor move only if no other operation has moved it meanwhile. pendingOperations counts steps
 * whose completion callback has not yet arrived. pushEntry drops entries ahead of the cursor and
 * keeps at most 100 entries.
 */
package com.galvedor.server.gyro;

import com.galvedor.ILog;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.history.IAppHistory;
import com.galvedor.gyro.history.IAppHistoryEntry;
import com.galvedor.gyro.history.IAppHistoryOperationCompleted;

import java.util.ArrayList;

class AppHistoryImpl implements IAppHistory {

	private final AppSessionGyro session;
	private final ArrayList<AppHistoryEntry> entries = new ArrayList<AppHistoryEntry>();
	/**
	 * Always between 0 and entries.size(), inclusive.
	 */
	private int index;
	/**
	 * Changed outside the entries lock, including inside completion callbacks.
	 */
	private int pendingOperations;

	AppHistoryImpl(AppSessionGyro session) {
		this.session = session;
	}

	/**
	 * Callers are expected to pair this with endOperation; hasPendingOperations reports any
	 * imbalance.
	 */
	void beginOperation() {
		pendingOperations++;
	}

	void endOperation() {
		pendingOperations--;
	}
	
	void clearClientSession(ClientSessionGyro forgetSession) {
		synchronized (entries) {
			for (AppHistoryEntry entry : entries)
				entry.detachSession(forgetSession);
		}
	}

	@Override
	public IAppSessionGyro getAppSessionGyro() {
		return session;
	}

	@Override
	public boolean clearBackwardEntries(boolean includeCurrent) {
		synchronized (entries) {
			int count = includeCurrent ? index : index-1;
			if (count<=0)
				return false;
			index -= count;
			for (;--count>=0;)
				entries.remove(count);
			return true;
		}
	}

	@Override
	public boolean clearForwardEntries() {
		synchronized (entries) {
			int count = entries.size();
			if (index>=count)
				return false;
			for (;--count>=index;)
				entries.remove(count);
			return true;
		}
	}

	@Override
	public int getEntryCount() {
		synchronized (entries) {
			return entries.size();
		}
	}

	@Override
	public IAppHistoryEntry[] getEntries() {
		synchronized (entries) {
			return entries.toArray(new IAppHistoryEntry[entries.size()]);
		}
	}

	@Override
	public int getIndex() {
		synchronized (entries) {
			return index;
		}
	}

	@Override
	public String isBackwardEnabled(IClientSessionGyro senderSession) {
		AppHistoryEntry entry;
		synchronized (entries) {
			if (index==0)
				return "No backward history entries present";
			entry = entries.get(index-1);
		}
		return entry.isBackwardEnabled(senderSession);
	}

	@Override
	public String isForwardEnabled(IClientSessionGyro senderSession) {
		AppHistoryEntry entry;
		synchronized (entries) {
			if (index>=entries.size())
				return "No forward history entries present";
			entry = entries.get(index);
		}
		return entry.isForwardEnabled(senderSession);
	}

	@Override
	public String performBackward(IClientSessionGyro senderSession,final IAppHistoryOperationCompleted callback) {
		int newIndex;
		AppHistoryEntry entry;
		synchronized (entries) {
			if (index==0)
				return "No backward history entries present";
			newIndex = index-1;
			entry = entries.get(newIndex);
		}
		
		String message = entry.isBackwardEnabled(senderSession);
		if (message==null) {
			boolean allow;
			synchronized (entries) {
				allow = newIndex+1==index;
				if (allow) {
					index = newIndex;
					pendingOperations++;
				}
			}
			if (allow) {
				try {
					entry.performBackward(senderSession, new IAppHistoryOperationCompleted() {
						public void operationCompleted(Throwable exc) {
							pendingOperations--;
							callback.operationCompleted(exc);
						}
					});
				} catch (Throwable t) {
					ILog.SEVERE(getClass(),"Failed perform backward",t);
					pendingOperations--;
				}
			}
			else
				message = "Parallel history operations";
		}
		return message;
	}

	@Override
	public String performForward(IClientSessionGyro senderSession,final IAppHistoryOperationCompleted callback) {
		int newIndex;
		AppHistoryEntry entry;
		synchronized (entries) {
			if (index>=entries.size())
				return "No forward history entries present";
			newIndex = index+1;
			entry = entries.get(index);
		}
		
		String message = entry.isForwardEnabled(senderSession);
		if (message==null) {
			boolean allow;
			synchronized (entries) {
				allow = newIndex==index+1;
				if (allow) {
					index = newIndex;
					pendingOperations++;
				}
			}
			if (allow) {
				try {
					entry.performForward(senderSession, new IAppHistoryOperationCompleted() {
						public void operationCompleted(Throwable exc) {
							pendingOperations--;
							callback.operationCompleted(exc);
						}
					});
				} catch (Throwable t) {
					ILog.SEVERE(getClass(),"Failed perform forward",t);
					pendingOperations--;
				}
			}
			else
				message = "Parallel history operations";
		}
		return message;
	}
	
	boolean hasPendingOperations() {
		return pendingOperations!=0;
	}

	/**
	 * An entry equal to the one just behind the cursor is skipped. If the cursor is inside the
	 * list, the new entry overwrites entries[index] and everything after it is removed: with size
	 * 5 and index 2, entries[2] is replaced, 4 and 3 are removed, and index becomes 3. At the end
	 * of a full list of 100, the oldest entry is dropped, so index goes down and back up and the
	 * size stays 100.
	 */
	boolean pushEntry(AppHistoryEntry entry) {
		synchronized (entries) {
			if (index>0 && entry.equals(entries.get(index-1)))
				return false;

			int count = entries.size();
			if (index!=count) {
				entries.set(index, entry);
				for (;--count>index;)
					entries.remove(count);
			}
			else {
				if (count>=100) {
					index--;
					entries.remove(0);
				}
				entries.add(entry);
			}
			index++;
		}
		return true;
	}
}
