/*
 * Binds the phone distress layout to DistressPanel. On creation, the parent fetches the shared
 * Distress instance and hands it the panel.
 */
package cloud.normelin.icu.ui.phone.team;

import cloud.normelin.icu.ui.team.DistressPanel;

import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.ValueConversionException;

@UI(ref = "icu:/panel/phone/team/distress-phone")
public class Distress_phone extends DistressPanel {

    // ------------------------------------------------------------------------------------
    // Panel Callbacks
    // ------------------------------------------------------------------------------------

    @Override
    @OnUICreate(name = "")
    public void onPanelCreated(UICreateEvent evt)
            throws ValueConversionException {

        // The parent sets the distress field, so subclass code can use it only after this call has
        // returned.
        super.onPanelCreated(evt);

    } // onPanelCreated
}
