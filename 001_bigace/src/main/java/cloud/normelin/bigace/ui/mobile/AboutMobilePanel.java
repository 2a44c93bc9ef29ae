/*
 * Mobile about panel whose create hook runs the shared mobile setup and selects navigation page 1.
 */
package cloud.normelin.bigace.ui.mobile;

import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.ValueConversionException;

@UI(ref = "BIGACE:/panel/Mobile/about-mobile")
public class AboutMobilePanel extends EveryMobilePanel {

	@Override
	@OnUICreate(name = "")
	public void onPanelCreated(final UICreateEvent event) throws ValueConversionException {
		super.onPanelCreated(event, 1);
	}

}
