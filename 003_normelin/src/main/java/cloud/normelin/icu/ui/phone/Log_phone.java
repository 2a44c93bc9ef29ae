/*
 * Binds the phone log reference to LogPanel and forwards both the creation and the destruction
 * events of the panel to it.
 */
package cloud.normelin.icu.ui.phone;

import cloud.normelin.icu.ui.LogPanel;

import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.OnUIDestroy;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.api.ui.UIDestroyEvent;
import com.galvedor.prop.ValueConversionException;

@UI(ref = "icu:/panel/phone/log-phone")
public class Log_phone extends LogPanel {
    @Override
    @OnUICreate(name = "")
    public void onPanelCreated(UICreateEvent e) throws ValueConversionException {
        super.onPanelCreated(e);
    }

    /**
     * The empty-named destroy hook pairs with the creation hook above; the superclass decides what
     * is torn down.
     */
    @Override
    @OnUIDestroy(name = "")
    public void onPanelDestroyed(UIDestroyEvent e) {
        super.onPanelDestroyed(e);
    }
}
