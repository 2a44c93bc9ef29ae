package cloud.normelin.bigace;

/**
 * Notified when a LogEntry has been added.
 */
@FunctionalInterface
public interface LogEntryAddedListener
{
    /**
     * Called with the entry that has just been added.
     */
    void onLogEntryAdded( LogEntry logEntry );
}
