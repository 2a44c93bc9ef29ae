/*
 * Registers the desktop distress panel under its UI reference while inheriting all behaviour from
 * DistressPanel.
 */
package cloud.normelin.icu.ui.desktop.team;

import cloud.normelin.icu.ui.team.DistressPanel;

import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.ValueConversionException;

@UI(ref = "icu:/panel/desktop/team/distress-desktop")
public class Distress_desktop extends DistressPanel {
    /**
     * Passes straight to the inherited handler; the override exists to attach OnUICreate with an
     * empty name.
     */
    @Override
    @OnUICreate(name = "")
    public void onPanelCreated(UICreateEvent e) throws ValueConversionException {
        super.onPanelCreated(e);
    }
}
