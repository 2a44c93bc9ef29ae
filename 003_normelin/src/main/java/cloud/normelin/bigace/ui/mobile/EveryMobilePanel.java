/*
 * Mobile panel base: it runs the common panel setup, which sets mainVS, before registering the
 * panel with MainVS navigation under the given screen.
 */
package cloud.normelin.bigace.ui.mobile;

import cloud.normelin.bigace.ui.EveryPanel;
import cloud.normelin.bigace.ui.Panels;

import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.ValueConversionException;

abstract class EveryMobilePanel extends EveryPanel {
  
  protected void onPanelCreated (UICreateEvent event, Panels panel) throws ValueConversionException {
    super.onPanelCreated (event);
    this.mainVS.setupNavigation (this, panel);
  }

}
