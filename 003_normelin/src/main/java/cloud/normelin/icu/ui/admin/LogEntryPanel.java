/*
 * Header and lifecycle handling shared by the log entry panels. On creation it notifies mainVS. If
 * mainVS holds an entry being edited, it replaces the "head" label's text and sets its background.
 * On destruction it notifies mainVS again, so those two calls bracket the panel's lifetime.
 */
package cloud.normelin.icu.ui.admin;

import cloud.normelin.icu.ui.EveryPanel;
import cloud.normelin.icu.ui.desktop.admin.LogEntry_desktop;

import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.api.ui.UIDestroyEvent;
import com.galvedor.prop.GColor;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.ui.UILabel;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;

public class LogEntryPanel extends EveryPanel {

    /**
     * Built once for all instances. If building it fails, the class cannot load.
     */
    private static final KString head;

    static {
        try {
            head = new KString(KString.Type.PLAIN, "{tt='icu:/text/texts-en/icu.editLogEntryHead'}", true );
        } catch (KStringException e) {
            throw new InternalError("Shouldn't be");
        }
    }

    @Override
    protected void onPanelCreated(@SuppressWarnings("unused") UICreateEvent event) throws ValueConversionException {
        super.onPanelCreated(event);
        mainVS.onLogEntryPanelCreated();
        // Only when an existing entry is being edited does the header change, and a new entry
        // keeps the panel's default header.
        if (mainVS.editedLogEntry != null) {
            UILabel label = panel.getFirstUIComponent("head", UILabel.class);
            label.setText(head);
            // The desktop subclass gets a different background color than any other subclass.
            label.getStyles().setBackgroundColor(this instanceof LogEntry_desktop ? new GColor(-1687149211, true) : new GColor(16764159, false));
        }
    }

    protected void onPanelDestroyed(@SuppressWarnings("unused") UIDestroyEvent event) {
        mainVS.onLogEntryPanelDestroyed();
    }
}
