/*
 * Small portrait log panel. It wires the framework's create and destroy hooks to the log list
 * setup on page Panels.LOG and to listener removal, and it answers the "toLandscape" action with a
 * toast at the top right.
 */
package cloud.normelin.bigace.ui.mobile;

import cloud.normelin.bigace.ui.Panels;

import com.galvedor.api.ui.OnUIAction;
import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.OnUIDestroy;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UIActionEvent;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.api.ui.UIDestroyEvent;
import com.galvedor.gyro.IToaster;
import com.galvedor.prop.ValueConversionException;

@UI(ref = "BIGACE:/panel/Mobile/log-portrait-small")
public class LogMobilePanelPortraitSmall extends LogMobilePanel {

	@Override
	@OnUICreate(name = "")
	public void onPanelCreated(final UICreateEvent event) throws ValueConversionException {
		super.onPanelCreated(event, Panels.LOG);
	}

	@Override
	@OnUIDestroy(name = "")
	public void onPanelDestroyed(final UIDestroyEvent event) {
		super.onPanelDestroyed(event);
	}

	@OnUIAction(name = "$components/toLandscape")
	public void onTurnToLandscape(final UIActionEvent event) {
		event.getClientSessionGyro().toast("Turn your device in portrait mode", IToaster.Position.TOP_RIGHT,
				IToaster.Direction.LEFT, IToaster.Type.MESSAGE);
	}
}
