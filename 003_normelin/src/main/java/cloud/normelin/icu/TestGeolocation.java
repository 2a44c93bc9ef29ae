package cloud.normelin.icu;

import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSCreate;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.geo.ILocationListener;
import com.galvedor.prop.GeoLocation;
import com.galvedor.prop.ui.UILabel;
import com.galvedor.prop.ui.UIPanelBase;

//
// Test Location VS: shows the location the device reports, so that a team member
// can check that location works before relying on the distress and fun fact panels.
//
@VS(ref = "icu:/vs/test-geolocation")
public class TestGeolocation {
	private MainVS mainVS;
	private UIPanelBase panel;

	protected TestGeolocation() {
	}

	@OnVSCreate(name="")
	public void onCreate(VSCreateEvent vsEvent) {
		mainVS = vsEvent.getVirtualSpace().getAppSessionGyro().getPrivateData("MainVS", MainVS.class);
	}

	public void onPanelCreated(UIPanelBase uiPanelBase) {
		panel = uiPanelBase;
		showLocation(panel.getClientSessionGyro().getLocationService().getCurrentLocation());
		panel.getClientSessionGyro().getLocationService().requestLocation(locationListener);
	}

	private final ILocationListener locationListener = (gyro,location)->showLocation(location.getLocation());

	private void showLocation(GeoLocation geoLocation) {
		UILabel label = panel.getFirstUIComponentNull("geolocation", UILabel.class);
		if(label != null)
			label.setText(geoLocation == null ? "No location yet" :
				geoLocation.isAvailable ? geoLocation.paramString("\n") : "Location error " + geoLocation.errorCode);
	}

	@OnVSAction(name="close")
	public void onClose(VSActionEvent vsEvent) {
		mainVS.setTeamGroupFocus();
	}
}
