/*
 * Binds the phone about panel to AboutPanel with two creation hooks, one for the panel and one for
 * the nested team list.
 */
package cloud.normelin.icu.ui.phone;

import cloud.normelin.icu.ui.AboutPanel;

import com.galvedor.NotFoundException;
import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.ValueConversionException;

@UI(ref = "icu:/panel/phone/about-phone")
public class About_phone extends AboutPanel {
    @Override
    @OnUICreate(name = "")
    public void onPanelCreated(UICreateEvent e) throws ValueConversionException {
        super.onPanelCreated(e);
    }

    /**
     * The path reaches team through body and then center; a NotFoundException from the superclass
     * propagates unchanged.
     */
    @Override
    @OnUICreate(name = "$components/body/$components/center/$components/team")
    public void onListCreated(UICreateEvent e) throws NotFoundException {
        super.onListCreated(e);
    }
}
