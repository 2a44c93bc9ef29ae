package com.galvedor.device.settings;

/**
 * Native settings available on both Android and iOS devices.
 */
public enum CommonSettings implements INativeSetting {

  /**
   * Settings of the application, such as Notifications and Permissions.
   */
  AppSettings(Settings_Android.AppSettings, Settings_iOS.AppSettings, "Settings of the application, such as Notifications and Permissions."),
  /**
   * Bluetooth settings.
   */
  Bluetooth(Settings_Android.Bluetooth, Settings_iOS.Bluetooth, "Bluetooth settings."),
  /**
   * Date and time settings.
   */
  Date(Settings_Android.Date, Settings_iOS.Date, "Date and time settings."),
  /**
   * Keyboard settings.
   */
  Keyboard(Settings_Android.Keyboard, Settings_iOS.Keyboard, "Keyboard settings."),
  /**
   * Language and region settings.
   */
  Locale(Settings_Android.Locale, Settings_iOS.Locale, "Language and region settings."),
  /**
   * Notifications for the app.
   */
  Notifications(Settings_Android.Notifications, Settings_iOS.Notifications, "Notifications for the app."),
  /**
   * Privacy settings.
   */
  Privacy(Settings_Android.Privacy, Settings_iOS.Privacy, "Privacy settings."),
  /**
   * Search settings.
   */
  Search(Settings_Android.Search, Settings_iOS.Search, "Search settings."),
  /**
   * System settings.
   */
  Settings(Settings_Android.Settings, Settings_iOS.Settings, "System settings."),
  /**
   * Sound settings.
   */
  Sound(Settings_Android.Sound, Settings_iOS.Sound, "Sound settings."),
  /**
   * Storage settings.
   */
  Storage(Settings_Android.Storage, Settings_iOS.Storage, "Storage settings."),
  /**
   * The store: Play Store page of the application on Android, App Store settings on iOS.
   */
  Store(Settings_Android.Store, Settings_iOS.Store, "The store: Play Store page of the application on Android, App Store settings on iOS."),
  /**
   * Wi-Fi settings.
   */
  WiFi(Settings_Android.WiFi, Settings_iOS.WiFi, "Wi-Fi settings.");



  private final Settings_Android android;

  private final Settings_iOS iOS;

  public final String description;

  private CommonSettings(Settings_Android android, Settings_iOS iOS, String description) {
    this.android = android;
    this.iOS = iOS;
    this.description = description;
  }

  @Override
  public int getType() {
    return 0;
  }

  @Override
  public String getNativeOp_Android() {
    return this.android.getNativeOp_Android();
  }

  @Override
  public String getNativeOp_iOS() {
    return this.iOS.getNativeOp_iOS();
  }

  @Override
  public String toString() {
    return this.getClass().getName() + "[" + this.getNativeOp_Android() + "," + this.getNativeOp_iOS() + "]";
  }
}
