/*
 * Extends the base panel setup with selecting the mobile navigation page pageIndex, which happens
 * only after mainVS has been set.
 */
package cloud.normelin.bigace.ui.mobile;

import cloud.normelin.bigace.ui.EveryPanel;

import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.ValueConversionException;

abstract class EveryMobilePanel extends EveryPanel {

	protected void onPanelCreated(final UICreateEvent event, final int pageIndex) throws ValueConversionException {
		super.onPanelCreated(event);
		mainVS.setupNavigation(pageIndex);
	}

}
