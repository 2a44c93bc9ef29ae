/*
 * Backs a form for recording a fun fact about an expedition team member: a name, a date/time and
 * notes in English and French. onCreate runs first, takes the shared MainVS from app-session
 * private data and binds the form fields. Each UI panel then enrolls through onPanelCreated, which
 * adds it to the panels map, asks the device for a location and drops the panel again when it is
 * disposed. The location listener stores the position in geoLocation for onSubmit to attach, or
 * shows a message box when no position is available. onSubmit validates the form and builds a
 * LogEntry_FunFact that it writes to the log.
 */
package cloud.normelin.icu;

import cloud.normelin.icu.data.DBOps;
import cloud.normelin.icu.data.LogEntry;
import cloud.normelin.icu.team.TeamMember;
import cloud.normelin.icu.team.TeamMembers;
import cloud.normelin.icu.ui.team.FunFactPanel;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.Value;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSChange;
import com.galvedor.api.vs.OnVSCreate;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSChangeEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.device.settings.CommonSettings;
import com.galvedor.event.GEvent;
import com.galvedor.geo.ILocationListener;
import com.galvedor.gyro.FocusException;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IToaster;
import com.galvedor.prop.GeoLocation;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.image.RuntimeImageDefinition;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIImage;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.user.AuthenticatedUser;

import java.time.LocalDateTime;
import java.util.concurrent.ConcurrentHashMap;

@VS(ref = "icu:/vs/fun-fact")
public class FunFact
{
  /**
   * Set in onCreate and used for toasts, message boxes and message lookup; the permission-denied
   * flow also needs clientGyro, which is set per panel in onPanelCreated.
   */
  private IAppSessionGyro appGyro;
  private IClientSessionGyro clientGyro;
  private MainVS mainVS;
  private TeamMember teamMember;
  private boolean isAdmin;
  private VirtualSpace vs;
  private VSField vsfDateTime;
  private VSField vsfNotes_en, vsfNotes_fr;
  private VSField vsfFullName;
  /**
   * Keys are the open panels, so name changes can update the profile image on each of them;
   * entries leave through the DISPOSED listener added in onPanelCreated.
   */
  private final ConcurrentHashMap<UIPanelBase, FunFactPanel> panels = new ConcurrentHashMap<>();
  /**
   * Latest position from the listener; stays null until a location arrives, and onSubmit passes it
   * on as is.
   */
  private GeoLocation geoLocation;

  /**
   * Must run before the other handlers, since every other member relies on mainVS, appGyro and the
   * fields bound here.
   */
  @OnVSCreate(name = "")
  public void onCreate (final VSCreateEvent e) throws ValueConversionException
  {
    this.vs = e.getVirtualSpace();
    this.appGyro = this.vs.getAppSessionGyro();
    this.mainVS = this.appGyro.getPrivateData("MainVS", MainVS.class);
    this.teamMember = this.mainVS.teamMember;

    // anchor vs elements
    this.vsfFullName = this.vs.getField("fullName");
    this.vsfDateTime = this.vs.getField("dateTime");
    this.vsfNotes_en = this.vs.getField("notes-en");
    this.vsfNotes_fr = this.vs.getField("notes-fr");

    // set to today by default
    this.vsfDateTime.set_LocalDateTime(LocalDateTime.now(DBOps.PITCAIRN_zoneID));

    // Initialise List of Team Members
    this.isAdmin = this.mainVS.isAdminUser();
    // Only admins get the pick-list of names, filled from the keys of the expedition map; the
    // table is cleared first so entries are not added twice.
    if (this.isAdmin) {
      final var vst = this.vs.getTable("teamMembers");
      vst.clear();
      var newRow = new Value[1];
      for (var fullName : TeamMembers.getInstance().expedition.keySet()) {
        newRow[0] = new Value(fullName);
        vst.addRow(newRow);
      }
    }

    // pre-set the person to the current team member, if any
    final var nameTeamMember = (this.teamMember != null) ? this.teamMember.name : "";
    this.vsfFullName.set_String(nameTeamMember);
    // Passing null is fine because the handler never reads its event; this updates any panels
    // already enrolled.
    this.onTeamMemberNameChanged(null);
  }

  /**
   * Runs once for each panel that shows this space, so it can run many times; the clientGyro from
   * the most recent panel replaces any earlier one.
   */
  public void onPanelCreated (final UIPanelBase panel, final FunFactPanel funFactPanel)
  {
    // enroll in list of active panels
    this.panels.put(panel, funFactPanel);
    // Repeats the image update so that the panel just added also shows the current person's
    // picture.
    this.onTeamMemberNameChanged(null);

    // log opening
    if (MainVS.useTraceMode) {
      ILog.INFO(this.getClass(), "Fun Fact panel opened by user " + this.teamMember.name);
    }

    // request location
    this.clientGyro = panel.getClientSessionGyro();
    final var locationService = this.clientGyro.getLocationService();
    var location = locationService.getCurrentLocation();
    if (location == null || location.errorCode != 0) {
      final var deviceLocation = locationService.getLatestLocation();
      if (deviceLocation != null) {
        location = deviceLocation.getLocation();
      }
    }
    // The result arrives later in locationListener, which fills geoLocation or reports why no
    // position could be had.
    locationService.requestLocation(this.locationListener);

    // add listener to remove us from list of active panels
    panel.addPropListener(e -> {
      if (e.getEventID() == GEvent.DISPOSED) {
        if (e.getSource() == panel) {
          this.panels.remove(panel);
        }
      }
    });

    // hide admin panel properties for non-admin users
    if (!this.isAdmin) {
      // For non-admins, every component whose name starts with "admin-" is removed from its
      // parent.
      for (final var uiProp : panel.getAllProps(UIComp.class)) {
        if (uiProp.getPropName().startsWith("admin-")) {
          uiProp.getParent().removeProp2(uiProp);
        }
      }
    }
  }

  /**
   * Finds the team member whose name matches the field and sends that member's image, or null if
   * none matches, to each open panel.
   */
  @OnVSChange(name = "fullName")
  public void onTeamMemberNameChanged (final VSChangeEvent e)
  {
    RuntimeImageDefinition imageIcon = null;
    final var name = this.vsfFullName.get_String();
    if (name != null) {
      // Matching ignores case and surrounding spaces; the first match in the all map wins.
      final var nameFiltered = name.trim();
      for (final var tm : TeamMembers.getInstance().all.values()) {
        if (tm.name.equalsIgnoreCase(nameFiltered)) {
          imageIcon = tm.image;
          break;
        }
      }
    }

    for (final var entry : this.panels.entrySet()) {
      final var panel = entry.getKey();
      // The panel's "profileImage" component and the chosen image go to MainVS.updateProfileImage,
      // which does the actual update.
      final var profileImage = panel.getFirstUIComponentNull("profileImage", UIImage.class);
      this.mainVS.updateProfileImage(profileImage, imageIcon);
    }
  }


  // ==> Location <==

  private final ILocationListener locationListener = (sessionGyro, deviceLocation) -> {
    final var location = deviceLocation.getLocation();

    if (MainVS.useTraceMode) {
      ILog.INFO(this.getClass(), "Fun Fact - Location received for " + this.teamMember.name + ": " + location);
    }

    // Only an available location is stored; a failure leaves any earlier geoLocation in place.
    if (location.isAvailable) {
      this.setNewLocation(location);
    } else {
      // 1: permission denied, 3: timeout
      switch (location.errorCode) {
        case 1 -> this.permissionDenied();
        case 3 -> this.timeout();
        default -> this.unavailable();
      }
    }
  };

  private void setNewLocation (final GeoLocation geoLocation)
  {
    // The newest position replaces the old one, and the user gets a toast saying so.
    this.geoLocation = geoLocation;
    this.appGyro.toast(Messages.Distress_LocationUpdated.getText(this.appGyro), IToaster.Position.TOP_CENTER, IToaster.Direction.DOWN, IToaster.Type.MESSAGE);
  }

  /**
   * Offers to open the app's device settings when the client can do so; otherwise it only reports
   * the denial.
   */
  private void permissionDenied ()
  {
    // ask participant what to do
    try {
      final var ons = this.clientGyro.getOpenNativeSettings();
      if (ons.isSupported()) {
        if (MainVS.useTraceMode) {
          ILog.WARNING(this.getClass(), "Fun Fact - Location service denied on device for user " + this.teamMember.name + ": ask person to open app settings to fix it");
        }
        // A result of 0 asks the client to open the app settings page; any other result does
        // nothing.
        this.appGyro.messageBox(rc -> {
          if (rc == 0) {
            // A false return means the request could not be sent, and errors reported later reach
            // the callback; trace mode logs both.
            if (!ons.openNativeSettings(CommonSettings.AppSettings, null, (clientSession, setting, error) -> {
              if (MainVS.useTraceMode) {
                ILog.WARNING(this.getClass(), "Fun Fact - Failed opening native setting " + setting + " for user " + this.teamMember.name + ": " + error);
              }
            })) {
              if (MainVS.useTraceMode) {
                ILog.WARNING(this.getClass(), "Fun Fact - Could not request open native setting for user " + this.teamMember.name);
              }
            }
          }
        }, 2, Messages.Distress_LocationServiceTitle.getText(this.appGyro), Messages.Distress_LocationServiceDeniedOpenSettings.getText(this.appGyro), new String[] { Messages.Yes.getText(this.appGyro), Messages.No.getText(this.appGyro) });
        // Returning here stops the plain denial message from showing on top of the question.
        return;
      }
    } catch (NotFoundException e1) {
      // cannot open settings page: fall-through
    }

    // inform person that access to their location was denied
    if (MainVS.useTraceMode) {
      ILog.WARNING(this.getClass(), "Fun Fact - Location service denied on device for user " + this.teamMember.name);
    }
    // Reached when settings cannot be opened, either because the feature is unsupported or because
    // a NotFoundException was thrown.
    this.appGyro.messageBox(null, 3, Messages.Distress_LocationServiceTitle.getText(this.appGyro), Messages.Distress_LocationServiceDenied.getText(this.appGyro));
  }

  private void unavailable ()
  {
    // inform person that location functionality is unavailable on their device
    if (MainVS.useTraceMode) {
      ILog.WARNING(this.getClass(), "Fun Fact - Location service unavailable user " + this.teamMember.name);
    }
    this.appGyro.messageBox(null, 3, Messages.Distress_LocationServiceTitle.getText(this.appGyro), Messages.Distress_LocationServiceUnavailable.getText(this.appGyro));
  }

  private void timeout ()
  {
    // inform person that the location request timed out
    if (MainVS.useTraceMode) {
      ILog.WARNING(this.getClass(), "Fun Fact - Location service timed out for user " + this.teamMember.name);
    }
    this.appGyro.messageBox(null, 3, Messages.Distress_LocationServiceTitle.getText(this.appGyro), Messages.Distress_LocationServiceTimeout.getText(this.appGyro));
  }


  // ==> Actions <==

  @OnVSAction(name = "toggle-language")
  public void onToggleLanguage (final VSActionEvent ae)
  {
    this.mainVS.onToggleLanguage(ae);
  }

  @OnVSAction(name = "currentDateTime")
  public void onSetCurrentDateTime (final VSActionEvent ae) throws FocusException, ValueConversionException
  {
    // Resets the date/time to now in the same zone as onCreate and moves focus back to the field.
    this.vsfDateTime.set_LocalDateTime(LocalDateTime.now(DBOps.PITCAIRN_zoneID));
    this.vsfDateTime.requestFocusEx(ae.getTrigger());
  }

  @OnVSAction(name = "translateToFrench")
  public void onTranslateNotesToFrench (final VSActionEvent ae)
  {
    // Translation is done by MainVS from the English field into the French one; the reverse action
    // below swaps the fields and codes.
    this.mainVS.translateNotes(this.vsfNotes_en, this.vsfNotes_fr, "en", "fr");
  }

  @OnVSAction(name = "translateToEnglish")
  public void onTranslateNotesToEnglish (final VSActionEvent ae)
  {
    this.mainVS.translateNotes(this.vsfNotes_fr, this.vsfNotes_en, "fr", "en");
  }

  @OnVSAction(name = "clearNotes")
  public void onClearNotes (final VSActionEvent ae) throws ValueConversionException, FocusException
  {
    this.vsfNotes_en.set_String("");
    this.vsfNotes_fr.set_String("");
    // Focus goes to the notes field in the current interface language, English or French.
    final var fld = this.mainVS.langCode.equals("en") ? this.vsfNotes_en : this.vsfNotes_fr;
    fld.requestFocusEx(ae.getTrigger());
  }

  /**
   * Checks run in order and the first failure shows a warning and stops: not signed in, date too
   * early, year after 2024, unknown name, both notes empty, stores access denied.
   */
  @OnVSAction(name = "submit")
  public void onSubmit (final VSActionEvent ae) throws FocusException, ValueConversionException
  {
    // Check permission level
    AuthenticatedUser user = this.mainVS.authUser;
    if (user == null) {
      this.appGyro.toast(Messages.AccessDeniedNotSignIn.getText(this.appGyro), IToaster.Position.TOP_CENTER, IToaster.Direction.DOWN, IToaster.Type.WARNING);
      // Users who are not signed in are sent back to the home group instead of staying on the
      // form.
      this.mainVS.vsgHome.requestFocusEx(ae.getTrigger());
      return;
    }

    // Check parameters
    LocalDateTime dateTime = this.vsfDateTime.get_LocalDateTime();
    // The lower bound is the expedition start converted to local time; a date/time one minute
    // before it is rejected.
    if (dateTime.isBefore(DBOps.startZonedDateTime.toLocalDateTime())) {
      this.appGyro.toast("Invalid date/time: before start of expedition", IToaster.Position.TOP_CENTER, IToaster.Direction.DOWN, IToaster.Type.WARNING);
      this.vsfDateTime.requestFocusEx(ae.getTrigger());
      return;
    }
    // Only years after 2024 fail here; a 2024 date after the start passes both checks.
    if (dateTime.getYear() > 2024) {
      this.appGyro.toast("Invalid date/time: year must be 2024", IToaster.Position.TOP_CENTER, IToaster.Direction.DOWN, IToaster.Type.WARNING);
      this.vsfDateTime.requestFocusEx(ae.getTrigger());
      return;
    }
    var getTeamMemberFullName = this.vsfFullName.get_String().trim();
    boolean found = false;
    for (TeamMember tm : TeamMembers.getInstance().all.values()) {
      if (tm.name.equalsIgnoreCase(getTeamMemberFullName)) {
        found = true;
        // Ensure case is correct
        if (!getTeamMemberFullName.equals(tm.name)) {
          getTeamMemberFullName = tm.name;
          this.vsfFullName.set_String(getTeamMemberFullName);
        }
        break;
      }
    }
    if (!found) {
      this.appGyro.toast("Team member \"" + getTeamMemberFullName + "\" is not found", IToaster.Position.TOP_CENTER, IToaster.Direction.DOWN, IToaster.Type.WARNING);
      this.vsfFullName.requestFocusEx(ae.getTrigger());
      return;
    }
    String notes_en = this.vsfNotes_en.get_String().trim();
    String notes_fr = this.vsfNotes_fr.get_String().trim();
    // Notes holding only spaces count as empty after trimming; one language with text is enough.
    if (notes_en.isEmpty() && notes_fr.isEmpty()) {
      this.appGyro.toast("You must fill in Notes in either English or French", IToaster.Position.TOP_CENTER, IToaster.Direction.DOWN, IToaster.Type.WARNING);
      final var fld = this.mainVS.langCode.equals("en") ? this.vsfNotes_en : this.vsfNotes_fr;
      fld.requestFocusEx(ae.getTrigger());
      return;
    }

    // verify rights to stores
    if (this.teamMember != null && this.teamMember.isStoresUserDeniedAccess(this.appGyro)) {
      return;
    }

    // create log entry
    var logEvent = new LogEntry.LogEntry_FunFact(null, user, getTeamMemberFullName, dateTime, this.geoLocation, notes_en, notes_fr);

    // The entry is handed to ILog.INFO together with the message.
    ILog.INFO(getClass(), "New Fun Fact LogEntry created by " + user.userName + " for " + getTeamMemberFullName, logEvent);

    // On success, focus moves to the team group and a confirmation toast follows.
    this.mainVS.vsgTeam.requestFocusEx(ae.getTrigger());
    this.appGyro.toast("Fun Fact successfully added", IToaster.Position.TOP_CENTER, IToaster.Direction.DOWN, IToaster.Type.MESSAGE);
  }
}
