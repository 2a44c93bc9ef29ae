/*
 * Binds the phone log-details reference to LogPanel, sharing its base with Log_phone.
 */
package cloud.normelin.icu.ui.phone;

import cloud.normelin.icu.ui.LogPanel;

import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.ValueConversionException;

@UI(ref = "icu:/panel/phone/log-details-phone")
public class LogDetails_phone extends LogPanel {
    /**
     * Unlike Log_phone, this class attaches no destroy hook, so only creation is forwarded.
     */
    @Override
    @OnUICreate(name = "")
    public void onPanelCreated(UICreateEvent e) throws ValueConversionException {
        super.onPanelCreated(e);
    }
}
