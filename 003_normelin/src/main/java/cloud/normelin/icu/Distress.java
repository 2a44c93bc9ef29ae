/*
 * Drives a distress screen that shares the app session's MainVS and team member. When a panel
 * opens, the map fields are seeded from the client's current or latest device location, and a
 * fresh fix is requested. Location callbacks either write the coordinates into the fields and into
 * the geolocation label of every panel, or show a dialog for the failure code. User edits to
 * latitude or longitude are debounced before the label changes. Sending mails a plain-text
 * distress report to every team address. onCreate must run before onPanelCreated, because the
 * latter reads teamMember and the bound fields.
 */
package cloud.normelin.icu;

import cloud.normelin.icu.data.DBOps;
import cloud.normelin.icu.team.TeamMember;
import cloud.normelin.icu.team.TeamMembers;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSChange;
import com.galvedor.api.vs.OnVSChanges;
import com.galvedor.api.vs.OnVSCreate;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSChangeEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.device.settings.CommonSettings;
import com.galvedor.device.settings.IOpenNativeSettings;
import com.galvedor.geo.DeviceLocation;
import com.galvedor.geo.ILocationListener;
import com.galvedor.geo.ILocationService;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IToaster;
import com.galvedor.mail.Mail;
import com.galvedor.mail.MailSender;
import com.galvedor.prop.GeoLocation;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.ui.UILabel;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.virtual.VirtualThreads;

import jakarta.mail.internet.InternetAddress;

import java.time.Instant;
import java.time.ZonedDateTime;

//
// Distress VS, working with the MainVS stored in the app session
//
@VS(ref = "icu:/vs/distress")
public class Distress {
	private IAppSessionGyro appGyro;
	private IClientSessionGyro clientGyro;
	private MainVS mainVS;
	private TeamMember teamMember;
	private VirtualSpace vs;
	private VSField vsfMessage, vsfLatitude, vsfLongitude, vsfZoom;
	private ILocationService locationService;
	/**
	 * Latest fix from panel open or from a callback, possibly with a nonzero errorCode; onSend
	 * reads it for the technical location.
	 */
	private GeoLocation lastLocation;
	/**
	 * Generation counters: each change increments one, and a queued task that captured an older
	 * value sees the mismatch and drops out.
	 */
	private int updateIndex, delayIndex;
	/**
	 * True while this code writes latitude or longitude itself, so onLocationChanged ignores the
	 * change events those writes raise.
	 */
	private boolean skipUpdates;
	/**
	 * Last formatted coordinate text shown in the labels; it is copied into the mail body and
	 * stays "Unknown" until updateLocation first runs.
	 */
	private String geolocation = "Unknown";
	
	@OnVSCreate(name="")
	public void onCreate(VSCreateEvent vsEvent) {
		vs = vsEvent.getVirtualSpace();
		appGyro = vs.getAppSessionGyro();
		// The team member and mail sender come from the MainVS instance stored in the app session,
		// not from this space.
		mainVS = appGyro.getPrivateData("MainVS", MainVS.class);
		teamMember = mainVS.teamMember;

		vsfMessage = vs.getField("message");
		vsfLatitude = vs.getField("latitude");
		vsfLongitude = vs.getField("longitude");
		vsfZoom = vs.getField("zoom");
	}
	
	public void onPanelCreated(UIPanelBase uiPanelBase) {
		ILog.INFO(getClass(), "Distress panel opened by user " + teamMember.name);

		clientGyro = uiPanelBase.getClientSessionGyro();
		locationService = clientGyro.getLocationService();
		// The field keeps the current-location result, while the local may be replaced by the
		// latest device location, so onSend can report a different fix than the map shows.
		GeoLocation lastLocation = this.lastLocation = locationService.getCurrentLocation();
		// Error code 0: location available
		if((lastLocation == null) || (lastLocation.errorCode != 0)) {
			DeviceLocation deviceLocation = locationService.getLatestLocation();
			if(deviceLocation != null)
				lastLocation = deviceLocation.getLocation();
		}

		// Fallback coordinates, used unless some location has errorCode 0 and both coordinates are
		// non-NaN.
		double latitude = -24.375;
		double longitude = -128.323;
		if((lastLocation != null) && (lastLocation.errorCode == 0)) {
			double lat = lastLocation.latitude;
			double lon = lastLocation.longitude;
			if(!Double.isNaN(lat) && !Double.isNaN(lon)) {
				latitude = lat;
				longitude = lon;
			}
		}
		
		try {
			// Suppresses onLocationChanged while the fields are seeded, so the debounce path does
			// not redo the label update done by updateLocation.
			skipUpdates = true;
			vsfLatitude.set_Double(latitude);
			vsfLongitude.set_Double(longitude);
			vsfZoom.set_Integer(12);
			updateLocation(latitude, longitude);
			skipUpdates = false;
		} catch (ValueConversionException e) {
			throw new InternalError("Shouldn't be", e);
		}

		// The answer arrives asynchronously in locationListener.
		locationService.requestLocation(locationListener);
	}

	private final ILocationListener locationListener = (gyro,location)->{
		GeoLocation geoLocation = location.getLocation();
		ILog.INFO(getClass(), "Distress - Location received for " + teamMember.name + ": " + geoLocation);
		// Codes other than 1 and 3, for example 2, fall to the default branch and show the
		// unavailable dialog.
		if(geoLocation.isAvailable)
			setNewLocation(geoLocation);
		else {
			// Error codes: 1 = permission denied, 3 = timeout
			switch(geoLocation.errorCode) {
	   			case 1: permissionDenied(); break;
	   			case 3: timeout(); break;
	   			default: unavailable(); break;
	   		}
		}
	};
	
	private void setNewLocation(GeoLocation geoLocation) {
		lastLocation = geoLocation;
		try {
			double v = geoLocation.latitude;
			// NaN coordinates become 0 here, unlike onPanelCreated, which keeps its fallback
			// coordinates instead.
			double latitude = Double.isNaN(v) ? 0 : v;
			v = geoLocation.longitude;
			double longitude = Double.isNaN(v) ? 0 : v;
			skipUpdates = true;

			vsfLatitude.set_Double(latitude);
			vsfLongitude.set_Double(longitude);
			updateLocation(latitude, longitude);
			skipUpdates = false;
			appGyro.toast(Messages.Distress_LocationUpdated.getText(appGyro), IToaster.Position.TOP_CENTER, IToaster.Direction.DOWN, IToaster.Type.MESSAGE);
		} catch (ValueConversionException e) {
			throw new InternalError("Shouldn't be", e);
		}
	}
	
	private void updateLocation(double latitude, double longitude) {
		// Resetting delayIndex makes any debounce thread still sleeping see a mismatch, so it
		// cannot overwrite this newer text.
		delayIndex = 0;
		// Five decimals are kept, so a latitude of 12.3456789 shows as "Latitude = 12.34568".
		String location = geolocation = String.format("Latitude = %.5f\nLongitude = %.5f", latitude, longitude);
		// Every client session of the app gets the text, not only the one that owns this panel.
		for(IClientSessionGyro client : appGyro.getClientSessionGyros())
			for(UIPanelBase panel : client.getVirtualizedPanels()) {
				UILabel label = panel.getFirstUIComponentNull("geolocation", UILabel.class);
				if(label != null)
					label.setText(location);
			}
	}

	private void permissionDenied() {
		try {
			IOpenNativeSettings ons = clientGyro.getOpenNativeSettings();
			// When the device can open native settings, a Yes/No box is shown; only rc 0, the
			// first button, opens the app settings, and a failure there is only logged.
			if(ons.isSupported()) {
				ILog.WARNING(getClass(), "Distress - Location service denied on device for user " + teamMember.name + ": ask person to open app settings to fix it");
				appGyro.messageBox((rc)->{
					if(rc != 0)
						return;
					
					boolean opened = ons.openNativeSettings(CommonSettings.AppSettings, null, (client,s,error)->{
						ILog.WARNING(getClass(), "Distress - Failed opening native setting " + s + " for user " + teamMember.name + ": " + error);
					});
					if(!opened)
						ILog.WARNING(getClass(), "Distress - Could not request open native setting for user " + teamMember.name);
				},
				2, Messages.Distress_LocationServiceTitle.getText(appGyro), Messages.Distress_LocationServiceDeniedOpenSettings.getText(appGyro),
					new String[] {Messages.Yes.getText(appGyro), Messages.No.getText(appGyro)});
				return;
			}
		} catch (NotFoundException e) {}
		ILog.WARNING(getClass(), "Distress - Location service denied on device for user " + teamMember.name);
		appGyro.messageBox(null, 3, Messages.Distress_LocationServiceTitle.getText(appGyro), Messages.Distress_LocationServiceDenied.getText(appGyro));
	}

	private void unavailable() {
		ILog.WARNING(getClass(), "Distress - Location service unavailable user " + teamMember.name);
		appGyro.messageBox(null, 3, Messages.Distress_LocationServiceTitle.getText(appGyro), Messages.Distress_LocationServiceUnavailable.getText(appGyro));
	}

	private void timeout() {
		ILog.WARNING(getClass(), "Distress - Location service timed out for user " + teamMember.name);
		appGyro.messageBox(null, 3, Messages.Distress_LocationServiceTitle.getText(appGyro), Messages.Distress_LocationServiceTimeout.getText(appGyro));
	}

	@OnVSChanges({@OnVSChange(name="latitude"),@OnVSChange(name="longitude")})
	public void onLocationChanged(VSChangeEvent vsEvent) throws ValueConversionException {
		// Writes made by setNewLocation or onPanelCreated are ignored; the switch also drops
		// events from any other property.
		if(skipUpdates)
			return;
		switch(vsEvent.getSource().getPropName()) {
		case "latitude":
		case "longitude": break;
		default: return;
		}
		// The worker task runs only if no later change bumped updateIndex before it started.
		int uindex = ++updateIndex;
		appGyro.getAppWorker().post(()->{
			if(uindex != updateIndex)
				return;
	
			try {
				Double latitude = vsfLatitude.get_Double();
				Double longitude = vsfLongitude.get_Double();
				// A null or NaN value is treated as 0.
				double latitude0 = Double.valueOf((latitude == null) || Double.isNaN(latitude) ? 0 : latitude);
				double longitude0 = Double.valueOf((longitude == null) || Double.isNaN(longitude) ? 0 : longitude);
				// Debounce trace: three edits within 300 ms set delayIndex to 1, 2 and 3, so only
				// the thread holding 3 updates the label.
				int index = ++delayIndex;
				// Debounce: only the latest change updates the location after a short delay
				VirtualThreads.getVirtualThreads().startThread(()->{
					// Interruption is swallowed, so the wait only delays the check that follows.
					try {Thread.sleep(300L);} catch(Throwable t) {}
					// A null locationService means the screen was closed or the mail was sent, so
					// late threads change nothing.
					if((index == delayIndex) && (locationService != null))
						updateLocation(latitude0, longitude0);
				});
			} catch (ValueConversionException e) {
				throw new InternalError("Shouldn't be", e);
			}
		});
	}

	@OnVSAction(name="refresh")
	public void onRefreshLocation(VSActionEvent vsEvent) {
		// A local copy makes the null check and the call use the same reference, even if onSend or
		// onClose clears the field meanwhile.
		ILocationService locationService = this.locationService;
		if(locationService != null) {
			ILog.INFO(getClass(), "Distress - Refreshing location for user " + teamMember.name);
			locationService.requestLocation(locationListener);
		}
	}

	public void onSend(VSActionEvent vsEvent) {
		// The method returns at once when isStoresUserDeniedAccess reports true for this session.
		if(teamMember.isStoresUserDeniedAccess(appGyro))
			return;

		GeoLocation geoLocation = lastLocation;
		// The technical line uses lastLocation, while the geolocation line uses the last label
		// text, which may come from manual map edits.
		String location = (geoLocation == null) || (geoLocation.errorCode != 0) ? "(no latest location available)" : geoLocation.paramString(", ");
		Instant instant = Instant.now();
		// Both timestamps come from the same instant, shown in two zones.
		ZonedDateTime zdt = ZonedDateTime.ofInstant(instant, DBOps.PITCAIRN_zoneID);
		ZonedDateTime utc = ZonedDateTime.ofInstant(instant, DBOps.UTC_zoneID);
		String name = teamMember.name;
		StringBuilder sb = new StringBuilder("DISTRESS -- " + name)
			.append("\n\n")
			.append("This is ").append(name).append(", and I am in distress.\n\n")
			.append("My geolocation is: ").append(geolocation).append("\n\n")
			.append("Technical location: ").append(location).append("\n\n")
			.append("Pitcairn Date and Time: ").append(zdt).append("\n")
			.append("Coordinated Universal Time: ").append(utc).append("\n\n")
			;
		String msg = vsfMessage.get_String().trim();
		// A blank or whitespace-only message adds no message section.
		if(!msg.isEmpty()) {
			sb.append("Message from ").append(name).append(":\n").append(msg).append("\n\n");
		}
		String body = sb.append("This an automated mail sent by support@app.example from The Impossible Cleanup App Server. Do not reply.").toString();

		InternetAddress[] addresses = TeamMembers.getInstance().getAllEmails();
		MailSender mailSender = mainVS.dbOps.getMailSender();
		Mail mail = mailSender.createMail();
		try {
			mail.addDestination(addresses);
			mail.setSubject("DISTRESS -- " + name);
			mail.setText(body);
			// On success, focus returns to the team group and locationService is cleared, so
			// refresh and debounced updates stop.
			if(mail.send()) {
				mainVS.setTeamGroupFocus();
				locationService = null;
				appGyro.toast(Messages.Distress_DistressMessage.getText(appGyro), IToaster.Position.TOP_CENTER, IToaster.Direction.DOWN, IToaster.Type.MESSAGE);
			} else {
				// The full body is logged on failure, so the report text is kept even though the
				// mail was not sent.
				ILog.SEVERE(getClass(), "DISTRESS - Failed sending email, body:\n\n" + body);
				appGyro.messageBox(null, 4, Messages.Distress_MessageTitle.getText(appGyro), Messages.FailedSendingEmail.formatText(appGyro, "Unknown error"));
			}
		} catch(Throwable t) {
			ILog.SEVERE(getClass(), "DISTRESS - Failed sending email, body:\n\n" + body, t);
			// A null exception message is shown as the text "null" through String.valueOf.
			appGyro.messageBox(null, 4, Messages.Distress_MessageTitle.getText(appGyro), Messages.FailedSendingEmail.formatText(appGyro, String.valueOf(t.getMessage())));
		}
	}

	@OnVSAction(name="close")
	public void onClose(VSActionEvent vsEvent) {
		mainVS.setTeamGroupFocus();
		// Clearing the service makes later refresh actions and pending debounce threads do
		// nothing.
		locationService = null;
	}
	
	@OnVSAction(name="toggle-language")
	public void onToggleLanguage(VSActionEvent vsEvent) {
		mainVS.onToggleLanguage(vsEvent);
	}
}
