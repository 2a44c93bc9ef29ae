/*
 * Binds the desktop map panel to GoogleMapPanel, and the override only attaches the creation
 * annotation to the inherited handler.
 */
package cloud.normelin.icu.ui.desktop;

import cloud.normelin.icu.ui.GoogleMapPanel;

import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.ValueConversionException;

@UI(ref = "icu:/panel/desktop/google-map-desktop")
public class GoogleMap_desktop extends GoogleMapPanel {

    @Override
    @OnUICreate(name = "")
    public void onPanelCreated(UICreateEvent event) throws ValueConversionException {
        super.onPanelCreated(event);
    }
}
