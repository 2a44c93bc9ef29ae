/*
 * Binds the desktop log panel to LogPanel. The overrides only attach the creation and destruction
 * annotations, so that both inherited handlers run for this panel.
 */
package cloud.normelin.icu.ui.desktop;

import cloud.normelin.icu.ui.LogPanel;

import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.OnUIDestroy;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.api.ui.UIDestroyEvent;
import com.galvedor.prop.ValueConversionException;

@UI(ref = "icu:/panel/desktop/log-desktop")
public class Log_desktop extends LogPanel {

    @Override
    @OnUICreate(name = "")
    public void onPanelCreated(UICreateEvent event) throws ValueConversionException {
        super.onPanelCreated(event);
    }

    @Override
    @OnUIDestroy(name = "")
    public void onPanelDestroyed(UIDestroyEvent event) {
        super.onPanelDestroyed(event);
    }
}
