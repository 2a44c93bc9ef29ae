package com.galvedor.device.settings;

import java.util.HashSet;

/**
 * Most frequently used native Settings
 */
public enum Settings_Android implements INativeSetting {

  /**
   * Settings for accessibility modules.
   */
  Accessibility("accessibility", "Settings for accessibility modules."),
  /**
   * Creation of a new account.
   */
  AddAccount("account", "Creation of a new account."),
  /**
   * Settings to allow entering/exiting airplane mode.
   */
  AirplainMode("airplane_mode", "Settings to allow entering/exiting airplane mode."),
  /**
   * Details about the application such as Notifications, Permissions.
   */
  AppSettings("application_details", "Details about the application such as Notifications, Permissions."),
  /**
   * Settings to allow configuration of application development-related settings.
   */
  AppDevelopment("application_development", "Settings to allow configuration of application development-related settings."),
  /**
   * Settings to allow configuration of application-related settings (All apps).
   */
  AllApps("application", "Settings to allow configuration of application-related settings (All apps)."),
  /**
   * Screen for controlling which apps can ignore battery optimizations.
   */
  BatteryOptimization("battery_optimization", "Screen for controlling which apps can ignore battery optimizations."),
  /**
   * Settings to allow configuration of Bluetooth and Connected devices.
   */
  Bluetooth("bluetooth", "Settings to allow configuration of Bluetooth and Connected devices."),
  /**
   * Settings for video captioning.
   */
  Captioning("captioning", "Settings for video captioning."),
  /**
   * Settings to allow configuration of cast endpoints.
   */
  Cast("cast", "Settings to allow configuration of cast endpoints."),
  /**
   * Settings to allow configuration of date and time.
   */
  Date("date", "Settings to allow configuration of date and time."),
  /**
   * Settings to allow configuration of display.
   */
  Display("display", "Settings to allow configuration of display."),
  /**
   * Show Daydream or Screen saver settings.
   */
  Dream("dream", "Show Daydream or Screen saver settings."),
  /**
   * Home selection settings.
   */
  Home("home", "Home selection settings."),
  /**
   * Settings to configure input methods, in particular allowing the user to enable input methods.
   */
  Keyboard("keyboard", "Settings to configure input methods, in particular allowing the user to enable input methods."),
  /**
   * Settings to enable/disable input method subtypes.
   */
  KeyboardSubtype("keyboard_subtype", "Settings to enable/disable input method subtypes."),
  /**
   * Settings to allow configuration of locale.
   */
  Locale("locale", "Settings to allow configuration of locale."),
  /**
   * Settings to allow configuration of current location sources.
   */
  Location("location", "Settings to allow configuration of current location sources."),
  /**
   * Settings to manage All apps.
   */
  ManageAllApps("manage_all_applications", "Settings to manage All apps."),
  /**
   * Settings to manage installed applications.
   */
  ManageApps("manage_applications", "Settings to manage installed applications."),
  /**
   * Storage settings and memory card.
   */
  MemoryCard("memory_card", "Storage settings and memory card."),
  /**
   * Contactless payments or NFC Tap &amp; Pay settings.
   */
  ContactlessPayments("nfc_payment", "Contactless payments or NFC Tap &amp; Pay settings."),
  /**
   * NFC settings.
   */
  NFCSettings("nfc_settings", "NFC settings."),
  /**
   * Notifications for the app.
   */
  Notifications("notification_id", "Notifications for the app."),
  /**
   * Top level print settings.
   */
  Print("print", "Top level print settings."),
  /**
   * Settings to allow configuration of privacy options.
   */
  Privacy("privacy", "Settings to allow configuration of privacy options."),
  /**
   * Settings for global search.
   */
  Search("search", "Settings for global search."),
  /**
   * Settings to allow configuration of security and location privacy.
   */
  Security("security", "Settings to allow configuration of security and location privacy."),
  /**
   * System settings.
   */
  Settings("settings", "System settings."),
  /**
   * Regulatory information screen for the device.
   */
  RegulatoryLabels("show_regulatory_info", "Regulatory information screen for the device."),
  /**
   * Settings to configure Sound & vibration.
   */
  Sound("sound", "Settings to configure Sound & vibration."),
  /**
   * Settings for internal storage.
   */
  Storage("storage", "Settings for internal storage."),
  /**
   * Play Store page of the current application.
   */
  Store("store", "Play Store page of the current application."),
  /**
   * Settings for Password &amp; accounts along with Sync settings.
   */
  Sync("sync", "Settings for Password & accounts along with Sync settings."),
  /**
   * Settings to control Usage access.
   */
  UsageAccess("usage", "Settings to control Usage access."),
  /**
   * Personal dictionary for the user input.
   */
  UserDictionary("user_dictionary", "Personal dictionary for the user input."),
  /**
   * Digital assistant app: configure input methods, allow user input methods configuration.
   */
  DigitalAssistant("voice_input", "Digital assistant app: configure input methods, allow user input methods configuration."),
  /**
   * Internet: Wi-Fi and Network preferences.
   */
  WiFi("wifi", "Internet: Wi-Fi and Network preferences."),
  /**
   * Network preferences for Wi-Fi.
   */
  WiFiNetworks("wifi_ip", "Network preferences for Wi-Fi."),
  /**
   * Network &amp; internet, configurations such as Wi-Fi, Hotspots and VPN.
   */
  Wireless("wireless", "Network & internet, configurations such as Wi-Fi, Hotspots and VPN.");



  /**
   * This string identifies the setting through getNativeOp_Android and is the key looked up by
   * isValid.
   */
  private final String nativeOp;

  /**
   * The generic description of the setting.
   */
  public final String description;

  private static final HashSet<String> validNativeOps;

  static {
    // The static block runs only after every enum constant has been built, so values() is complete
    // here. The constructor could not add to the set, because the set is still unassigned while
    // the constants are constructed.
    Settings_Android[] all = values();
    // Sized to the number of constants. A repeated nativeOp string would just collapse to one
    // entry.
    validNativeOps = new HashSet<>(all.length);

    for (Settings_Android settings : all) {
      Settings_Android.validNativeOps.add(settings.nativeOp);
    }
    // Now all native settings have been added.
  }

  private Settings_Android(String nativeOp, String description) {
    this.nativeOp = nativeOp;
    this.description = description;
  }

  @Override
  public int getType() {
    // Type 1 marks Android settings. isValid here also accepts type 0, while Settings_iOS uses
    // type 2.
    return 1;
  }

  @Override
  public String getNativeOp_Android() {
    return this.nativeOp;
  }

  @Override
  public String toString() {
    // For example WiFi prints as "com.galvedor.device.settings.Settings_Android[wifi]".
    return this.getClass().getName() + "[" + this.nativeOp + "]";
  }

  /**
   * Checks if the specified native settings is a valid Android one, also accepting
   * settings of type <code>0</code>.
   *
   * @param settings The settings to check.
   * @return Returns <code>true</code> if the settings corresponds to a known Android native setting.
   */
  public static boolean isValid(INativeSetting settings) {
    // A null argument throws NullPointerException. The type is checked first, so an iOS setting
    // (type 2) is rejected even when its string also appears here, such as "bluetooth". A type 0
    // setting passes only if its Android op string is one of the listed ones.
    int type = settings.getType();

    return ((type == 1 || type == 0)
        && Settings_Android.validNativeOps.contains(settings.getNativeOp_Android()));
  }

}
