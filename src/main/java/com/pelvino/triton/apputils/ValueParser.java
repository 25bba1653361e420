/*
 * Lenient converters from any object's toString form to boolean, long, int and double that return
 * the given default instead of throwing, plus a direction helper for two points and a simple
 * tag-text extractor.
 */
package com.pelvino.triton.apputils;

public class ValueParser {
    private static final String TAG = "y";

    public static boolean parseBoolean(Object value, boolean dflt) {
        if (value == null)
            return dflt;

        try {
            String val = value.toString();
            if (val.equals("1"))
                return true;
            if (val.equals("0"))
                return false;
            if (val.equalsIgnoreCase("true"))
                return true;
            if (val.equalsIgnoreCase("false"))
                return false;
            // Boolean.parseBoolean is true only for "true" in any case, already handled above, so
            // any other text such as "yes" returns false, not dflt; dflt comes back only for null
            // or a failing toString.
            return Boolean.parseBoolean(value.toString());
        }
        catch (Exception e) {
        }

        return dflt;
    }

    public static long parseLong(Object value, long dflt) {
        if (value == null)
            return dflt;

        try {
            String val = value.toString();
            // Empty text, text that doesn't parse (including surrounding spaces, as in " 5") or a
            // value beyond the long range gives dflt.
            if (val.length() == 0)
                return dflt;
            return Long.parseLong(val);
        }
        catch (Exception e) {
        }

        return dflt;
    }

    public static int parseInt(Object value, int dflt) {
        if (value == null)
            return dflt;

        try {
            String val = value.toString();
            if (val.length() == 0)
                return dflt;
            // Same rules as parseLong: "3000000000" exceeds the int range and returns dflt.
            return Integer.parseInt(val);
        }
        catch (Exception e) {
        }

        return dflt;
    }

    public static double parseDouble(Object value, double dflt) {
        if (value == null)
            return dflt;

        try {
            String val = value.toString();
            if (val.length() == 0)
                return dflt;
            // Double.parseDouble trims surrounding whitespace, so " 2.5 " gives 2.5, unlike the
            // integer parsers.
            return Double.parseDouble(val);
        }
        catch (Exception e) {
        }

        return dflt;
    }

    private static double distance(float x0, float y0, float x, float y) {
        float dx = x - x0;
        float dy = y - y0;
        return Math.sqrt(dx * dx + dy * dy);
    }


    // Returns -1 for moves shorter than 200, else a direction index derived from the angle
    public static int computeDirection(float x0, float y0, float x, float y)
    {
        double dist = distance(x0, y0, x, y);
        // The distance is truncated to int before comparing, so 199.9 counts as short.
        if (((int)dist) < 200)
            return -1;
        int deg = (int)Math.toDegrees(Math.atan2(y - y0, x - x0));

        // Maps atan2's range onto 1 to 360: 0 becomes 360 and -90 becomes 270.
        if (deg <= 0)
            deg += 360;
        // Quarter index 0 to 4, then (q + 3) / 4: 45 degrees gives 0, then 3, then 0; 135 degrees
        // gives 1, then 4, then 1. So angles from 1 to 89 give 0 and all others give 1.
        deg /= 90;
        deg += 3;
        deg /= 4;
        return deg;
    }

    /**
     * Returns null when xml is null, the opening tag is missing, or the first closing tag does not
     * come after it, since the closing tag is searched from the string's start. "<id>7</id>" gives
     * "7".
     */
    public static String extractTagValue(String xml, String tag) {
        try {
            int startPos = xml.indexOf("<" + tag + ">");
            if (startPos >= 0) {
                int endPos = xml.indexOf("</" + tag + ">");
                if (endPos > startPos) {
                    return xml.substring(startPos + tag.length() + 2, endPos);
                }
            }
        }
        catch (Exception e) {
        }

        return null;
    }
}
