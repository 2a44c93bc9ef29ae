/*
 * Binds the desktop team admin panel to TeamAdminPanel, and the override only attaches the
 * creation annotation to the inherited handler.
 */
package cloud.normelin.icu.ui.desktop;

import cloud.normelin.icu.ui.team.TeamAdminPanel;

import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.ValueConversionException;

@UI(ref = "icu:/panel/desktop/team/team-admin-desktop")
public class TeamAdmin_desktop extends TeamAdminPanel {

    @Override
    @OnUICreate(name = "")
    public void onPanelCreated(UICreateEvent event) throws ValueConversionException {
        super.onPanelCreated(event);
    }
}
