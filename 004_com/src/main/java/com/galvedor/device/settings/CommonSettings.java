package com.galvedor.device.settings;

/**
 * Native settings available on both Android and iOS devices.
 */
public enum CommonSettings implements INativeSetting {

  /**
   * Settings of the application, such as Notifications and Permissions.
   */
  AppSettings(Settings_Android.AppSettings, Settings_iOS.AppSettings),
  /**
   * Bluetooth settings.
   */
  Bluetooth(Settings_Android.Bluetooth, Settings_iOS.Bluetooth),
  /**
   * Date and time settings.
   */
  Date(Settings_Android.Date, Settings_iOS.Date),
  /**
   * Keyboard settings.
   */
  Keyboard(Settings_Android.Keyboard, Settings_iOS.Keyboard),
  /**
   * Language and region settings.
   */
  Locale(Settings_Android.Locale, Settings_iOS.Locale),
  /**
   * Notifications for the app.
   */
  Notifications(Settings_Android.Notifications, Settings_iOS.Notifications),
  /**
   * Privacy settings.
   */
  Privacy(Settings_Android.Privacy, Settings_iOS.Privacy),
  /**
   * Search settings.
   */
  Search(Settings_Android.Search, Settings_iOS.Search),
  /**
   * System settings.
   */
  Settings(Settings_Android.Settings, Settings_iOS.Settings),
  /**
   * Sound settings.
   */
  Sound(Settings_Android.Sound, Settings_iOS.Sound),
  /**
   * Storage settings.
   */
  Storage(Settings_Android.Storage, Settings_iOS.Storage),
  /**
   * The store: Play Store page of the application on Android, App Store settings on iOS.
   */
  Store(Settings_Android.Store, Settings_iOS.Store),
  /**
   * Wi-Fi settings.
   */
  WiFi(Settings_Android.WiFi, Settings_iOS.WiFi);



  private final Settings_Android android;

  private final Settings_iOS iOS;

  private CommonSettings(Settings_Android android, Settings_iOS iOS) {
    this.android = android;
    this.iOS = iOS;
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
