/*
 * Binds the desktop sign-out reference to SignInOutPanel, sharing one base class with the sign-in
 * variant.
 */
package cloud.normelin.icu.ui.desktop.team;

import cloud.normelin.icu.ui.team.SignInOutPanel;

import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.ValueConversionException;

@UI(ref = "icu:/panel/desktop/team/signout-desktop")
public class SignOut_desktop extends SignInOutPanel {
    /**
     * The superclass handler does all the work; this override only carries the annotation.
     */
    @Override
    @OnUICreate(name = "")
    public void onPanelCreated(UICreateEvent e) throws ValueConversionException {
        super.onPanelCreated(e);
    }
}
