/*
 * Binds the phone admin log-entry reference to LogEntryPanel, forwarding both panel creation and
 * destruction to it.
 */
package cloud.normelin.icu.ui.phone.admin;

import cloud.normelin.icu.ui.admin.LogEntryPanel;

import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.OnUIDestroy;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.api.ui.UIDestroyEvent;
import com.galvedor.prop.ValueConversionException;

@UI(ref = "icu:/panel/phone/admin/log-entry-phone")
public class LogEntry_phone extends LogEntryPanel {
    @Override
    @OnUICreate(name = "")
    public void onPanelCreated(UICreateEvent e) throws ValueConversionException {
        super.onPanelCreated(e);
    }

    /**
     * Mirrors the creation hook: both carry an empty name, and the superclass handles teardown.
     */
    @Override
    @OnUIDestroy(name = "")
    public void onPanelDestroyed(UIDestroyEvent e) {
        super.onPanelDestroyed(e);
    }
}
