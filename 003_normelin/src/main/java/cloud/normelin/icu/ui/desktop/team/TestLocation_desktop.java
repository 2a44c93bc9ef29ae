/*
 * Binds the desktop test-location panel reference to TestLocationPanel, keeping all logic in that
 * base.
 */
package cloud.normelin.icu.ui.desktop.team;

import cloud.normelin.icu.ui.team.TestLocationPanel;

import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.ValueConversionException;

@UI(ref = "icu:/panel/desktop/team/test-location-desktop")
public class TestLocation_desktop extends TestLocationPanel {
    /**
     * The override exists to carry OnUICreate with an empty name; its body only forwards the
     * event.
     */
    @Override
    @OnUICreate(name = "")
    public void onPanelCreated(UICreateEvent e) throws ValueConversionException {
        super.onPanelCreated(e);
    }
}
