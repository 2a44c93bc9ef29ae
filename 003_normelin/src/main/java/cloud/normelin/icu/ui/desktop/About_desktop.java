/*
 * Binds the desktop about panel to AboutPanel. The overrides are there only to carry the
 * annotations: an empty name is the panel itself, and the path names the team list inside the
 * body's center.
 */
package cloud.normelin.icu.ui.desktop;

import cloud.normelin.icu.ui.AboutPanel;

import com.galvedor.NotFoundException;
import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.ValueConversionException;

@UI(ref = "icu:/panel/desktop/about-desktop")
public class About_desktop extends AboutPanel {

    @Override
    @OnUICreate(name = "")
    public void onPanelCreated(UICreateEvent event) throws ValueConversionException {
        super.onPanelCreated(event);
    }

    @Override
    @OnUICreate(name = "$components/body/$components/center/$components/team")
    public void onListCreated(UICreateEvent event) throws NotFoundException {
        super.onListCreated(event);
    }
}
