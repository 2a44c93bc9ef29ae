package cloud.normelin.icu.data;

/**
 * Notified when a LogEntry has been added (also when it changes or deletes another entry).
 */
@FunctionalInterface
public interface LogEntryAddedListener {
	void onLogEntryAdded(LogEntry logEntry);
}
