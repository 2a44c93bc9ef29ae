package com.galvedor.server.prop;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Host filter built from a comma-separated property. A null property allows every host. Otherwise
 * entries are exact names or "*." suffix patterns, all compared in lower case.
 */
public class AllowedDomains {
	final boolean allowAll;
	private Set<String> exactDomains;
	private String[] wildcardDomains;

	/**
	 * @param propString The value of the property
	 */
	AllowedDomains(String propString) {
		allowAll = propString == null;
		if (propString != null) {
			HashSet<String> exactDomains = new HashSet<>();
			HashSet<String> wildcardDomains = new HashSet<>();
			StringTokenizer st = new StringTokenizer(propString.trim().toLowerCase(Locale.ENGLISH), ",");
			while (st.hasMoreTokens()) {
				String token = st.nextToken().trim();
				if (token.startsWith("*.")) {
					// Keep the ".domain" suffix for matching
					wildcardDomains.add(token.substring(1));
				} else {
					exactDomains.add(token);
				}
			}
			// Empty collections stay null so matching skips them. A property with no usable
			// entries therefore allows no host.
			if (!exactDomains.isEmpty()) {
				this.exactDomains = exactDomains;
			}
			if (!wildcardDomains.isEmpty()) {
				this.wildcardDomains = wildcardDomains.toArray(new String[wildcardDomains.size()]);
			}
		}
	}

	/**
	 * @param domain The name of the domain to test
	 * @return <code>true</code> if <code>domain</code> is allowed, <code>false</code> otherwise
	 */
	boolean isDomainAllowed(String domain) {
		if (allowAll) {
			return true;
		}
		domain = domain.toLowerCase(Locale.ENGLISH);
		if (exactDomains != null && exactDomains.contains(domain)) {
			return true;
		}
		if (wildcardDomains != null) {
			for (String wc : wildcardDomains) {
				// "*.example.com" matches "a.example.com" but not "example.com", because the
				// stored suffix keeps its leading dot.
				if (domain.endsWith(wc)) {
					return true;
				}
			}
		}
		return false;
	}
}
