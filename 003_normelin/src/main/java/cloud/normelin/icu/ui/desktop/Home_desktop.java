/*
 * Binds the desktop home panel to HomePanel, and the override only attaches the creation
 * annotation to the inherited handler.
 */
package cloud.normelin.icu.ui.desktop;

import cloud.normelin.icu.ui.HomePanel;

import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.ValueConversionException;

@UI(ref = "icu:/panel/desktop/home-desktop")
public class Home_desktop extends HomePanel {

    @Override
    @OnUICreate(name = "")
    public void onPanelCreated(UICreateEvent event) throws ValueConversionException {
        super.onPanelCreated(event);
    }
}
