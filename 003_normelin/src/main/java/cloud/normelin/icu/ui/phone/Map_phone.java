/*
 * Binds the phone map reference to MapPanel, forwarding panel creation and the action of the bags
 * component inside the body.
 */
package cloud.normelin.icu.ui.phone;

import cloud.normelin.icu.ui.MapPanel;

import com.galvedor.api.ui.OnUIAction;
import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UIActionEvent;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.ValueConversionException;

@UI(ref = "icu:/panel/phone/map-phone")
public class Map_phone extends MapPanel {
    @Override
    @OnUICreate(name = "")
    public void onPanelCreated(UICreateEvent e) throws ValueConversionException {
        super.onPanelCreated(e);
    }

    /**
     * Fires on actions from body/bags; the superclass toggle handles the event, and this override
     * only routes it.
     */
    @Override
    @OnUIAction(name = "$components/body/$components/bags")
    public void onToggleBags(UIActionEvent e) {
        super.onToggleBags(e);
    }
}
