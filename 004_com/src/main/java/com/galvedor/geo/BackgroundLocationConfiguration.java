package com.galvedor.geo;

/**
 * Configuration of the background location tracking of a client device.
 */
public class BackgroundLocationConfiguration {
}
