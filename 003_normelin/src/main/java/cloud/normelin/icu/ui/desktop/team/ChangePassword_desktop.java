/*
 * Registers a desktop variant of the change-password panel under its UI reference, reusing all
 * behaviour of ChangePasswordPanel.
 */
package cloud.normelin.icu.ui.desktop.team;

import cloud.normelin.icu.ui.team.ChangePasswordPanel;

import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.ValueConversionException;

@UI(ref = "icu:/panel/desktop/team/change-password-desktop")
public class ChangePassword_desktop extends ChangePasswordPanel {
    /**
     * The override only carries the creation annotation; setup itself stays in the superclass.
     */
    @Override
    @OnUICreate(name = "")
    public void onPanelCreated(UICreateEvent e) throws ValueConversionException {
        super.onPanelCreated(e);
    }
}
