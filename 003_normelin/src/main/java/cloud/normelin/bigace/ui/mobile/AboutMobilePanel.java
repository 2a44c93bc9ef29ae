/*
 * Mobile about screen. After the shared creation and navigation setup for ABOUT, it hides
 * vsaAboutMissionBlue when the client environment reports both an izr.cordova value and the
 * platform iOS.
 */
package cloud.normelin.bigace.ui.mobile;

import cloud.normelin.bigace.ui.Panels;

import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.StringMapProp;
import com.galvedor.prop.ValueConversionException;

@UI (ref="BIGACE:/panel/Mobile/about-mobile")
public class AboutMobilePanel extends EveryMobilePanel {
  
  @Override
  @OnUICreate (name="")
  public void onPanelCreated (UICreateEvent event) throws ValueConversionException {
    super.onPanelCreated (event, Panels.ABOUT);
    final StringMapProp smp = event.getClientSessionGyro().getEnvironment().getClientEnv();
    // A missing client environment counts as not iOS with Cordova, so the component stays visible.
    final boolean is_iOS_and_Cordova = (smp != null)
                                       && (smp.getValue ("izr.cordova") != null)
                                       && "iOS".equals (smp.getValue ("izr.platform"));
    // hidden when running in Cordova on iOS
    this.mainVS.vsaAboutMissionBlue.setVisible (!is_iOS_and_Cordova);
  }
  
}
