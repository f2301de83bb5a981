package com.amazon.identity.auth.device.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class provides convenience methods for common Java String operations.
 */
public final class StringHelpers {

    private StringHelpers() {
    }

    /**
     * Returns the lower case of the hex value of the provided <code>input</code>
     */
    public static String convertToHex(final String input) {
        final StringBuilder hex = new StringBuilder();
        for (final byte b : input.getBytes()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Returns the first group matching the provided <code>regex</code> in <code>input</code>.
     * If the <code>regex</code> has no captured group the whole matched string is returned.
     *
     * @param regex A regex string used to search in <code>input</code>
     * @param input A string to search in
     * @return First matched regex sub pattern
     */
    public static String findMatch(final String regex, final String input) {

        String result = null;

        if (null != input) {
            final Pattern pattern = Pattern.compile(regex);
            final Matcher matcher = pattern.matcher(input);

            if (matcher.find()) {
                if (matcher.groupCount() == 0) {
                    result = matcher.group();
                } else {
                    result = matcher.group(1);
                }
            }
        }

        return result;
    }

    /**
     * Returns a formatted string based on the <code>template</code> string.
     *
     * The <code>values</code> map should contain pairs where the keys are the
     * tag needed to replace in the template, and the value will replace the
     * tag. Tags in the template string look like this: %(tagname)
     *
     * Example: formatFromTemplate("There is %(someotherthing) on the %(something)", someMap),
     * would return "There is a cat on the table".
     * @param template A format string using <param>values</param> to expand it.
     * @param values The <code>tag</code> <code>field</code> mapping.
     * @return The proper string according to <code>template</code>
     */
    public static String formatFromTemplate(final String template, final Map<String, String> values) {

        String result = template;

        for (final Map.Entry<String, String> field : values.entrySet()) {
            // Tags and values are treated as literal text, not as regex syntax
            final String value = field.getValue();
            result = result.replaceAll("%\\(" + Pattern.quote(String.valueOf(field.getKey())) + "\\)",
                    value == null ? null : Matcher.quoteReplacement(value));
        }

        return result;
    }

    /**
     * Returns true if prefix and input are not null and input starts with prefix
     * @param prefix The prefix to compare to <code>input</code>
     * @param input The string value to check.
     * @return True if <code>prefix</code> is equal to the beginning characters of <code>input</code>
     */
    public static boolean startsWith(final String prefix, final String input) {
        return prefix != null && input != null && input.startsWith(prefix);
    }

    /**
     * Returns a string with the toString() values of an array of objects joined by a separator.
     * @param seperator The separator to join the objects with
     * @param toJoin The array to join.
     * @return A string of the form (a&lt;separator&gt;b&lt;separator&gt;c)
     */
    public static String join(final String seperator, final Object[] toJoin) {

        String result = null;

        if (toJoin != null) {
            final ArrayList<String> strings = new ArrayList<String>();
            for (final Object object : toJoin) {
                strings.add(object.toString());
            }

            result = join(seperator, strings);
        }

        return result;
    }

    /**
     * Returns a <code>toJoin</code> joined with a string separator
     *
     * @param seperator The separator to join the strings with
     * @param toJoin    The array to join.
     * @return A string of the form (a&lt;separator&gt;b&lt;separator&gt;c)
     */
    public static String join(final String seperator, final String[] toJoin) {

        String result = null;

        if (toJoin != null) {
            result = join(seperator, Arrays.asList(toJoin));
        }

        return result;
    }

    /**
     * @param seperator The separator to join the strings with
     * @param toJoin    The array to join.
     * @return A string of the form (a&lt;separator&gt;b&lt;separator&gt;c)
     */
    public static String join(final String seperator, final Collection<String> toJoin) {

        String result = null;

        if (toJoin != null) {
            result = TextUtils.join(seperator, toJoin);
        }

        return result;
    }

    /**
     * Compares two strings lexicographically. The comparison is based on
     * the Unicode value of each character in the strings.
     *
     * Two strings a and b are considered:
     * <p><ul>
     * <li> equal if <code>a == b</code> or <code>a.compareTo(b) == 0</code>
     * <li> a is greater than b if <code>a.compareTo(b) {@literal >} 0</code>
     * <li> a is less than b if <code>a.compareTo(b) {@literal <} 0</code>
     * </ul><p>
     * Null strings are considered to be less than non-null strings.
     *
     * @param a a String to compare the with <code>b</code>. Can be null.
     * @param b the String to be compared. Can be null.
     *
     * @return a negative integer, zero, or a positive integer as <code>a</code>
     * is less than, equal to, or greater than <code>b</code>, respectively.
     */
    public static int compareTo(final String a, final String b) {
        if (a == null) {
            return (b != null) ? -1 : 0;
        } else {
            if (b == null) {
                return 1;
            } else {
                return a.compareTo(b);
            }
        }
    }
}
