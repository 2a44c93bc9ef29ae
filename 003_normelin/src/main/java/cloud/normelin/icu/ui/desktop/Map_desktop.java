/*
 * Binds the desktop map panel to MapPanel. The overrides attach the creation annotation and route
 * the "bags" action in the body to the inherited toggle handler.
 */
package cloud.normelin.icu.ui.desktop;

import cloud.normelin.icu.ui.MapPanel;

import com.galvedor.api.ui.OnUIAction;
import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UIActionEvent;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.ValueConversionException;

@UI(ref = "icu:/panel/desktop/map-desktop")
public class Map_desktop extends MapPanel {

    @Override
    @OnUICreate(name = "")
    public void onPanelCreated(UICreateEvent event) throws ValueConversionException {
        super.onPanelCreated(event);
    }

    @Override
    @OnUIAction(name = "$components/body/$components/bags")
    public void onToggleBags(UIActionEvent event) {
        super.onToggleBags(event);
    }
}
