/*
 * Keeps a registry of named device selectors, each an IMatchDescription keyed by an ID such as
 * "cap-touch" or "os-iOS", and evaluates them against a client's EnvProps. The static blocks run
 * in the order written and fill MATCHERS; match, getDescription, exists and getMap only read it
 * afterwards. Helper methods pull the user agent and platform from the client environment and
 * store parsed results in the EnvProps value cache under short keys, so repeated matchers on the
 * same client parse once. getInfoProvider exposes per-client string and numeric values with their
 * own memoization. getSelectorMatch runs every non-size, non-orientation matcher against a bare
 * user agent and returns a text report.
 */
package com.galvedor.selector;

import com.ibm.icu.text.Collator;
import com.galvedor.ILog;
import com.galvedor.Size;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.PropTypeException;

import io.github.mngsk.devicedetector.Detection;
import io.github.mngsk.devicedetector.DeviceDetector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ua_parser.CachingParser;
import ua_parser.Client;

// *************************************************************************************************
// *************************************************************************************************
/**
 * Provides device selector matching
 */
// *************************************************************************************************
// *************************************************************************************************
public class DeviceMatch {

    /**
     * Maps selector ID to matcher. It is filled only by this class's static blocks, and a later
     * put with an existing ID replaces the earlier matcher.
     */
    private static final Map<String,IMatchDescription> MATCHERS = new HashMap<>();

    /**
     * Built with bots, cameras, consoles, media players, portable media players, feed readers and
     * libraries switched off; every client and the test report share this one detector.
     */
    private static final DeviceDetector DEVICE_DETECTOR = new DeviceDetector.DeviceDetectorBuilder().disableBots().disableCameras()
            .disableConsoles().disableMediaPlayers().disablePortableMediaPlayers().disableFeedReaders()
            .disableLibraries().build();

    /**
     * Shared ua-parser instance; the caching parser keeps results for user agents it has already
     * parsed, which matters for isAndroid and isWinPhone, which call it without going through the
     * EnvProps cache.
     */
    private static final CachingParser UA_PARSER = new CachingParser();


    // ---------------------------------------------------------------------------------------------
    /**
     * Capability matcher
     */
    static {
        // Each capability selector wraps one ClientCapability value; the ID strings are the
        // selector names looked up by match and must match exactly, including case, as in
        // "cap-GPS".
        MATCHERS.put("cap-battery", new CapabilityMatch(EnvProps.ClientCapability.Battery));
        MATCHERS.put("cap-contacts", new CapabilityMatch(EnvProps.ClientCapability.Contacts));
        MATCHERS.put("cap-compass", new CapabilityMatch(EnvProps.ClientCapability.Compass));
        MATCHERS.put("cap-camera", new CapabilityMatch(EnvProps.ClientCapability.Camera));
        MATCHERS.put("cap-GPS", new CapabilityMatch(EnvProps.ClientCapability.GPS));
        MATCHERS.put("cap-touch", new CapabilityMatch(EnvProps.ClientCapability.Touch));
        MATCHERS.put("cap-mouse", new CapabilityMatch(EnvProps.ClientCapability.Mouse));
        MATCHERS.put("cap-pen", new CapabilityMatch(EnvProps.ClientCapability.Pen));
        MATCHERS.put("cap-motion", new CapabilityMatch(EnvProps.ClientCapability.Motion));
        MATCHERS.put("cap-microphone", new CapabilityMatch(EnvProps.ClientCapability.Microphone));
        MATCHERS.put("cap-videocapture", new CapabilityMatch(EnvProps.ClientCapability.VideoCapture));
        MATCHERS.put("cap-sound", new CapabilityMatch(EnvProps.ClientCapability.Sound));
        MATCHERS.put("cap-speechRecognition", new CapabilityMatch(EnvProps.ClientCapability.SpeechRecognition));
        MATCHERS.put("cap-speechSynthesis", new CapabilityMatch(EnvProps.ClientCapability.SpeechSynthesis));
        MATCHERS.put("cap-vibration", new CapabilityMatch(EnvProps.ClientCapability.Vibration));
        MATCHERS.put("cap-phone", new CapabilityMatch(EnvProps.ClientCapability.Phone));
        // Orientation comes from the screen size alone: width >= height counts as landscape, so a
        // square 800 x 800 screen is landscape and never portrait. An exception from getScreenSize
        // propagates to match, which logs it and returns false.
        MATCHERS.put("orient-landscape", new PropsMatch("Landscape orientation", (envProps) -> {
            Size size = getScreenSize(envProps);
            return size.width >= size.height;
        }));
        MATCHERS.put("orient-portrait", new PropsMatch("Portrait orientation", (envProps) -> {
            Size size = getScreenSize(envProps);
            return size.width < size.height;
        }));
    }


    // ---------------------------------------------------------------------------------------------
    /**
     * Size matcher
     */
    private static void addSizeDescription(final String marker, String description) {
        // The marker passed to SizeMatch is also the map key, so the two are always the same
        // string.
        MATCHERS.put(marker, new SizeMatch(description, marker));
    }

    static {
        addSizeDescription("size-generic-small", "\"Small\" display (smaller than tabloid, typically phones, apect ratio > 16:10)"); 
        addSizeDescription("size-generic-tabloid", "Tablet displays (500 x 800 in portrait/landscape or better, aspect ratio <= 16:10)");
        addSizeDescription("size-micro", "Watch display");
        // Runs after the capability, orientation and size matchers are registered, so this check
        // covers only those; detection and OS matchers are added by later static blocks. An
        // invalid matcher is only logged and stays registered.
        for (IMatchDescription mediaMatch : MATCHERS.values()) {
            if (!mediaMatch.isValid()) {
                ILog.SEVERE(DeviceMatch.class, "DeviceMatch \"" + mediaMatch.getDescription() + "\" is not valid, " +
                        "the \"DeviceMatcher.xml\" file is not synchronized with the DeviceMatch code");
            }
        }
    }


    // ---------------------------------------------------------------------------------------------
    /**
     * Device matcher
     */
    private static void addDetectionMatch(String id, DetectionMatch detectionMatch) {
        MATCHERS.put(id, detectionMatch); 
    }

    static {
        // Each detection selector applies one boolean query to a device-detector Detection; its
        // lambda receives the Detection, not the EnvProps.
        addDetectionMatch("dev-isBrowser", new DetectionMatch("Browser based device", (detection) -> detection.isBrowser()));
        addDetectionMatch("dev-isCarBrowser", new DetectionMatch("Car based Browser device", (detection) -> detection.isCarBrowser()));
        addDetectionMatch("dev-isDesktop", new DetectionMatch("Desktop system device", (detection) -> detection.isDesktop()));
        addDetectionMatch("dev-isFeaturePhone", new DetectionMatch("Feature Phone device", (detection) -> detection.isFeaturePhone()));
        addDetectionMatch("dev-isMobile", new DetectionMatch("Mobile device", (detection) -> detection.isMobile()));
        addDetectionMatch("dev-isMobileApp", new DetectionMatch("Mobile App device", (detection) -> detection.isMobileApp()));
        addDetectionMatch("dev-isNotebook", new DetectionMatch("Notebook device", (detection) -> detection.isNotebook()));
        addDetectionMatch("dev-isPhablet", new DetectionMatch("Phablet device (phone/tablet device)", (detection) -> detection.isPhablet()));
        addDetectionMatch("dev-isPIM", new DetectionMatch("PIM device (Personal Information Manager device)", (detection) -> detection.isPIM()));
        addDetectionMatch("dev-isSmartDisplay", new DetectionMatch("Smart Display device", (detection) -> detection.isSmartDisplay()));
        addDetectionMatch("dev-isSmartphone", new DetectionMatch("Smartphone device", (detection) -> detection.isSmartphone()));
        addDetectionMatch("dev-isSmartSpeaker", new DetectionMatch("Smart Speaker device", (detection) -> detection.isSmartSpeaker()));
        addDetectionMatch("dev-isTablet", new DetectionMatch("Tablet device", (detection) -> detection.isTablet()));
        addDetectionMatch("dev-isTouchEnabled", new DetectionMatch("Touch Enabled device", (detection) -> detection.isTouchEnabled()));
        addDetectionMatch("dev-isTV", new DetectionMatch("TV device", (detection) -> detection.isTV()));
        addDetectionMatch("dev-usesMobileBrowser", new DetectionMatch("Device uses a mobile browser", (detection) -> detection.usesMobileBrowser()));
    }

    // ---------------------------------------------------------------------------------------------
    /**
     * Device OS matcher
     */
    private static void addOsMatch(String id, OsMatch osMatch) {
        MATCHERS.put(id, osMatch); 
    }

    static {
        // OS selectors test a name string by prefix. Only macOS lowercases the name first, so any
        // casing of "mac" matches; the other three prefixes are case-sensitive.
        addOsMatch("os-iOS", new OsMatch("iOS device (iPhone or iPad)", (name) -> name.startsWith("iOS")));
        addOsMatch("os-Android", new OsMatch("Android device (phone or tablet)", (name) -> name.startsWith("Android")));
        addOsMatch("os-Windows", new OsMatch("Windows", (name) -> name.startsWith("Windows")));
        addOsMatch("os-macOS", new OsMatch("macOS", (name) -> name.toLowerCase(Locale.ENGLISH).startsWith("mac")));
    }

    // ---------------------------------------------------------------------------------------------
    /**
     * Match description text
     *
     * @param envProps      Client's environment properties
     * @param matchString   Match string
     * @return              Match status (match = true)
     */
    public static boolean match(EnvProps envProps, String matchString) {
        // An unknown ID, including null, gives a logged warning and false. Any exception thrown
        // while matching, such as a missing user agent or screen size, is logged and also yields
        // false, so callers cannot tell a failure from a non-match.
        try {
            IMatchDescription matcher = MATCHERS.get(matchString);
            if (matcher != null) {
                return matcher.matches(envProps);
            }
            ILog.WARNING(DeviceMatch.class, "Device match string \"" + matchString + "\" not found");
        } catch (Exception sxp) {
            ILog.WARNING(DeviceMatch.class, sxp.getMessage());
        }
        return false;
    }


// =============================================================================================
// Accessor methods
// =============================================================================================

    /**
     * Get a simple textual description of a device matcher
     *
     * @param matchString   Device match string
     * @return              Match description string
     */
    public static String getDescription(String matchString) {
        IMatchDescription matcher = MATCHERS.get(matchString);
        // Returns null for an unknown ID rather than throwing.
        return matcher != null ? matcher.getDescription() : null;
    }

    /**
     * Verify that a match ID is valid
     *
     * @param matchString   Device match string
     * @return              True if valid
     */
    public static boolean exists(String matchString) {
        return MATCHERS.containsKey(matchString);
    }

    // =============================================================================================
    /**
     * Get map of match descriptions
     *
     * @return Map (match-id/description)
     */
    public static Map<String,String> getMap() {
        // Builds a new map on each call, so callers get the descriptions without reaching the
        // matcher objects; its iteration order is not specified.
        HashMap<String,String> matchers = new HashMap<>();
        for (Map.Entry<String,IMatchDescription> entry : MATCHERS.entrySet()) {
            matchers.put(entry.getKey(), entry.getValue().getDescription());
        }
        return matchers;
    }

    private static Size getScreenSize(EnvProps envProps) throws Exception {
        return envProps.getScreenSize();
    }

    // =============================================================================================
    /**
     * Get client platform
     *
     * @return Platform as a string
     */
    private static String getPlatform(EnvProps envProps) throws Exception {
        // Any exception from the client environment lookup is swallowed and, like a null value,
        // replaced by one generic exception. A returned value is therefore never null, and the
        // original cause is not passed on.
        try {
            String platform = envProps.getClientEnv().getValue("navigator.platform");
            if (platform != null) {
                return platform;
            }
        } catch (Exception e) {
        }
        throw new Exception("Failed retrieving 'navigator.platform' string");
    }

    // =============================================================================================
    /**
     * Get client user-agent
     *
     * @return User-agent as a string
     */
    public static String getUserAgent(EnvProps envProps) throws Exception {
        // Same contract as getPlatform: a null or failed lookup of navigator.userAgent becomes one
        // generic exception, so callers never receive null.
        try {
            String ua = envProps.getClientEnv().getValue("navigator.userAgent");
            if (ua != null) {
                return ua;
            }
        } catch (Exception e) {
        }
        throw new Exception("Failed retrieving 'navigator.userAgent' string");
    }

    // =============================================================================================
    /**
     * Get parsed user-agent
     *
     * @return      Parsed user-agent
     */
    public static Client getParsedUserAgent(EnvProps ep) throws Exception {
        // The parsed client is stored in the EnvProps cache under "pua": the first call parses and
        // later calls on the same EnvProps reuse it. If getUserAgent throws, nothing is cached and
        // the next call retries. The keys "pua", "dua", "dos" and "info" share that cache with
        // different value types and must stay distinct.
        Client puaClient = ep.getCachedValue("pua", Client.class);
        if (puaClient == null) {
            String ua = DeviceMatch.getUserAgent(ep);
            puaClient = UA_PARSER.parse(ua);
            ep.setCachedValue("pua", puaClient);
        }
        return puaClient;
    }

    // =============================================================================================
    /**
     * Get device detection from clientEnv user-agent
     *
     * @return      Device detection
     */
    public static Detection getDeviceDetectionFromUserAgent(EnvProps ep) throws Exception {
        // Same caching pattern as getParsedUserAgent, under "dua", for the device-detector result.
        Detection ddClient = ep.getCachedValue("dua", Detection.class);
        if (ddClient == null) {
            String ua = DeviceMatch.getUserAgent(ep);
            ddClient = DEVICE_DETECTOR.detect(ua);
            ep.setCachedValue("dua", ddClient);
        }
        return ddClient;
    }

    // =============================================================================================
    /**
     * Get device detection operating system from clientEnv user-agent
     *
     * @return      Operating system string
     */
    public static String getDeviceDetectionOperatingSystemFromUserAgent(EnvProps ep) throws Exception {
        String ddOs = ep.getCachedValue("dos", String.class);
        if (ddOs == null) {
            // When no operating system is detected, the literal "unknown" is stored, so later
            // calls return it without running detection again; a failed detection throws before
            // anything is cached.
            ddOs = getDeviceDetectionFromUserAgent(ep).getOperatingSystem().map(os -> os.toString()).orElse("unknown");
            ep.setCachedValue("dos", ddOs);
        }
        return ddOs;
    }

    // =============================================================================================
    /**
     * Get info provider
     *
     * @return      Info provider
     */
    static IInfoProvider getInfoProvider(EnvProps ep) {
        // One provider per EnvProps, cached under "info". It captures ep, and each of its maps
        // memoizes results per ID for as long as that EnvProps holds the provider.
        IInfoProvider ip = ep.getCachedValue("info", IInfoProvider.class);
        if (ip == null) {
            ip = new IInfoProvider() {

                private final Map<String,String> stringValues = new ConcurrentHashMap<>();
                private final Map<String,Double> doubleValues = new ConcurrentHashMap<>();

                @Override
                public synchronized String getString(String id) {
                    // Results are memoized including the fallback: a failed or unknown ID is
                    // logged once, stored as "<n/a>" and never retried, so getString never returns
                    // null.
                    String value = stringValues.get(id);
                    if (value == null) {
                        try {
                            switch (id) {
                                case "ua":
                                    value = DeviceMatch.getUserAgent(ep);
                                    break;
                                case "pua/os.family":
                                    value = DeviceMatch.getParsedUserAgent(ep).os.family;
                                    break;
                                case "pua/os.major":
                                    value = DeviceMatch.getParsedUserAgent(ep).os.major;
                                    break;
                                case "ptf":
                                    value = DeviceMatch.getPlatform(ep);
                                    break;
                                case "izr.device":
                                case "izr.cordova":
                                case "izr.platform":
                                case "izr.model":
                                case "izr.version":
                                    // These IDs are read straight from the client environment
                                    // under the same key name.
                                    value = ep.getClientEnv().getValue(id);
                                    break;
                                default:
                                    // An unknown ID is logged, not thrown; value stays null and
                                    // becomes "<n/a>" below.
                                    ILog.SEVERE(IInfoProvider.class, "Invalid ID: " + id);
                                    break;
                            }
                        } catch (Exception e) {
                            ILog.SEVERE(IInfoProvider.class, "InfoProvider cannot get ID '" + id + "': " + e.getMessage());
                        }
                        if (value == null) {
                            value = "<n/a>";
                        }
                        stringValues.put(id, value);
                    }
                    return value;
                }

                @Override
                public synchronized double getValue(String id) throws NumberFormatException {
                    // Numeric values are memoized the same way, with 0.0 stored for any failure.
                    Double value = doubleValues.get(id);
                    if (value == null) {
                        try {
                            switch (id) {
                                case "iw":
                                    value = (double)ep.getScreenWidth();
                                    break;
                                case "ih":
                                    value = (double)ep.getScreenHeight();
                                    break;
                                case "lw":
                                    // lw and lh give the longer and shorter screen side whatever
                                    // the orientation, so 1080 x 1920 and 1920 x 1080 both give lw
                                    // 1920 and lh 1080.
                                    value = (double)Math.max(ep.getScreenWidth(), ep.getScreenHeight());
                                    break;
                                case "lh":
                                    value = (double)Math.min(ep.getScreenWidth(), ep.getScreenHeight());
                                    break;
                                case "ar":
                                    int w = ep.getScreenWidth(), h = ep.getScreenHeight();
                                    // The aspect ratio is the long side over the short side, so
                                    // 1080 x 1920 gives 1920 / 1080 ≈ 1.778. Division is in
                                    // double, so a zero side yields Infinity (or NaN for 0 x 0)
                                    // rather than an exception, and that value is cached.
                                    value = (double)Math.max(w, h) / (double)Math.min(w, h);
                                    break;
                                default:
                                    // Any other ID is read as a string and parsed. Because
                                    // getString returns "<n/a>" for unknown IDs, Double.valueOf
                                    // throws, the catch logs it and 0.0 is cached; getValue("xyz")
                                    // thus logs twice and returns 0.0. This call re-enters the
                                    // same monitor, which Java's synchronized allows.
                                    String stringValue = getString(id);
                                    if (stringValue == null) {
                                        throw new NumberFormatException("Value " + id + " not found");
                                    }
                                    value = Double.valueOf(stringValue);
                                    break;
                            }
                        } catch (Exception e) {
                            ILog.SEVERE(IInfoProvider.class, "InfoProvider cannot get value ID '" + id + "': " + e.getMessage());
                            value = 0.0;
                        }
                        doubleValues.put(id, value);
                    }
                    return value;
                }
            };
            ep.setCachedValue("info", ip);
        }
        return ip;
    }

    // =============================================================================================
    /**
     * Get iOS
     *
     * @return      Is iOS environment type
     */
    public static boolean isiOS(EnvProps ep) throws Exception {
        // True when navigator.platform contains "ipad" or "iphone"; throws if the platform string
        // is missing.
        String os = DeviceMatch.getPlatform(ep).toLowerCase();
        return os.contains("ipad") || os.contains("iphone");
    }

    // =============================================================================================
    /**
     * Get Android
     *
     * @return      Is Android environment type
     */
    public static boolean isAndroid(EnvProps ep) throws Exception {
        // Parses the user agent directly, not through the "pua" cache. The platform is read only
        // when the family is not Android, so a missing platform throws only in that case.
        String family = DeviceMatch.UA_PARSER.parse(DeviceMatch.getUserAgent(ep)).os.family;
        return "Android".equalsIgnoreCase(family) || DeviceMatch.getPlatform(ep).toLowerCase().contains("android");
    }

    // =============================================================================================
    /**
     * Get Windows phone
     *
     * @return      Is Windows phone environment type
     */
    public static boolean isWinPhone(EnvProps ep) throws Exception {
        Client client = DeviceMatch.UA_PARSER.parse(DeviceMatch.getUserAgent(ep));
        // Both the Windows Phone and Windows RT families count, compared without regard to case.
        return "Windows Phone".equalsIgnoreCase(client.os.family) || "Windows RT".equalsIgnoreCase(client.os.family);
    }

    // =============================================================================================
    /**
     * Get Mac
     *
     * @return      Is Mac environment type
     */
    public static boolean isMac(EnvProps ep) throws Exception {
        // A plain substring test, so any platform string containing "mac", such as "MacIntel",
        // gives true.
        return DeviceMatch.getPlatform(ep).toLowerCase().contains("mac");
    }

    // =============================================================================================
    /**
     * Get desktop
     *
     * @return      Is desktop environment type
     */
    @Deprecated
    public static boolean isDesktop(EnvProps ep) throws Exception {
        // Desktop is decided by exclusion: any iOS or Android marker in the platform or user
        // agent, an "arm" substring in the user agent, or a Windows Phone/RT family makes it
        // false. Both the platform and the user agent must be present, or it throws.
        String os = DeviceMatch.getPlatform(ep).toLowerCase();
        String ua = DeviceMatch.getUserAgent(ep).toLowerCase();
        return !os.contains("ipad") && !os.contains("iphone") &&
                !os.contains("android") && !ua.contains("android") &&
                !ua.contains("arm") &&
                !DeviceMatch.isWinPhone(ep);
    }

    // =============================================================================================
    /**
     * Test selector matches with specific User Agent
     *
     * @param userAgent     User Agent to test
     * @return              Test result (matches/mismatches)
     */
    public static String getSelectorMatch(String userAgent)  {
        // A fresh client EnvProps holding only the user agent, so matchers that need the platform,
        // screen or other client values throw and are listed under Failed rather than stopping the
        // report.
        EnvProps ep = new EnvProps(Atom.CLIENT);
        try {
            ep.getClientEnv().put("navigator.userAgent", userAgent);
        } catch (PropTypeException e) {
            ILog.SEVERE(DeviceMatch.class, "Failed creating 'navigator.userAgent' entry", e);
        }
        StringBuilder sb = new StringBuilder("User Agent = ")
                .append(userAgent)
                .append("\n\n");
        ArrayList<String> mismatches = new ArrayList<>();
        ArrayList<String> matches = new ArrayList<>();
        ArrayList<String> invalid = new ArrayList<>();
        ArrayList<String> failed = new ArrayList<>();
        // Size and orientation selectors need a screen size, which this test environment never
        // has.
        for (Map.Entry<String,IMatchDescription> entry : MATCHERS.entrySet()) {
            String id = entry.getKey();
            // Skip size and orientation selectors
            if (!id.startsWith("size-") && !id.startsWith("orient-")) {
                IMatchDescription matcher = entry.getValue();
                if (matcher.isValid()) {
                    try {
                        if (matcher.matches(ep)) {
                            matches.add(id);
                        } else {
                            mismatches.add(id);
                        }
                    } catch (Exception e) {
                        failed.add(id + ": " + e.toString());
                        ILog.WARNING(DeviceMatch.class, "Matcher \"" + id + "\" failed", e);
                    }
                } else {
                    invalid.add(id);
                }
            }
        }
        // Each list item starts on a new line with a dash surrounded by non-breaking spaces.
        String li = "\n\u00a0-\u00a0";
        // terminator stays empty until a section has been written, so the first non-empty section
        // follows the header directly and each later one is preceded by a blank line. Failed never
        // sets it because nothing follows it.
        String terminator = "";
        if (!matches.isEmpty()) {
            terminator = "\n\n";
            // Each section is sorted with an ICU Collator for the default locale before printing.
            matches.sort(Collator.getInstance());
            sb.append("Matching:");
            for (String match : matches) {
                sb.append(li).append(match);
            }
        }
        if (!mismatches.isEmpty()) {
            sb.append(terminator).append("Not matching:");
            mismatches.sort(Collator.getInstance());
            terminator = "\n\n";
            for (String mismatch : mismatches) {
                sb
                   .append(li)
                   .append(mismatch);
            }
        }
        if (!invalid.isEmpty()) {
            sb.append(terminator).append("Invalid:");
            invalid.sort(Collator.getInstance());
            terminator = "\n\n";
            for (String invalidMatch : invalid) {
                sb.append(li).append(invalidMatch);
            }
        }
        if (!failed.isEmpty()) {
            sb.append(terminator).append("Failed:");
            failed.sort(Collator.getInstance());
            for (String failedMatch : failed) {
                sb.append(li).append(failedMatch);
            }
        }

        // Crude device details to verify with
        Detection detection = DEVICE_DETECTOR.detect(userAgent);
        // The detector runs again on the raw user agent, outside the EnvProps cache, and device,
        // OS and client are appended, each "unknown" when absent; type, brand and model follow
        // only if a device was found.
        sb
           .append("\n\nDevice: ")
           .append(detection.getDevice().map(d -> d.toString()).orElse("unknown"))
           .append("\nOS: ")
           .append(detection.getOperatingSystem().map(d -> d.toString()).orElse("unknown"))
           .append("\nClient: ")
           .append(detection.getClient().map(c -> c.toString()).orElse("unknown"));
        if (detection.getDevice().isPresent()) {
            sb
              .append("\nType: ")
              .append(detection.getDevice().get().getType())
              .append("\nBrand: ")
              .append(detection.getDevice().get().getBrand().orElse("unknown"))
              .append("\nModel: ")
              .append(detection.getDevice().get().getModel().orElse("unknown"));
        }
        return sb.toString();
    }
}
