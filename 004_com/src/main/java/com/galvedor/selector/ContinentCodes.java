/*
 * Builds, once at class load, lookup tables that group two-letter country codes by continent from
 * the flat COUNTRY_CONTINENT_PAIRS array, with continent names taken from CONTINENT_NAMES. The
 * static initializer walks the pairs two at a time and collects each country under its continent
 * code. It then sorts both the continent codes and each country list with Utilities.COLLATOR. The
 * results go into two insertion-ordered maps, one keyed by continent code and one by continent
 * name, which share the same country arrays. Entries whose continent is "--" are left out of every
 * continent.
 */
package com.galvedor.selector;

import com.galvedor.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

// *************************************************************************************************
// *************************************************************************************************
/**
 * Country-continent mapping codes.
 */
// *************************************************************************************************
// *************************************************************************************************
public class ContinentCodes {
    // ---------------------------------------------------------------------------------------------
    /**
     * Continent code and name pairs
     */
    private static final String[] CONTINENT_NAMES = {
            "AF", "Africa",
            "AN", "Antarctica",
            "AS", "Asia",
            "EU", "Europe",
            "NA", "North america",
            "OC", "Oceania",
            "SA", "South america"
    };

    // ---------------------------------------------------------------------------------------------
    /**
     * Country/continent pairs
     */
    private static final String[] COUNTRY_CONTINENT_PAIRS = {
            "A1", "--",  // Anonymous proxies
            "A2", "--",  // Satellite providers
            "AD", "EU",
            "AE", "AS",
            "AF", "AS",
            "AG", "NA",
            "AI", "NA",
            "AL", "EU",
            "AM", "AS",
            "AN", "NA",
            "AO", "AF",
            "AP", "AS",
            "AQ", "AN",
            "AR", "SA",
            "AS", "OC",
            "AT", "EU",
            "AU", "OC",
            "AW", "NA",
            "AX", "EU",
            "AZ", "AS",
            "BA", "EU",
            "BB", "NA",
            "BD", "AS",
            "BE", "EU",
            "BF", "AF",
            "BG", "EU",
            "BH", "AS",
            "BI", "AF",
            "BJ", "AF",
            "BL", "NA",
            "BM", "NA",
            "BN", "AS",
            "BO", "SA",
            "BR", "SA",
            "BS", "NA",
            "BT", "AS",
            "BV", "AN",
            "BW", "AF",
            "BY", "EU",
            "BZ", "NA",
            "CA", "NA",
            "CC", "AS",
            "CD", "AF",
            "CF", "AF",
            "CG", "AF",
            "CH", "EU",
            "CI", "AF",
            "CK", "OC",
            "CL", "SA",
            "CM", "AF",
            "CN", "AS",
            "CO", "SA",
            "CR", "NA",
            "CU", "NA",
            "CV", "AF",
            "CX", "AS",
            "CY", "AS",
            "CZ", "EU",
            "DE", "EU",
            "DJ", "AF",
            "DK", "EU",
            "DM", "NA",
            "DO", "NA",
            "DZ", "AF",
            "EC", "SA",
            "EE", "EU",
            "EG", "AF",
            "EH", "AF",
            "ER", "AF",
            "ES", "EU",
            "ET", "AF",
            "EU", "EU",
            "FI", "EU",
            "FJ", "OC",
            "FK", "SA",
            "FM", "OC",
            "FO", "EU",
            "FR", "EU",
            "FX", "EU",
            "GA", "AF",
            "GB", "EU",
            "GD", "NA",
            "GE", "AS",
            "GF", "SA",
            "GG", "EU",
            "GH", "AF",
            "GI", "EU",
            "GL", "NA",
            "GM", "AF",
            "GN", "AF",
            "GP", "NA",
            "GQ", "AF",
            "GR", "EU",
            "GS", "AN",
            "GT", "NA",
            "GU", "OC",
            "GW", "AF",
            "GY", "SA",
            "HK", "AS",
            "HM", "AN",
            "HN", "NA",
            "HR", "EU",
            "HT", "NA",
            "HU", "EU",
            "ID", "AS",
            "IE", "EU",
            "IL", "AS",
            "IM", "EU",
            "IN", "AS",
            "IO", "AS",
            "IQ", "AS",
            "IR", "AS",
            "IS", "EU",
            "IT", "EU",
            "JE", "EU",
            "JM", "NA",
            "JO", "AS",
            "JP", "AS",
            "KE", "AF",
            "KG", "AS",
            "KH", "AS",
            "KI", "OC",
            "KM", "AF",
            "KN", "NA",
            "KP", "AS",
            "KR", "AS",
            "KW", "AS",
            "KY", "NA",
            "KZ", "AS",
            "LA", "AS",
            "LB", "AS",
            "LC", "NA",
            "LI", "EU",
            "LK", "AS",
            "LR", "AF",
            "LS", "AF",
            "LT", "EU",
            "LU", "EU",
            "LV", "EU",
            "LY", "AF",
            "MA", "AF",
            "MC", "EU",
            "MD", "EU",
            "ME", "EU",
            "MF", "NA",
            "MG", "AF",
            "MH", "OC",
            "MK", "EU",
            "ML", "AF",
            "MM", "AS",
            "MN", "AS",
            "MO", "AS",
            "MP", "OC",
            "MQ", "NA",
            "MR", "AF",
            "MS", "NA",
            "MT", "EU",
            "MU", "AF",
            "MV", "AS",
            "MW", "AF",
            "MX", "NA",
            "MY", "AS",
            "MZ", "AF",
            "NA", "AF",
            "NC", "OC",
            "NE", "AF",
            "NF", "OC",
            "NG", "AF",
            "NI", "NA",
            "NL", "EU",
            "NO", "EU",
            "NP", "AS",
            "NR", "OC",
            "NU", "OC", 
            "NZ", "OC",
            "O1", "--",
            "OM", "AS",
            "PA", "NA",
            "PE", "SA",
            "PF", "OC",
            "PG", "OC",
            "PH", "AS",
            "PK", "AS",
            "PL", "EU",
            "PM", "NA",
            "PN", "OC",
            "PR", "NA",
            "PS", "AS",
            "PT", "EU",
            "PW", "OC",
            "PY", "SA",
            "QA", "AS",
            "RE", "AF",
            "RO", "EU",
            "RS", "EU",
            "RU", "EU",
            "RW", "AF",
            "SA", "AS",
            "SB", "OC",
            "SC", "AF",
            "SD", "AF",
            "SE", "EU",
            "SG", "AS",
            "SH", "AF",
            "SI", "EU",
            "SJ", "EU",
            "SK", "EU",
            "SL", "AF",
            "SM", "EU",
            "SN", "AF",
            "SO", "AF",
            "SR", "SA",
            "ST", "AF",
            "SV", "NA",
            "SY", "AS",
            "SZ", "AF",
            "TC", "NA",
            "TD", "AF",
            "TF", "AN",
            "TG", "AF",
            "TH", "AS",
            "TJ", "AS",
            "TK", "OC",
            "TL", "AS",
            "TM", "AS",
            "TN", "AF",
            "TO", "OC",
            "TR", "EU",
            "TT", "NA",
            "TV", "OC",
            "TW", "AS",
            "TZ", "AF",
            "UA", "EU",
            "UG", "AF",
            "UM", "OC",
            "US", "NA",
            "UY", "SA",
            "UZ", "AS",
            "VA", "EU",
            "VC", "NA",
            "VE", "SA",
            "VG", "NA",
            "VI", "NA",
            "VN", "AS",
            "VU", "OC",
            "WF", "OC",
            "WS", "OC",
            "YE", "AS",
            "YT", "AF",
            "ZA", "AF",
            "ZM", "AF",
            "ZW", "AF",
    };

    // ---------------------------------------------------------------------------------------------
    /**
     * Country-continent map
     */
    private static final HashMap<String,String> countryContinentMap = new HashMap<>();

    // ---------------------------------------------------------------------------------------------
    /**
     * List of countries for each continent (continent code is the key)
     */
    private static final LinkedHashMap<String, String[]> continentCountries = new LinkedHashMap<>();

    // ---------------------------------------------------------------------------------------------
    /**
     * List of continents with their countries
     */
    private static final LinkedHashMap<String,String[]> continentCountryLists = new LinkedHashMap<>();

    // =============================================================================================
    /**
     * Parse list of country-continent pairs
     */
    static {
        // Create map of country codes for each continent
        HashMap<String,ArrayList<String>> continentCountryMappings = new HashMap<>();
        // The index advances inside the body, two steps per pass, so the array must hold an even
        // number of entries. With an odd count the second read would run past the end, and class
        // initialization would fail with an ExceptionInInitializerError. For example, the first
        // pass reads "A1" at 0 and "--" at 1 and leaves i at 2.
        for (int i = 0; i < COUNTRY_CONTINENT_PAIRS.length;) {
            // Post-increment reads the code at the current index and moves on, so the next line
            // reads its paired continent.
            String country = COUNTRY_CONTINENT_PAIRS[i++];
            String continent = COUNTRY_CONTINENT_PAIRS[i++];
            // "--" marks codes with no continent (A1, A2 and O1 in the table), so they are skipped
            // and appear in no continent list.
            if (!continent.equals("--")) {
                ArrayList<String> countries = continentCountryMappings.get(continent);
                // A continent's list is created on its first country; a continent code that never
                // appears on the right side of a pair gets no entry at all, and so no name is
                // looked up for it below.
                if (countries == null) {
                    countries = new ArrayList<>();
                    continentCountryMappings.put(continent, countries);
                }
                // Countries are added in table order here; the order callers see comes only from
                // the sort further down. A code listed twice for one continent would appear twice.
                countries.add(country);
            }
        }
        // The seven distinct continent codes in the table (AF, AN, AS, EU, NA, OC, SA) become the
        // keys iterated below; HashMap key order is unspecified, which is why they are sorted
        // before use.
        ArrayList<String> continentList = new ArrayList<>(continentCountryMappings.keySet());
        // Sorting fixes both the insertion order of the LinkedHashMaps and the position used to
        // pick a name from CONTINENT_NAMES, so the code/name pairs must be listed in the same
        // order the collator gives the codes.
        continentList.sort(Utilities.COLLATOR);
        for (String continent : continentList) {
            ArrayList<String> countries = continentCountryMappings.get(continent);
            // Each country list is sorted in place before it is copied, so the arrays handed to
            // both maps are already ordered.
            countries.sort(Utilities.COLLATOR);
            // One array instance is stored in both maps, so continentCountries.get("EU") and the
            // entry under the matching continent name refer to the same array.
            String[] countryList = countries.toArray(new String[countries.size()]);
            // The name index comes from how many continents were already stored: with codes sorted
            // as AF, AN, AS, EU, the fourth pass sees size 3, giving index 3 * 2 + 1 = 7, which is
            // "Europe". This holds only while every continent in CONTINENT_NAMES has at least one
            // country, since a continent with none would shift every later name.
            continentCountries.put(continent, countryList);
            // Names follow their codes in the code/name pairs
            continentCountryLists.put(CONTINENT_NAMES[continentCountryLists.size() * 2 + 1], countryList);
        }
    }
}
