/*
 * Binds the phone team-member reference to TeamMemberPanel, the same base the desktop variant
 * extends.
 */
package cloud.normelin.icu.ui.phone;

import cloud.normelin.icu.ui.TeamMemberPanel;

import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.ValueConversionException;

@UI(ref = "icu:/panel/phone/team-member-phone")
public class TeamMember_phone extends TeamMemberPanel {
    /**
     * Creation is forwarded unchanged, so phone and desktop share one setup path.
     */
    @Override
    @OnUICreate(name = "")
    public void onPanelCreated(UICreateEvent e) throws ValueConversionException {
        super.onPanelCreated(e);
    }
}
