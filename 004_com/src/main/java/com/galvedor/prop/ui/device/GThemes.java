/*
 * Represents a set of UI themes as a device type (any, desktop, mobile, or the NONE sentinel) plus
 * one bit mask of desktop theme ordinals and one of mobile theme ordinals, where a negative mask
 * stands for all themes. The static from methods and the fromDesktop/fromMobile lookups go through
 * getOrCreate, which keeps one shared instance per type and mask pair in a synchronized cache.
 * Instances convert to and from a comma-separated text form and a binary transaction form. They
 * also support intersection, checking against a wider set, and a client string naming the themes
 * to use.
 */
package com.galvedor.prop.ui.device;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

import java.util.HashMap;
import java.util.StringTokenizer;

public class GThemes implements Cloneable {

    /**
     * Filled by the static block below: each desktop theme maps to a DESKTOP set holding only that
     * theme, and each mobile theme maps to a MOBILE set holding all desktopThemes plus that one
     * mobile theme.
     */
    private static final HashMap<UIThemes.Name, GThemes> desktopByName = new HashMap<>();
    private static final HashMap<UIThemes.Name, GThemes> mobileByName = new HashMap<>();

    /**
     * Keyed by the packed value computed in getOrCreate; key 0 belongs to NONE, whose type -2
     * packs to 0 with both masks empty.
     */
    private static final HashMap<Integer, GThemes> cacheByKey = new HashMap<>();

    static {
        for (UIThemes.Name desktopTheme : UIThemes.desktopThemes) {
            desktopByName.put(desktopTheme, GThemes.from(GThemes.DESKTOP, new UIThemes.Name[]{desktopTheme}, new UIThemes.Name[0]));
        }
        for (UIThemes.Name mobileTheme : UIThemes.mobileThemes) {
            mobileByName.put(mobileTheme, GThemes.from(GThemes.MOBILE, UIThemes.desktopThemes, new UIThemes.Name[]{mobileTheme}));
        }
    }

    public static final int ANY = -1;
    public static final int DESKTOP = 0;
    public static final int MOBILE = 1;
    public static final GThemes NONE;

    static {
        // ANY - 1 is -2, a type no other set uses; checks such as type != NONE.type rely on that.
        NONE = new GThemes(ANY - 1, 0, 0);
        cacheByKey.put(0, NONE);
    }

    public static final GThemes DEFAULT_DESKTOP = GThemes.from(DESKTOP, UIThemes.DEFAULT_DESKTOP_NAMES, null);
    public static final GThemes DEFAULT_MOBILE = GThemes.from(MOBILE, UIThemes.FLAT, UIThemes.getAllMobileThemes());
    public static final GThemes DEFAULT_MASK = GThemes.from(ANY, null, null);

    public static final GThemes MOBILE_MASK = GThemes.from(MOBILE, null, null);
    public static final GThemes DESKTOP_MASK = GThemes.from(DESKTOP, null, null);
    public static final GThemes DEFAULT_STARTUP = GThemes.from(ANY, new UIThemes.Name[]{UIThemes.DEFAULT_DESKTOP_NAME}, new UIThemes.Name[]{UIThemes.DEFAULT_MOBILE_NAME});

    /**
     * Mask of any type without theme names given
     */
    public static final GThemes ANY_MASK = GThemes.from(ANY, null, null);

    /**
     * Builds masks by type: DESKTOP keeps no mobile themes, and MOBILE ignores desktopNames and
     * always takes UIThemes.desktopThemeMask. The result comes from the cache, so equal inputs
     * give the same instance.
     */
    public static GThemes from(int type, final UIThemes.Name[] desktopNames, final UIThemes.Name[] mobileNames) {
        int desktopMask;
        int mobileMask;
        switch (type) {
            case ANY:
                desktopMask = UIThemes.toMask(desktopNames, false);
                mobileMask = UIThemes.toMask(mobileNames, true);
                break;
            case DESKTOP:
                desktopMask = UIThemes.toMask(desktopNames, false);
                mobileMask = 0;
                break;
            case MOBILE:
                desktopMask = UIThemes.desktopThemeMask;
                mobileMask = UIThemes.toMask(mobileNames, true);
                break;
            default:
                throw new IllegalArgumentException("Unknown type: " + type);
        }
        return getOrCreate(type, desktopMask, mobileMask);
    }

    /**
     * @param data as returned by dataToString()
     */
    public static GThemes from(String data) {
        int type;

        final StringTokenizer st = new StringTokenizer(data, ",");

        // The first token selects the type; "<null>" is what dataToString writes for NONE, and it
        // returns NONE at once, ignoring any further tokens.
        final String type_s = st.nextToken(); // type
        switch (type_s) {
            case "type=desktop":
                type = DESKTOP;
                break;
            case "type=mobile":
                type = MOBILE;
                break;
            case "type=*":
                type = ANY;
                break;
            case "<null>":
                return NONE;
            default:
                throw new IllegalArgumentException("Invalid type: " + type_s);
        }

        final String themeDesktop_s = st.nextToken(); // desktop
        if (!themeDesktop_s.startsWith("desktop="))
            throw new IllegalArgumentException("Invalid desktop theme: " + themeDesktop_s);
        // For a MOBILE set the desktop token must still carry its prefix, but its names are
        // discarded in favour of desktopThemeMask.
        int desktopMask = (type != MOBILE) ? UIThemes.toMask(UIThemes.parseNames(themeDesktop_s.substring(8)), false)
                : UIThemes.desktopThemeMask;

        UIThemes.Name[] mobileNames = null;
        // The mobile token is optional, matching dataToString, which leaves it out for DESKTOP
        // sets with no mobile themes; in that case mobileNames stays null when passed to toMask.
        if (st.hasMoreTokens()) {
            final String themeMobile_s = st.nextToken(); // mobile
            if (!themeMobile_s.startsWith("mobile="))
                throw new IllegalArgumentException("Invalid mobile theme: " + themeMobile_s);
            mobileNames = UIThemes.parseNames(themeMobile_s.substring(7));
        }
        return getOrCreate(type, desktopMask, UIThemes.toMask(mobileNames, true));
    }

    public static GThemes from(ReadTransaction tr) {
        // append writes type + 1, so byte 0 gives ANY, 1 gives DESKTOP and 2 gives MOBILE; NONE is
        // also written as 0.
        int type = tr.readByte() - 1;
        int desktopMask = 0;
        for (int cnt = tr.readUnsigned(); --cnt >= 0; ) {
            // Each name sets the bit at its theme ordinal, so ordinals 0 and 2 give mask 5.
            int ntheme = UIThemes.getTheme(tr.readString()).ordinal();
            desktopMask |= 1 << ntheme;
        }
        int mobileMask = 0;
        for (int cnt = tr.readUnsigned(); --cnt >= 0; ) {
            int ntheme = UIThemes.getTheme(tr.readString()).ordinal();
            mobileMask |= 1 << ntheme;
        }
        // NONE and an ANY set with no themes are both written as byte 0 with two empty lists, so
        // both read back as NONE.
        return (type == ANY && desktopMask == 0 && mobileMask == 0) ? NONE : getOrCreate(type, desktopMask, mobileMask);
    }

    private static GThemes getOrCreate(final int type, final int desktopMask, final int mobileMask) {
        // Packs type + 2 into bits 0-1, the low 8 bits of the desktop mask into bits 2-9 and the
        // low 8 bits of the mobile mask into bits 10-17. For example, DESKTOP with desktop mask 5
        // and mobile mask 0 gives 2 | 20 = 22. Only those low 8 bits take part in the key.
        final int key = ((type + 2) | ((desktopMask & 0xFF) << 2) | ((mobileMask & 0xFF) << 10));
        // Lookup and insert happen under one lock, so concurrent callers get the same instance for
        // a key.
        synchronized (cacheByKey) {
            GThemes sv = cacheByKey.get(key);
            if (sv == null) {
                sv = new GThemes(type, desktopMask, mobileMask);
                cacheByKey.put(key, sv);
            }
            return sv;
        }
    }

    public static GThemes fromMobile(UIThemes.Name mobileName) {
        if (!mobileName.isMobile)
            throw new IllegalArgumentException("Name is not of mobile type");
        final GThemes theme = mobileByName.get(mobileName);
        // Checked only with assertions enabled; otherwise a name missing from the map returns
        // null.
        assert theme != null : "Mobile theme name not found";
        return theme;
    }

    public static GThemes fromDesktop(UIThemes.Name desktopName) {
        if (desktopName.isMobile)
            throw new IllegalArgumentException("Name is not of desktop type");
        final GThemes theme = desktopByName.get(desktopName);
        assert theme != null : "Desktop theme name not found";
        return theme;
    }

    private final int type;

    /**
     * Bit mask of desktop theme ordinals, negative denotes all themes
     */
    private final int desktopMask;

    /**
     * Bit mask of mobile theme ordinals, negative denotes all themes
     */
    private final int mobileMask;


    private GThemes(final int type, final int desktopMask, final int mobileMask) {
        this.type = type;
        this.desktopMask = desktopMask;
        this.mobileMask = mobileMask;
    }

    /**
     * Uses the same mask rules as from(int, ...), but creates a new instance outside the cache, so
     * such sets must be compared with equals rather than by identity.
     */
    public GThemes(int type, final UIThemes.Name[] desktopNames, final UIThemes.Name[] mobileNames) {
        int desktopMask;
        int mobileMask;
        switch (type) {
            case ANY:
                desktopMask = UIThemes.toMask(desktopNames, false);
                mobileMask = UIThemes.toMask(mobileNames, true);
                break;
            case DESKTOP:
                desktopMask = UIThemes.toMask(desktopNames, false);
                mobileMask = 0;
                break;
            case MOBILE:
                desktopMask = UIThemes.desktopThemeMask;
                mobileMask = UIThemes.toMask(mobileNames, true);
                break;
            default:
                throw new IllegalArgumentException("Unknown type: " + type);
        }
        this.type = type;
        this.desktopMask = desktopMask;
        this.mobileMask = mobileMask;
    }

    public void append(final SendTransaction tr) {
        // NONE shares byte 0 with ANY; the reader tells them apart only by both theme lists being
        // empty.
        if (this.type != NONE.type)
            tr.appendByte(this.type + 1);
        else
            tr.appendByte(0);
        if (this.type != NONE.type) {
            // desktop
            final UIThemes.Name[] desktopNames = getDesktopThemes();
            // A null result, which stands for all themes, is written as a count of 0.
            if (desktopNames != null) {
                tr.appendUnsigned(desktopNames.length);
                for (final UIThemes.Name name : desktopNames)
                    tr.appendString(name.name);
            } else
                tr.appendUnsigned(0);
            // mobile
            final UIThemes.Name[] mobileNames = getMobileThemes();
            if (mobileNames != null) {
                tr.appendUnsigned(mobileNames.length);
                for (final UIThemes.Name name : mobileNames)
                    tr.appendString(name.name);
            } else
                tr.appendUnsigned(0);
        } else {
            // NONE
            tr.appendUnsigned(0);
            tr.appendUnsigned(0);
        }
    }

    @Override
    public boolean equals(Object arg) {
        if (arg == this)
            return true;
        if (!(arg instanceof GThemes))
            return false;
        final GThemes other = (GThemes) arg;
        // Compares type and both masks, so a cached instance and one from the public constructor
        // with the same values are equal.
        return (this.type == other.type && this.desktopMask == other.desktopMask && this.mobileMask == other.mobileMask);
    }

    public boolean isDesktop() {
        // ANY counts as both desktop and mobile; NONE counts as neither.
        return this.type == DESKTOP || this.type == ANY;
    }

    public boolean isMobile() {
        return this.type == MOBILE || this.type == ANY;
    }

    /**
     * Null denotes all themes
     */
    public UIThemes.Name[] getDesktopThemes() {
        return UIThemes.maskToNames(this.desktopMask, false);
    }


    /**
     * Null denotes all themes
     */
    public UIThemes.Name[] getMobileThemes() {
        return UIThemes.maskToNames(this.mobileMask, true);
    }

    public String dataToString() {
        if (this.type == NONE.type) {
            return "<null>";
        } else {
            StringBuilder sb = new StringBuilder().append("type=")
                    .append(this.type < 0 ? "*" : (this.type == DESKTOP ? "desktop" : "mobile"))
                    .append(",desktop=");

            // A negative mask, meaning all themes, is written as '*'.
            sb.append(this.desktopMask < 0 ? '*' : UIThemes.maskToString(this.desktopMask, false));

            // The mobile part is left out only for DESKTOP sets whose mobile mask is 0, which is
            // the case from(String) treats as optional.
            if ((this.type != NONE.type) && (this.type != DESKTOP || this.mobileMask != 0))
                sb.append(",mobile=").append(this.mobileMask < 0 ? '*' : UIThemes.maskToString(this.mobileMask, true));

            return sb.toString();
        }
    }

    @Override
    public String toString() {
        return getClass().getName() + '[' + this.dataToString() + ']';
    }

    /**
     * A negative operand means all themes, so the other operand is returned unchanged; otherwise
     * the result is the common bits, for example 6 & 3 = 2.
     */
    private static int intersect(final int a, final int b) {
        if (a < 0)
            return b;
        else if (b < 0)
            return a;
        else
            return a & b;
    }

    /**
     * NONE on either side gives NONE, and a null argument leaves this set unchanged. When this set
     * is ANY, the argument is returned as is, and two ANY sets give ANY_MASK. Two different
     * concrete types share nothing and give NONE.
     */
    public GThemes computeIntersection(GThemes arg) {
        if (this.type == GThemes.NONE.type || (arg != null && arg.type == GThemes.NONE.type))
            return GThemes.NONE;
        if (arg == null)
            return this;
        GThemes rt;
        if (this.type == GThemes.ANY) {
            rt = arg.type == GThemes.ANY ? GThemes.ANY_MASK : arg;
        } else if (this.type >= 0 && arg.type >= 0 && this.type != arg.type) {
            rt = GThemes.NONE;
        } else {
            // At this point this.type is DESKTOP or MOBILE and arg.type is the same or ANY, so the
            // concrete type wins.
            final int type = this.type >= 0 ? this.type : arg.type;
            final int desktopMask, mobileMask;
            switch (type) {
                case GThemes.DESKTOP:
                    desktopMask = GThemes.intersect(this.desktopMask, arg.desktopMask);
                    // An empty common desktop mask collapses to NONE instead of an empty DESKTOP
                    // set.
                    rt = desktopMask == 0 ? GThemes.NONE : GThemes.getOrCreate(type, desktopMask, 0);
                    break;
                case GThemes.MOBILE:
                    mobileMask = GThemes.intersect(this.mobileMask, arg.mobileMask);
                    // Only the mobile masks are intersected; the desktop mask is reset to
                    // desktopThemeMask, as from does for MOBILE.
                    rt = mobileMask == 0 ? GThemes.NONE : GThemes.getOrCreate(type, UIThemes.desktopThemeMask, mobileMask);
                    break;
                default:
                    desktopMask = GThemes.intersect(this.desktopMask, arg.desktopMask);
                    mobileMask = GThemes.intersect(this.mobileMask, arg.mobileMask);
                    rt = (desktopMask == 0 && mobileMask == 0) ? GThemes.NONE : GThemes.getOrCreate(type, desktopMask, mobileMask);
                    break;
            }
        }
        return rt;
    }

    public boolean isNullMask() {
        boolean rc;
        // Only the masks that belong to the type are checked, so a MOBILE set with an empty mobile
        // mask counts as null even though its desktop mask is set; NONE falls to the default
        // branch and is always null.
        switch (this.type) {
            case ANY:
                rc = (this.desktopMask == 0 && this.mobileMask == 0);
                break;
            case DESKTOP:
                rc = this.desktopMask == 0;
                break;
            case MOBILE:
                rc = this.mobileMask == 0;
                break;
            default:
                rc = true;
                break;
        }
        return rc;
    }

    /**
     * Returns null when superSet is null or when superSet covers every theme this set holds, and
     * returns "null mask" for an empty superSet. Otherwise it returns a message naming what
     * superSet excludes; for example, own desktop themes A and B against a superset of A gives
     * "desktop theme masked: B". If superSet lacks the whole type, the message says the type is
     * masked.
     */
    public String verify(final GThemes superSet) {
        if (superSet == null) return null;
        if (superSet.isNullMask()) return "null mask";
        String msgDesktop = "";

        if (this.isDesktop()) {
            if (superSet.isDesktop()) {
                final UIThemes.Name[] ownDesktopThemes = this.getDesktopThemes();
                // A null own list means all themes; that case is skipped without listing anything.
                if (ownDesktopThemes != null) {
                    final UIThemes.Name[] theThemes = superSet.getDesktopThemes();
                    // A null superset list means all themes, so it is replaced by the full desktop
                    // list and every own theme matches.
                    final UIThemes.Name[] maskedThemes = (theThemes != null) ? theThemes
                            : UIThemes.getAllDesktopThemes();

                    int cnt = 0;
                    String masked = "";
                    maskedThemesLoop:
                    for (final UIThemes.Name own : ownDesktopThemes) {
                        for (final UIThemes.Name elim : maskedThemes) {
                            // The labelled continue moves on to the next own theme as soon as a
                            // match is found; only unmatched themes reach the counting below.
                            if (own.equals(elim))
                                continue maskedThemesLoop;
                        }
                        if (cnt++ > 0)
                            masked += " ";
                        masked += own.name;
                    }
                    if (cnt > 0)
                        msgDesktop += cnt > 1 ? "desktop themes masked: " + masked : "desktop theme masked: " + masked;
                }
            } else {
                msgDesktop = "desktop type is masked";
            }
        }
        String msgMobile = "";
        if (this.isMobile()) {
            if (superSet.isMobile()) {
                final UIThemes.Name[] ownMobileThemes = this.getMobileThemes();
                if (ownMobileThemes != null) {
                    final UIThemes.Name[] theThemes = superSet.getMobileThemes();
                    final UIThemes.Name[] maskedThemes = (theThemes != null) ? theThemes
                            : UIThemes.getAllMobileThemes();

                    int cnt = 0;
                    String masked = "";
                    maskedThemesLoop:
                    for (final UIThemes.Name own : ownMobileThemes) {
                        for (final UIThemes.Name elim : maskedThemes) {
                            if (own.equals(elim))
                                continue maskedThemesLoop;
                        }
                        if (cnt++ > 0)
                            masked += " ";
                        masked += own.name;
                    }

                    if (cnt > 0)
                        msgMobile += cnt > 1 ? "mobile themes masked: " + masked : "mobile theme masked: " + masked;
                }
            } else {
                msgMobile = "mobile type is masked";
            }
        }

        // Joins the two messages with ", " when both are set; otherwise it returns the one
        // present, or null.
        final String rc = (msgDesktop.isEmpty() && msgMobile.isEmpty()) ? null : (msgMobile.isEmpty() ? msgDesktop : (msgDesktop.isEmpty() ? msgMobile : msgDesktop + ", " + msgMobile));
        return rc;
    }

    public boolean contains(UIThemes.Name themeName) {
        // Tests the bit at the theme's ordinal in the mask for its kind, and only when this set's
        // type covers that kind.
        return themeName.isMobile ? (this.isMobile() && (this.mobileMask & (1 << themeName.ordinal())) != 0)
                : (this.isDesktop() && (this.desktopMask & (1 << themeName.ordinal())) != 0);
    }

    public String toClientThemesString() {
        // A negative desktop mask, meaning all themes, is reported as the default desktop name
        // alone.
        final String desktopNames = (this.desktopMask < 0 ? UIThemes.DEFAULT_DESKTOP_NAME.name : UIThemes.maskToString(this.desktopMask, false));
        String mobileName = null;
        if (this.type != GThemes.DESKTOP) {
            // Only a positive mask is passed to getPrioritized, so an all-themes or empty mask
            // goes straight to the default below.
            if (this.mobileMask > 0) {
                final UIThemes.Name name = UIThemes.getPrioritized(true, UIThemes.maskToNames(this.mobileMask, true));
                mobileName = name != null ? name.name : null;
            }
            // no prioritized theme found, fall back to the default mobile theme
            if (mobileName == null)
                mobileName = UIThemes.DEFAULT_MOBILE_NAME.name;
        }

        // DESKTOP sets get no mobile name, so their result ends with a bare comma after the
        // desktop names.
        return mobileName != null ? desktopNames + ',' + mobileName : desktopNames + ',';
    }
}
