/*
 * Defines the fixed set of UI themes, with their CSS files and priorities, and splits them into
 * desktop and mobile groups. Each theme's enum ordinal is one bit of an int mask, so a set of
 * themes is stored as a mask. The static initializer builds lookup tables from every valid desktop
 * or mobile mask to a space-separated name string and to a Name array. toMask, maskToString and
 * maskToNames convert between arrays, masks and strings, and -1 (or a null array) stands for "all
 * themes". parseNames turns a user-supplied name list into a Name array.
 */
package com.galvedor.prop.ui.device;

import com.galvedor.ILog;
import com.galvedor.SystemConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.StringTokenizer;

public class UIThemes {

    /**
     * Shared empty result, stored in both mask-to-names tables under mask 0.
     */
    public static final Name[] NONE = new Name[0];

    public static final Name[] FLAT = { Name.DESKTOP_FLAT };

    /**
     * Each constant's ordinal is its bit in the masks built below, so the order of the constants
     * fixes every mask value.
     */
    public enum Name {

        DESKTOP_FLAT( "flat", "Flat", false, 6, "T/flat/flat.css", "T/flat/flat_rtl.css", "T/flat/dgrid/flat.css" ),

        DESKTOP_DBOOTSTRAP( "dbootstrap", "Bootstrap", false, 5 ),

        MOBILE_IOS_7( "ios7", "iOS", true, 17, "M/ios7/ios7.css", "M/ios7/ios7_rtl.css" );

        public final String name;

        public final String description;

        public boolean isMobile;

        private final String[] shortCSS;

        private String[] fullPathCSSCache;

        public final int priority;

        /**
         * shortCSS may be empty, as for DESKTOP_DBOOTSTRAP, whose CSS lists then have length 0.
         */
        private Name( String name, String description, boolean isMobile, int priority, String... shortCSS ) {
            this.name = name;
            this.description = description;
            this.isMobile = isMobile;
            this.priority = priority;
            this.shortCSS = shortCSS;
        }

        /**
         * Return an array of CSS files, in the short notation resolved by { Name.getFullPathCSS() }
         */
        public String[] getShortCSS() {
            return shortCSS;
        }

        /**
         * Return an array of CSS files, with absolute paths.
         * The root is /$dojo.root$/ in development mode, else /$release.dojo.root$/.
         *  - paths beginning with "T" are placed under the root's "themes" folder
         *  - paths beginning with "M" are placed under /dojox/mobile/themes
         *  - paths beginning with "G" are placed under /dgrid/css/skins
         *  - paths beginning with "D" are placed under /dijit/themes
         *  - other paths are kept as they are
         */
        public String[] getFullPathCSS() {
            String[] result = fullPathCSSCache;
            if ( result == null ) {
                int n = shortCSS.length;
                result = new String[n];
                for ( ; --n >= 0; ) {
                    String path, entry = shortCSS[n];
                    // The root is chosen again for each entry, from the development-mode flag as
                    // it reads at call time.
                    String root = SystemConfig.isDevelopmentMode ? "/$dojo.root$/" : "/$release.dojo.root$/";
                    // The first character picks the folder and is dropped, so each entry must be
                    // non-empty. For example, "T/flat/flat.css" in development mode becomes
                    // "/$dojo.root$/themes/flat/flat.css".
                    switch ( entry.charAt( 0 ) ) {
                        case 'T':
                            path = root + "themes" + entry.substring( 1 );
                        break;
                        case 'M':
                            path = root + "/dojox/mobile/themes" + entry.substring( 1 );
                        break;
                        case 'G':
                            path = root + "/dgrid/css/skins" + entry.substring( 1 );
                        break;
                        case 'D':
                            path = root + "/dijit/themes" + entry.substring( 1 );
                        break;
                        default:
                            path = entry;
                    }
                    result[n] = path;
                }
            }
            return result;
        }

    };

    // keep only unique theme names
    private static final HashMap<String, Name> themesByName;

    /**
     * Arrays keep enum declaration order, because they are filled while iterating Name.values().
     */
    static final Name[] desktopThemes, mobileThemes;

    /**
     * With the current constants, desktopThemeMask is 0b011 = 3 (ordinals 0 and 1) and
     * mobileThemeMask is 0b100 = 4 (ordinal 2).
     */
    static final int desktopThemeMask, mobileThemeMask;

    /**
     * Keyed by mask; 0 maps to "", -1 to "*", and every non-zero subset of desktopThemeMask maps
     * to its space-separated theme names.
     */
    private static final HashMap<Integer, String> desktopMaskToString = new HashMap<>();

    private static final HashMap<Integer, Name[]> desktopMaskToNames = new HashMap<>();

    private static final HashMap<Integer, String> mobileMaskToString = new HashMap<>();

    private static final HashMap<Integer, Name[]> mobileMaskToNames = new HashMap<>();

    static {
        int n = Name.values().length;
        ArrayList<Name> desktop = new ArrayList<>( n );
        ArrayList<Name> mobile = new ArrayList<>( n );
        themesByName = new HashMap<>( n );
        // Theme names are unique keys, so a later constant with the same name would replace an
        // earlier one.
        for ( Name name: Name.values() ) {
            themesByName.put( name.name, name );
            if ( name.isMobile ) {
                mobile.add( name );
            } else {
                desktop.add( name );
            }
        }
        desktopThemes = desktop.toArray( new Name[desktop.size()] );
        int mask = 0;
        for ( Name name: desktopThemes ) {
            mask |= 1 << name.ordinal();
        }
        desktopThemeMask = mask;

        mobileThemes = mobile.toArray( new Name[mobile.size()] );
        mask = 0;
        for ( Name name: mobileThemes ) {
            mask |= 1 << name.ordinal();
        }
        mobileThemeMask = mask;

        StringBuilder sb = new StringBuilder( 256 );
        desktopMaskToString.put( 0, "" );
        desktopMaskToString.put( -1, "*" );
        desktopMaskToNames.put( 0, UIThemes.NONE );
        // Every integer up to the group mask is tried, and only subsets are kept. For desktop,
        // masks 1, 2 and 3 give "flat", "dbootstrap" and "flat dbootstrap".
        for ( mask = 0x1; mask <= desktopThemeMask; mask++ ) {
            // Holds only when mask sets no bit outside the group, which skips masks that mix in
            // other themes' bits.
            if ( mask == (mask & desktopThemeMask) ) {
                int n2 = 0;
                sb.setLength( 0 );
                for ( Name name: desktopThemes  ) {
                    if ( (mask & (1 << name.ordinal())) != 0 ) {
                        // n2 counts the matching themes, so a space goes only between names and
                        // the array below gets the exact length.
                        if ( n2++ > 0 ) {
                            sb.append( ' ' );
                        }
                        sb.append( name.name );
                    }
                }
                String key = sb.toString();
                desktopMaskToString.put( mask, key );
                // A second pass fills the array in the same order as the string, so both tables
                // agree for each mask.
                UIThemes.Name[] names = new UIThemes.Name[n2];
                n2 = 0;
                for ( Name name: desktopThemes  ) {
                    if ( (mask & (1 << name.ordinal())) != 0 ) {
                        names[n2++] = name;
                    }
                }
                desktopMaskToNames.put( mask, names );
            }
        }
        mobileMaskToString.put( 0, "" );
        mobileMaskToString.put( -1, "*" );
        mobileMaskToNames.put( 0, UIThemes.NONE );
        // For mobile, the masks 1 to 4 are tried but only 4 is a subset, giving "ios7".
        for ( mask = 0x1; mask <= mobileThemeMask; mask++ ) {
            if ( mask == (mask & mobileThemeMask) ) {
                int n2 = 0;
                sb.setLength( 0 );
                for ( Name name: mobileThemes  ) {
                    if ( (mask & (1 << name.ordinal())) != 0 ) {
                        if ( n2++ > 0 ) {
                            sb.append( ' ' );
                        }
                        sb.append( name.name );
                    }
                }
                String key = sb.toString();
                mobileMaskToString.put( mask, key );
                UIThemes.Name[] names = new UIThemes.Name[n2];
                n2 = 0;
                for ( Name name: mobileThemes  ) {
                    if ( (mask & (1 << name.ordinal())) != 0 ) {
                        names[n2++] = name;
                    }
                }
                mobileMaskToNames.put( mask, names );
            }
        }
    }

    public static final Name[] DEFAULT_DESKTOP_NAMES = new Name[] { Name.DESKTOP_FLAT, Name.DESKTOP_DBOOTSTRAP };

    public static final Name DEFAULT_DESKTOP_NAME = Name.DESKTOP_FLAT;

    public static final Name DEFAULT_MOBILE_NAME = Name.MOBILE_IOS_7;

    public static Name[] getAllDesktopThemes() {
        return desktopThemes;
    }

    public static Name[] getAllMobileThemes() {
        return mobileThemes;
    }

    public static Name getTheme( String name ) {
        return themesByName.get( name );
    }

    /**
     * Returns null for "*", "all" or "any" (case-insensitive for the words), and also when no
     * token matches a theme. s must not be null. An empty or blank string gives an empty array.
     */
    public static Name[] parseNames( String s ) {
        Name[] result;
        if ( s.equals( "*" ) || s.equalsIgnoreCase( "all" ) || s.equalsIgnoreCase( "any" ) ) {
            result = null;
        } else {
            StringTokenizer t = new StringTokenizer( s, " " );
            int n = t.countTokens(), i = n;
            result = new Name[n];
            for ( int j = 0; j < n; j++ ) {
                String s0 = t.nextToken();
                Name name = getTheme( s0 );
                result[j] = name;
                // Unknown tokens leave a null slot, and i counts the slots that are filled.
                if ( name == null ) {
                    i--;
                    // Names in knownThemeNames are dropped quietly, and others log a warning.
                    if ( !knownThemeNames.contains( s0 ) ) {
                        ILog.WARNING( UIThemes.class, "Theme name \"" + s0 + "\" ignored" );
                    }
                }
            }
            if ( i < n ) {
                if ( i == 0 ) {
                    result = null;
                } else {
                    Name[] result2 = new Name[i];
                    // Compacts by copying non-null entries in order. For "flat foo ios7", [FLAT,
                    // null, MOBILE_IOS_7] becomes [FLAT, MOBILE_IOS_7].
                    for ( int i0 = 0, j = 0; i0 < i; j++ ) {
                        if ( (result2[i0] = result[j]) != null ) {
                            i0++;
                        }
                    }
                    result = result2;
                }
            }
        }
        return result;
    }

    public static String[] getShortCSS( String name ) {
        Name theme = themesByName.get( name );
        return theme != null ? theme.getShortCSS() : null;
    }

    public static String[] getFullPathCSS( String name ) {
        Name theme = themesByName.get( name );
        return theme != null ? theme.getFullPathCSS() : null;
    }

    /**
     * A null names means every theme of the requested kind. Entries of the other kind are skipped,
     * and the result is null if none match.
     */
    public static Name getPrioritized( boolean isMobile, UIThemes.Name[] names ) {
        if ( names == null ) {
            names = isMobile ? mobileThemes : desktopThemes;
        }
        Name prioritized = null;
        for ( UIThemes.Name name: names ) {
            if ( name.isMobile == isMobile ) {
                if ( prioritized == null ) {
                    prioritized = name;
                } else if ( name.priority > prioritized.priority ) {
                    prioritized = name;
                }
            }
        }
        return prioritized;
    }

    /**
     * A null variant gives -1, the "all" mask. Otherwise every item must be non-null and of the
     * requested kind, or an exception is thrown.
     */
    static int toMask( Name[] variant, boolean mobile ) {
        int result;
        if ( variant == null ) {
            result = -1;
        } else {
            result = 0;
            for ( UIThemes.Name name: variant ) {
                if ( name == null ) {
                    throw new NullPointerException( mobile ? "mobile theme item is null" : "desktop theme item is null" );
                }
                if ( name.isMobile != mobile ) {
                    throw new IllegalArgumentException( "Theme name '" + name.description + "' is of wrong type: it must be of " + (mobile ? "mobile" : "desktop") + " type" );
                }
                // For example, [DESKTOP_FLAT, DESKTOP_DBOOTSTRAP] gives 1 | 2 = 3.
                result |= 1 << name.ordinal();
            }
        }
        return result;
    }

    /**
     * Accepts -1, 0 and subset masks built in the static block; any other value throws
     * InternalError.
     */
    static String maskToString( int mask, boolean mobile ) {
        String result = mobile ? mobileMaskToString.get( mask ) : desktopMaskToString.get( mask );
        if ( result == null ) {
            throw new InternalError( "Unknown " + (mobile ? "mobile" : "desktop") + " " + mask + ")" );
        }
        return result;
    }

    static UIThemes.Name[] maskToNames( int mask, boolean mobile ) {
        UIThemes.Name[] result;
        // Any negative mask, including -1 from toMask(null), gives null, which means all themes,
        // just as parseNames and getPrioritized read null.
        if ( mask < 0 ) {
            result = null;
        } else {
            result = mobile ? mobileMaskToNames.get( mask ) : desktopMaskToNames.get( mask );
            if ( result == null ) {
                throw new InternalError( "Unknown " + (mobile ? "mobile" : "desktop") + " " + mask + ")" );
            }
        }
        return result;
    }

    // other theme names that parseNames ignores without a warning
    private final static Set<String> knownThemeNames = Set.of(
        "claro", "nihilo", "soria", "tundra", "generic",
        "android", "blackberry", "ipad", "iphone", "holodark", "hololight", "windows", "winlight");

}
