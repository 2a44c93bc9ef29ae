/*
 * Binds the desktop overview panel to OverviewPanel, and the override only attaches the creation
 * annotation to the inherited handler.
 */
package cloud.normelin.icu.ui.desktop;

import cloud.normelin.icu.ui.OverviewPanel;

import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.ValueConversionException;

@UI(ref = "icu:/panel/desktop/overview-desktop")
public class Overview_desktop extends OverviewPanel {

    @Override
    @OnUICreate(name = "")
    public void onPanelCreated(UICreateEvent event) throws ValueConversionException {
        super.onPanelCreated(event);
    }
}
