/*
 * Binds the small-and-portrait phone home layout to HomePanel. The class adds no behaviour of its
 * own: panel creation is handed unchanged to the parent's onPanelCreated.
 */
package cloud.normelin.icu.ui.phone.portrait;

import cloud.normelin.icu.ui.HomePanel;

import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.ValueConversionException;

@UI(ref = "icu:/panel/phone/Small-and-Portrait/home-phone-portrait")
public class Home_phone_portrait extends HomePanel {

    // ------------------------------------------------------------------------------------
    // Panel Callbacks
    // ------------------------------------------------------------------------------------

    @Override
    @OnUICreate(name = "")
    public void onPanelCreated(final UICreateEvent evt)
        throws ValueConversionException {

        // All setup, and any ValueConversionException it raises, comes from HomePanel.
        super.onPanelCreated(evt);
    } // onPanelCreated
}
