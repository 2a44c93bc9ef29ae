/*
 * Binds the large-or-landscape phone home reference to HomePanel, forwarding only panel creation.
 */
package cloud.normelin.icu.ui.phone.landscape;

import cloud.normelin.icu.ui.HomePanel;

import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.ValueConversionException;

@UI(ref = "icu:/panel/phone/Large-or-Landscape/home-phone-landscape")
public class Home_large_or_landscape extends HomePanel {
    /**
     * All setup lives in HomePanel; the override only attaches OnUICreate.
     */
    @Override
    @OnUICreate(name = "")
    public void onPanelCreated(UICreateEvent e) throws ValueConversionException {
        super.onPanelCreated(e);
    }
}
