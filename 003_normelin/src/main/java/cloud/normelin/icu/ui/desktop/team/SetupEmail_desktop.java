/*
 * Binds the desktop email-setup panel reference to SetupEmailPanel, which supplies all the logic.
 */
package cloud.normelin.icu.ui.desktop.team;

import cloud.normelin.icu.ui.team.SetupEmailPanel;

import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.ValueConversionException;

@UI(ref = "icu:/panel/desktop/team/setup-email-desktop")
public class SetupEmail_desktop extends SetupEmailPanel {
    /**
     * Re-declared so that OnUICreate is present on this class; the call to super performs the
     * actual setup.
     */
    @Override
    @OnUICreate(name = "")
    public void onPanelCreated(UICreateEvent e) throws ValueConversionException {
        super.onPanelCreated(e);
    }
}
