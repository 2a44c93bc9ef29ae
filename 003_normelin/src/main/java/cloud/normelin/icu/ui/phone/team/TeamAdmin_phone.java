/*
 * Binds the phone team-admin layout to TeamAdminPanel. After the parent's creation, it hides the
 * log-data entry from users who are not admins.
 */
package cloud.normelin.icu.ui.phone.team;

import cloud.normelin.icu.ui.team.TeamAdminPanel;

import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.ui.mlist.MLItemProp;

@UI(ref = "icu:/panel/phone/team/team-admin-phone")
public class TeamAdmin_phone extends TeamAdminPanel  {

    // ------------------------------------------------------------------------------------
    // Panel Callbacks
    // ------------------------------------------------------------------------------------

    @Override
    @OnUICreate(name = "")
    public void onPanelCreated(final UICreateEvent evt)
        throws ValueConversionException {

        super.onPanelCreated(evt);

        // This runs after super.onPanelCreated, so the inherited mainVS and panel are read only
        // once the parent's setup is done. For admin users the item is left untouched, with
        // whatever visibility the layout gives it.
        if (!mainVS.isAdminUser()) {
            panel.
                getFirstUIComponent("enterLogData", MLItemProp.class).setVisible(false);
        }

    } // onPanelCreated
}
