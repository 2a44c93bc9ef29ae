package cloud.normelin.icu.data;

/**
 * The mission totals of the overview, summed from the visible log entries (neither deleted nor replaced) each
 * time they are asked for: the kilograms of waste collected in 2019 and in 2024, the year being that of the
 * collection entry's date.
 */
public class MissionData {

	protected MissionData() {
	}

	/**
	 * @return the kilograms collected in 2019
	 */
	public int getTotalCollected2019() {
		return getTotalCollected(2019);
	}

	/**
	 * @return the kilograms collected in 2024
	 */
	public int getTotalCollected2024() {
		return getTotalCollected(2024);
	}

	private static int getTotalCollected(int year) {
		int total = 0;
		for (LogEntry logEntry : LogEntry.getVisibleSortedLogEntries()) {
			if (logEntry instanceof LogEntry.LogEntry_Collection collection && collection.localDateTime.getYear() == year) {
				total += collection.weight;
			}
		}
		return total;
	}
}
