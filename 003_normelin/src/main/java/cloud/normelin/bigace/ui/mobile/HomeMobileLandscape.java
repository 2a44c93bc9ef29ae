/*
 * Landscape mobile home screen; on creation it runs the shared panel setup and then registers
 * itself for navigation as HOME.
 */
package cloud.normelin.bigace.ui.mobile;

import cloud.normelin.bigace.ui.Panels;

import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.ValueConversionException;

@UI (ref="BIGACE:/panel/Mobile/Landscape/home-landscape")
public class HomeMobileLandscape extends EveryMobilePanel {

  @Override
  @OnUICreate (name="")
  public void onPanelCreated (UICreateEvent event) throws ValueConversionException {
    // This calls the single-argument base setup, so navigation is registered on the next line
    // rather than through the two-argument helper.
    super.onPanelCreated (event);
    this.mainVS.setupNavigation (this, Panels.HOME);
  }

}
