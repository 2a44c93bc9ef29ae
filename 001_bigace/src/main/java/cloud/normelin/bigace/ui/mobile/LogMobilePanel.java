/*
 * Base for the log list panels: it shows the entries of the Operations log as rows with member
 * icon, name and short date-time. On creation it registers updater with Operations, keeps the
 * returned list as entries and fills the group. updateList then runs on each change until
 * onPanelDestroyed unregisters the same Runnable. Tapping a row stores that entry in
 * mainVS.currentLogEntry and focuses the log entry item group.
 */
package cloud.normelin.bigace.ui.mobile;

import cloud.normelin.bigace.LogEntry;
import cloud.normelin.bigace.MainVS;
import cloud.normelin.bigace.Operations;

import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.api.ui.UIDestroyEvent;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.ui.mlist.MLGroup;
import com.galvedor.prop.ui.mlist.MLSimple;
import com.galvedor.text.KString;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

class LogMobilePanel extends EveryMobilePanel {

	private static final String[] months = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov",
			"Dec" };

	/**
	 * The month name comes from the table at month value minus one (March gives "Mar"), followed
	 * by the day and the output of the first time formatter, e.g. "Mar 5 " plus the time.
	 */
	public static String getShortDateTime(final LogEntry logEntry) {
		final LocalDateTime dt = logEntry.dateTime;
		return months[dt.getMonthValue() - 1] + " " + dt.getDayOfMonth() + " "
				+ MainVS.timeFormatters[0].format(dt);
	}

	/**
	 * The long form uses the first date-time-zone formatter bound to Operations.OSLO_zoneID.
	 */
	private static DateTimeFormatter dateTimeFormatter = MainVS.dateTimeZoneFormatters[0]
			.withZone(Operations.OSLO_zoneID);

	public static String getLongDateTime(final LogEntry logEntry) {
		return dateTimeFormatter.format(logEntry.dateTime);
	}

	private MLGroup group;
	private List<LogEntry> entries;

	/**
	 * Kept in a field so the very same Runnable goes to both addLogListener and
	 * removeLogEntryListener.
	 */
	private Runnable updater = () -> updateList();

	@Override
	protected void onPanelCreated(final UICreateEvent event, final int pageIndex) throws ValueConversionException {
		super.onPanelCreated(event, pageIndex);
		group = panel.getFirstUIComponent("log-group", MLGroup.class);
		entries = Operations.getInstance().addLogListener(updater);
		updateList();
	}

	protected void onPanelDestroyed(final UIDestroyEvent event) {
		Operations.getInstance().removeLogEntryListener(updater);
	}

	public void updateList() {
		int cc = group.getItemCount();
		final int newCount = entries.size();
		// Extra entries are appended only when the group already has rows and there are more
		// entries than rows: 3 rows and 5 entries adds entries 3 and 4. An empty group, an equal
		// count or a shorter list rebuilds every row.
		if (cc < newCount && cc > 0) {
			// Assuming that the new list only contains new entries
			for (int ii = cc; ii < newCount; ++ii) {
				addLogEntry(entries.get(ii));
			}
			return;
		}
		group.removeAll();
		for (final LogEntry entry : entries)
			addLogEntry(entry);
	}

	private void addLogEntry(final LogEntry entry) {
		final MLSimple item = new MLSimple(entry.member.name, true);
		item.setIcon(entry.member.getIcon());
		String icons = "";
		{
			int videos = 0;
			int audios = 0;
			int images = 0;
			int links = 0;
			// Counts media by lower-cased extension. Names without a dot, or with any other
			// extension, are not counted.
			for (final String s : entry.message.getSupportedMediaFiles()) {
				final String sl = s.toLowerCase();
				final int d = sl.lastIndexOf('.');
				if (d >= 0) {
					switch (sl.substring(d)) {
					case ".gif":
					case ".jpeg":
					case ".jpg":
					case ".png":
						++images;
					break;
					case ".mp3":
					case ".wav":
						++audios;
					break;
					case ".mp4":
						++videos;
					break;
					}
				}
			}
		}
		final String trailingText = getShortDateTime(entry);
		KString ksTrail = null;
		if (ksTrail == null) {
			ksTrail = KString.newPlainKString(trailingText);
		}
		item.setTrailingText(ksTrail);
		// LogEntryMobilePopup shows currentLogEntry when it is created, and here that field is
		// assigned before the focus request.
		item.addListener(i -> {
			mainVS.currentLogEntry = entry;
			mainVS.vsgLogEntryItemGroup.requestFocus();
		});
		group.add(item);

	}
}
