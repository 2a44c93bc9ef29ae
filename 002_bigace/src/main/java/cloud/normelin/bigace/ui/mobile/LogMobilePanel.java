/*
 * Shows the shared log as a mobile list, one item per entry, with the member's name and icon and a
 * short timestamp. On creation it finds the "log-group" component, registers its updater with
 * Operations to get the current entries, and fills the list. On destruction it removes that
 * listener. Each update fetches the entries again and either appends the new ones or rebuilds the
 * list. Tapping an item stores its entry in mainVS.currentLogEntry and requests focus on
 * vsgLogEntryItemGroup.
 */
package cloud.normelin.bigace.ui.mobile;

import cloud.normelin.bigace.LogAsset;
import cloud.normelin.bigace.LogEntry;
import cloud.normelin.bigace.MainVS;
import cloud.normelin.bigace.Operations;
import cloud.normelin.bigace.ui.Panels;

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

    /**
     * Indexed with getMonthValue() - 1, which maps months 1 to 12 onto indexes 0 to 11.
     */
    private static final String[] months = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

    /** 
     * Short date and time, such as "Jan 25" followed by the time, shown as the
     * trailing text of the log entries in the list.
     */
    public static String getShortDateTime(final LogEntry logEntry) {
        // For example, a March 5 entry gives "Mar 5 " followed by the time from
        // MainVS.timeFormatters[0].
        final LocalDateTime dt = logEntry.dateTime;

        return months[dt.getMonthValue() - 1] + ' ' +
               dt.getDayOfMonth() + ' ' +
               MainVS.timeFormatters[0].format(dt);
    }

    /**
     * Built once from the first zone-aware formatter, with its zone fixed to Oslo.
     */
    private static DateTimeFormatter dateTimeFormatter = MainVS.dateTimeZoneFormatters[0].withZone(Operations.OSLO_zoneID);
    /**
     * Complete date and time in the Oslo time zone.
     */
    public static String getLongDateTime(final LogEntry logEntry) {
        return dateTimeFormatter.format(logEntry.dateTime);
    }

    private MLGroup group;
    private List<LogEntry> entries;

    @Override
    protected void onPanelCreated(final UICreateEvent event, final Panels pageIndex) throws ValueConversionException {
        super.onPanelCreated(event, pageIndex);

        group = panel.getFirstUIComponent("log-group", MLGroup.class);
        // The updater is already set here, because field initializers run at construction. It
        // stays registered until onPanelDestroyed removes it.
        entries = Operations.getInstance().addLogListener(updater);
        updateList();
    }

    protected void onPanelDestroyed(final UIDestroyEvent event) {
        Operations.getInstance().removeLogEntryListener(updater);
    }

    private Runnable updater = () -> { entries = Operations.getInstance().getLogEntries(); updateList(); };

    public void updateList() {
        // The fast path assumes the list already shows the first cc entries in order. For example,
        // with 10 items and 13 entries, only entries 10 to 12 are added. An empty list, an equal
        // count or a smaller count clears the list and rebuilds it.
        final int cc = group.getItemCount(), newCount = entries.size();

        if (cc < newCount && cc > 0) {  // only append the new log entries
            for (int ii = cc; ii < newCount; ii++) {
                final LogEntry nextEntry = entries.get(ii);
                addLogEntry(nextEntry);
            }
        } else {
            group.removeAll();
            for (final LogEntry entry : entries) addLogEntry(entry);
        }
    }
    
    
    private void addLogEntry(final LogEntry entry) {
        final MLSimple item = new MLSimple(entry.member.name, true);

        item.setIcon(entry.member.getIcon());
        item.setTrailingText(KString.newPlainKString(getShortDateTime(entry)));
        int videos = 0, audios = 0, images = 0, links = 0;
        // compute how many media files we have in part of the message.
        for (final LogAsset a : entry.message.getSupportedMediaFiles()) {
            final String sl = a.getClientURL().toLowerCase();
            if (sl.endsWith(".mp4")) ++videos;
            else if (sl.endsWith(".mp3")) ++audios;
            else if (sl.startsWith("https://")) ++links;
        }

        item.addListener((i) -> {
            mainVS.currentLogEntry = entry;
            mainVS.vsgLogEntryItemGroup.requestFocus();
        });

        group.add(item);
    }
}
