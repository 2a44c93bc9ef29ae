package com.galvedor.device.settings;

import java.util.HashSet;

/**
 * Most frequently used native Settings
 */
public enum Settings_iOS implements INativeSetting {

  /**
   * Settings > General > About.
   */
  About("about", "Settings > General > About."),
  /**
   * Application Settings.
   */
  AppSettings("application_details", "Application Settings."),
  /**
   * Settings > Battery.
   */
  Battery("battery", "Settings > Battery."),
  /**
   * Settings > Bluetooth.
   */
  Bluetooth("bluetooth", "Settings > Bluetooth."),
  /**
   * Settings > iCloud.
   */
  ICloud("castle", "Settings > iCloud."),
  /**
   * Settings > General > Date &amp; Time.
   */
  Date("date", "Settings > General > Date & Time."),
  /**
   * Settings > FaceTime.
   */
  Facetime("facetime", "Settings > FaceTime."),
  /**
   * Settings > General > Keyboard.
   */
  Keyboard("keyboard", "Settings > General > Keyboard."),
  /**
   * Settings > General > Keyboard > Keyboards.
   */
  Keyboards("keyboards", "Settings > General > Keyboard > Keyboards."),
  /**
   * Settings > General > Language &amp; Region.
   */
  Locale("locale", "Settings > General > Language & Region."),
  /**
   * Settings > Privacy > Location Services (in newer versions of iOS).
   */
  Locations("locations", "Settings > Privacy > Location Services (in newer versions of iOS)."),
  /**
   * Settings > Privacy > Tracking (iOS 14+).
   */
  Tracking("tracking", "Settings > Privacy > Tracking (iOS 14+)."),
  /**
   * Settings > Cellular or Mobile Data.
   */
  MobileData("mobile_data", "Settings > Cellular or Mobile Data."),
  /**
   * Settings > Notes.
   */
  Notes("notes", "Settings > Notes."),
  /**
   * Settings > Notifications.
   */
  Notifications("notification_id", "Settings > Notifications."),
  /**
   * Settings > Wallet &amp; Apple Pay (in older iOS called &quot;Passbook&quot;).
   */
  Wallet("passbook", "Settings > Wallet & Apple Pay (in older iOS called \"Passbook\")."),
  /**
   * Settings > Phone.
   */
  Phone("phone", "Settings > Phone."),
  /**
   * Settings > Photo &amp; Camera.
   */
  Photos("photos", "Settings > Photo & Camera."),
  /**
   * Settings > Privacy.
   */
  Privacy("privacy", "Settings > Privacy."),
  /**
   * Settings > General > Reset.
   */
  Reset("reset", "Settings > General > Reset."),
  /**
   * Settings > Sounds > Ringtone.
   */
  Ringtone("ringtone", "Settings > Sounds > Ringtone."),
  /**
   * Settings > Siri &amp; Search.
   */
  Search("search", "Settings > Siri & Search."),
  /**
   * Settings > General, or latest settings view.
   */
  Settings("settings", "Settings > General, or latest settings view."),
  /**
   * Settings > Sounds &amp; Haptics.
   */
  Sound("sound", "Settings > Sounds & Haptics."),
  /**
   * Settings > General > Software Update.
   */
  SoftwareUpdate("software_update", "Settings > General > Software Update."),
  /**
   * Settings > iCloud > Manage Storage.
   */
  Storage("storage", "Settings > iCloud > Manage Storage."),
  /**
   * Settings > App Store.
   */
  Store("store", "Settings > App Store."),
  /**
   * Settings > Touch/Face ID &amp; Passcode.
   */
  Touch("touch", "Settings > Touch/Face ID & Passcode."),
  /**
   * Settings > Wallpaper.
   */
  Wallpaper("wallpaper", "Settings > Wallpaper."),
  /**
   * Settings > Wi-Fi.
   */
  WiFi("wifi", "Settings > Wi-Fi.");



  private final String nativeOp;

  /**
   * The generic description of the setting.
   */
  public final String description;

  /**
   * Holds every nativeOp string of this enum, filled once in the static block below.
   */
  private static final HashSet<String> validNativeOps;

  static {
    // Runs after all constants exist, so values() lists them all. The constructor cannot fill the
    // set because it is not yet assigned when the constants are built.
    Settings_iOS[] all = values();
    validNativeOps = new HashSet<>(all.length);

    for (Settings_iOS settings : all) {
      Settings_iOS.validNativeOps.add(settings.nativeOp);
    }
    // Now all native settings have been added.
  }

  private Settings_iOS(String nativeOp, String description) {
    this.nativeOp = nativeOp;
    this.description = description;
  }

  @Override
  public int getType() {
    // Type 2 marks iOS settings. isValid here also accepts type 0, while Settings_Android uses
    // type 1.
    return 2;
  }

  @Override
  public String getNativeOp_iOS() {
    return this.nativeOp;
  }

  @Override
  public String toString() {
    return this.getClass().getName() + "[" + this.nativeOp + "]";
  }

  /**
   * Checks if the specified native settings is a valid iOS one, also accepting
   * settings of type <code>0</code>.
   *
   * @param settings The settings to check.
   * @return Returns <code>true</code> if the settings corresponds to a known iOS native setting.
   */
  public static boolean isValid(INativeSetting settings) {
    // A null argument throws NullPointerException. An Android setting (type 1) is rejected even
    // when its string also appears here, such as "wifi". A type 0 setting passes only if its iOS
    // op string is listed.
    int type = settings.getType();

    return ((type == 2 || type == 0)
        && Settings_iOS.validNativeOps.contains(settings.getNativeOp_iOS()));
  }
}
