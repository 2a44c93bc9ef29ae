package com.galvedor.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * FilenameFilter class that implements Windows-style filters.  The filter
 * supports * and ? wildcards, and *.* can be treated as *.
 *
 * It also supports the idea of ^, which is an escape character that makes
 * the next character match literally.
 */
public class WindowsLikeFilenameFilter implements FilenameFilter
{
        private String filter;
        private boolean caseSensitive;

        /**
         * Constructs the filter.  Case sensitive matching is used.
         *
         * @param  filter  Filter string to use for this
         */
        public WindowsLikeFilenameFilter(String filter)
        {
                this(filter, true);
        }

        /**
         * Constructs the filter.
         *
         * @param  filter  Filter string to use for this
         * @param  caseSensitive  true for case sensitive, false if not.
         */
        public WindowsLikeFilenameFilter(String filter, boolean caseSensitive)
        {
                this.filter = filter;
                this.caseSensitive = caseSensitive;
        }

        /**
         * Updates the filter.
         */
        public void setFilter(String filter)
        {
                this.filter = filter;
        }

        /**
         * Retrieves the filter string.
         */
        public String getFilter()
        {
                return filter;
        }

        /**
         * Updates the filter's case sensitivity.
         *
         * @param  cs  true for case sensitivity, false if not.
         */
        public void setCaseSensitivity(boolean cs)
        {
                caseSensitive = cs;
        }

        /**
         * Retrieves the filter's case sensitivity.
         *
         * @return  true for case sensitivity, false if not.
         */
        public boolean getCaseSensitivity()
        {
                return caseSensitive;
        }

        /**
         * Accepts the proposed file using the proposed name.  The comparison
         * is always case sensitive.
         *
         * @param  dir  The directory (ignored)
         * @param  name  The file name
         *
         * @return  true if the name matches the filter, false if not.
         */
        @Override
        public boolean accept(File dir, String name)
        {
                // Passes true instead of the caseSensitive field, so directory listings always
                // compare case sensitively, and *.* is treated as *.
                return isMatching(name, filter, true, true);
        }

        /**
         * Determines whether the given string will be matched.
         *
         * @param  name  The proposed filename to match against.
         */
        public boolean isMatching(String name)
        {
                return isMatching(name, filter, caseSensitive, true);
        }

        /**
         * Returns true if the first string matches the second string.  The
         * second string is the one with possible wildcards, though the
         * comparison itself will always be case sensitive and *.* will
         * be treated as *.
         *
         * @param  str1 The string for testing whether the second string matches it.
         * @param  str2 The second string with possible wildcards.
         */
        public static boolean isMatching(String str1, String str2)
        {
                return isMatching(str1, str2, true, true);
        }

        /**
         * Returns true if the first string matches the second string.  The
         * second string is the one with possible wildcards.  A null second
         * string matches everything.
         *
         * @param  str1 The string for testing whether the second string matches it.
         * @param  str2 The second string with possible wildcards.
         * @param  caseSensitive  true for case sensitivity, false if not.
         * @param  adj  true to treat *.* as *.
         */
        public static boolean isMatching(String str1, String str2, boolean caseSensitive, boolean adj)
        {
                if (str2 == null)
                {
                        return true;
                }
                // Only a pattern that is exactly *.* is rewritten. Without this, *.* needs a dot,
                // so README would not match it.
                if (adj && str2.equals("*.*"))
                {
                        str2 = "*";
                }
                return isMatching(str1, 0, str2, 0, caseSensitive);
        }

        /**
         * Returns true if the first string matches the second string.  The
         * second string is the one with possible wildcards.
         *
         * @param  str1 The string for testing whether the second string matches it.
         * @param  pos1  The starting position within the first string.
         * @param  str2 The second string with possible wildcards.
         * @param  pos2  The starting position within the second string.
         * @param  caseSensitive  true for case sensitivity, false if not.
         */
        public static boolean isMatching(String str1, int pos1, String str2, int pos2, boolean caseSensitive)
        {
                // Walks the pattern, with pos1 as the next unmatched character of str1. Matching
                // succeeds only when both strings are used up.
                int len2 = str2.length();
                int len1 = str1.length();
                boolean escaped = false;

                for (int i2=pos2; i2<len2; i2++)
                {
                        char ch2 = str2.charAt(i2);

                        if (!escaped)
                        {
                                switch (ch2)
                                {
                                case '^':
                                        // A trailing ^ has nothing to escape, so the whole match
                                        // fails.
                                        if (i2 ==  len2-1)
                                        {
                                                return false;
                                        }
                                        // The escaped character is compared literally below, so ^*
                                        // matches only a '*' and ^^ only a '^'.
                                        escaped = true;
                                        continue;
                                case '?':
                                        // ? consumes exactly one character and never matches an
                                        // empty position.
                                        if (pos1 == len1)
                                        {
                                                return false;
                                        }
                                        pos1++;
                                        continue;
                                // i2 is moved past the star before the end test below. Consecutive
                                // stars recurse into each other.
                                case '*':
                                        // Star is at the end.  We just have
                                        // to stop.
                                        if (++i2 == len2)
                                        {
                                                return true;
                                        }
                                        // Otherwise, we have to start checking to
                                        // see if *.txt is matched by
                                        // moretxt, morexstuff.txt, etc.
                                        while (pos1 < len1)
                                        {
                                                // Tries the rest of the pattern at each later
                                                // position of str1. For *.txt against a.txt it fails
                                                // at 0 (.txt against a.txt) and succeeds at 1. The
                                                // rest is never tried once str1 is used up, so a**
                                                // does not match a.
                                                if (isMatching(str1, pos1++, str2, i2, caseSensitive))
                                                {
                                                        return true;
                                                }
                                        }
                                        return false;
                                }
                        }
                        else
                        {
                                // The character after ^ skips the wildcard switch and is matched
                                // literally, even if it is *, ? or ^.
                                escaped = false;
                        }

                        // We have to end at the end of str1.
                        if (pos1 == len1)
                        {
                                return false;
                        }

                        // Get the current char
                        char ch1 = str1.charAt(pos1++);

                        // The status depends upon whether we are going case
                        // sensitive or not.
                        if (ch1 != ch2)
                        {
                                if (caseSensitive)
                                {
                                        return false;
                                }
                                // Both conversions are checked, as String.equalsIgnoreCase does,
                                // since some characters are equal under only one of them.
                                if (Character.toUpperCase(ch2) != Character.toUpperCase(ch1)
                                                && Character.toLowerCase(ch2) != Character.toLowerCase(ch1))
                                {
                                        return false;
                                }
                        }
                }

                // The pattern is used up, so any leftover name characters mean no match: ab does
                // not match abc.
                return (pos1 == len1);
        }
}
