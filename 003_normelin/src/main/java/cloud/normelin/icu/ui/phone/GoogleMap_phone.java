/*
 * Binds the phone Google map reference to MapPanel, the same base Map_phone uses, but without the
 * bags toggle.
 */
package cloud.normelin.icu.ui.phone;

import cloud.normelin.icu.ui.MapPanel;

import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.ValueConversionException;

@UI(ref = "icu:/panel/phone/google-map-phone")
public class GoogleMap_phone extends MapPanel {
    /**
     * Only forwards creation; map setup lives in MapPanel.
     */
    @Override
    @OnUICreate(name = "")
    public void onPanelCreated(UICreateEvent e) throws ValueConversionException {
        super.onPanelCreated(e);
    }

}
