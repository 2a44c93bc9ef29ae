/*
 * Binds the phone email-setup layout to SetupEmailPanel. Creation goes straight to the parent, and
 * the behaviour comes from the EveryPanel base.
 */
package cloud.normelin.icu.ui.phone.team;

import cloud.normelin.icu.ui.team.SetupEmailPanel;

import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.ValueConversionException;

@UI(ref = "icu:/panel/phone/team/setup-email-phone")
public class SetupEmail_phone extends SetupEmailPanel {

    // ------------------------------------------------------------------------------------
    // Panel Callbacks
    // ------------------------------------------------------------------------------------

    @Override
    @OnUICreate(name = "")
    public void onPanelCreated(final UICreateEvent evt)
        throws ValueConversionException {

        // No email-specific work happens here; everything runs in the parent's create handling.
        super.onPanelCreated(evt);
    } // onPanelCreated
}
