package com.galvedor;

/**
 * A temperature unit, with the suffix appended to a formatted temperature
 * (see {@link LocaleInfo#formatTemperature(double, int, TemperatureUnit)}).
 */
public enum TemperatureUnit {

  /** Degrees Celsius. */
  CELSIUS("\u00b0C"),

  /** Degrees Fahrenheit. */
  FAHRENHEIT("\u00b0F"),

  /** Kelvin. */
  KELVIN("K");

  /** The suffix appended to a temperature value, e.g. {@code "°C"}. */
  public final String suffix;

  private TemperatureUnit(String suffix) {
    this.suffix = suffix;
  }
}
