/*
 * Binds the desktop log details panel to LogPanel, and the override only attaches the creation
 * annotation to the inherited handler.
 */
package cloud.normelin.icu.ui.desktop;

import cloud.normelin.icu.ui.LogPanel;

import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.ValueConversionException;

@UI(ref = "icu:/panel/desktop/log-details-desktop")
public class LogDetails_desktop extends LogPanel {

    @Override
    @OnUICreate(name = "")
    public void onPanelCreated(UICreateEvent event) throws ValueConversionException {
        super.onPanelCreated(event);
    }
}
