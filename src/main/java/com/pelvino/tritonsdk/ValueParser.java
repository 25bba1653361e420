/*
 * Static helpers that turn strings into numbers, booleans and times with fallbacks, plus text
 * codecs: Base64, deflate-then-Base64 compression and its reverse, MD5 hex and entity unescaping.
 * The number and boolean parsers return the caller's default on empty input, on the literal "null"
 * or on a parse failure rather than throwing. The compress path runs text bytes through deflate
 * and then Base64, and inflate undoes both, handing back its input when nothing decodes. Most
 * methods in the lower half are alternate names that forward to these helpers.
 */
package com.pelvino.tritonsdk;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

final class ValueParser {
    protected static final String TAG = "aw";
    protected static DateFormat defaultFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private ValueParser() {
    }

    /**
     * Empty input or the text "null" keeps the default, and a malformed number is caught and also
     * keeps it; parseInt and parseLong below behave the same. Example: parseFloat("2.5x", 1f)
     * gives 1f.
     */
    protected static float parseFloat(String v, float defaultV) {
        float result = defaultV;
        try {
            if (!TextUtils.isEmpty(v) && !v.equals("null"))
                result = Float.parseFloat(v);
        } catch (Exception e) {
        }
        return result;
    }

    protected static int parseInt(String v, int defaultV) {
        int result = defaultV;
        try {
            if (!TextUtils.isEmpty(v) && !v.equals("null"))
                result = Integer.parseInt(v);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Formats the instant as GMT wall-clock text, then parses that text with Date(String), which
     * reads it in the local time zone, so the result moves by the local offset. Example: with a
     * local zone of UTC+2, an instant at 12:00 GMT formats as 12:00, parses as 12:00 local and
     * comes back two hours earlier.
     */
    protected static long normalizeGmt(long ts) {
        Date date = new Date(ts);
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        simpleDate.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date old = new Date(simpleDate.format(date));
        return old.getTime();
    }

    protected static long parseLong(String v, long defaultV) {
        long result = defaultV;
        try {
            if (!TextUtils.isEmpty(v) && !v.equals("null"))
                result = Long.parseLong(v);
        } catch (Exception e) {
        }
        return result;
    }

    protected static String newUuid() {
        return "" + java.util.UUID.randomUUID();
    }

    /**
     * Returns null if the settings lookup throws.
     */
    protected static String androidId(Context c) {
        String result = null;
        try {
            result = Settings.Secure.getString(c.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
        }
        return result;
    }


    /**
     * Picture, DocShare, Audio and Video map to their own folders; every other type falls to the
     * documents folder. A null type throws from the switch.
     */
    public static String dirForType(MOCA_IM_TYPE type) {
        String result = null;
        switch (type) {
            case Picture:
                result = FileUtils.getImagesPath();
                break;

            case DocShare:
                result = FileUtils.getDocSharePath();
                break;

            case Audio:
                result = FileUtils.getAudiosPath();
                break;

            case Video:
                result = FileUtils.getVideosPath();
                break;

            default:
                result = FileUtils.getDocsPath();
        }
        return result;
    }

    /**
     * An empty string is replaced as well as null.
     */
    protected static String orDefault(String input, String defaultV) {
        String result = input;
        if (TextUtils.isEmpty(result))
            result = defaultV;
        return result;
    }

    /**
     * Returns the text after the first find1 up to the next find2 after it, or to the end when
     * find2 is absent. It gives "" when src is empty or find1 is absent. Example: between("a[b]c",
     * "[", "]") gives "b".
     */
    public static String between(String src, String find1, String find2) {
        String result = "";
        if (!TextUtils.isEmpty(src)) {
            int index = src.indexOf(find1);
            if (index != -1) {
                index += find1.length();
                int index2 = src.indexOf(find2, index);
                if (index2 == -1) {
                    result = src.substring(index);
                } else {
                    result = src.substring(index, index2);
                }
            }
        }


        return result;
    }

    /**
     * Null or empty text is returned as given. Otherwise compress deflates and Base64-encodes, and
     * false runs inflate. A thrown exception yields "".
     */
    protected static String transform(boolean compress, String text) {
        String result = "";
        try {
            if (TextUtils.isEmpty(text))
                result = text;
            else if (compress)
                result = deflate(text.getBytes());
            else
                result = inflate(text);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Bytes come from the platform default charset. The buffer holds at most 4096 bytes, and the
     * loop drains the deflater chunk by chunk until it reports finished.
     */
    private static String deflate(byte[] data) {
        String result = "";
        ByteArrayOutputStream b = null;
        Deflater c = new Deflater();
        try {
            c.setLevel(Deflater.BEST_SPEED);
            c.setInput(data);
            c.finish();

            byte[] input = new byte[Math.min(4096, data.length)];

            b = new ByteArrayOutputStream();

            while (!c.finished()) {
                b.write(input, 0, c.deflate(input));
            }
        } catch (Exception e) {
        } finally {
            // end releases the native deflater. Closing a ByteArrayOutputStream has no effect, so
            // its bytes can still be read below.
            c.end();
            try {
                if (b != null)
                    b.close();
            } catch (Exception e) {

            }
        }

        try {
            // Only non-empty output is Base64-encoded without line breaks; otherwise the result
            // stays "".
            if (b != null && b.size() != 0) {
                byte[] compressed = b.toByteArray();

                byte[] base64 = Base64.encode(compressed, Base64.NO_WRAP);

                result = new String(base64);
            }
        } catch (Exception e) {
            AppLogger.logWarning(TAG, "compressText e2:" + e);
            AppLogger.logError(TAG, e);
        }
        return result;
    }

    protected static boolean isEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Accepts lengths 6 to 19 with no '*' or '#'. Example: "abc12" is too short, and "abc123"
     * passes.
     */
    protected static boolean isValidPassword(String p) {
        return !TextUtils.isEmpty(p) &&
                p.length() < 20 &&
                !p.contains("*") &&
                !p.contains("#") &&
                p.length() > 5;
    }

    /**
     * Matches "1"/"0", then yes/no and true/false in any case. Any other non-empty text goes to
     * Boolean.parseBoolean, which gives false, so the default applies only to empty input or
     * "null". Example: parseBoolean("maybe", true) gives false.
     */
    protected static boolean parseBoolean(String v, boolean defaultV) {
        boolean result = defaultV;
        try {
            if (!TextUtils.isEmpty(v) && !v.equals("null")) {
                if (v.equals("1"))
                    result = true;
                else if (v.equals("0"))
                    result = false;
                else if (v.equalsIgnoreCase("yes"))
                    result = true;
                else if (v.equalsIgnoreCase("no"))
                    result = false;
                else if (v.equalsIgnoreCase("true"))
                    result = true;
                else if (v.equalsIgnoreCase("false"))
                    result = false;
                else
                    result = Boolean.parseBoolean(v);
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Requires MocaImpl.context to be an Activity, or the cast throws. The display rotation
     * becomes degrees, and an unmatched value stays 0.
     */
    public static int getScreenRotation() {
        int result = 0;
        switch (((Activity) MocaImpl.context).getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                result = 0;
                break;
            case Surface.ROTATION_90:
                result = 90;
                break;
            case Surface.ROTATION_180:
                result = 180;
                break;
            case Surface.ROTATION_270:
                result = 270;
                break;
        }
        return result;
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" as UTC with the US locale. Only ParseException is caught, so
     * other failures reach the caller, and DateFormat.parse ignores text after the pattern.
     */
    protected static long parseUtcTime(String timeInGMT, long defaultV) {
        long result = defaultV;
        try {
            if (!TextUtils.isEmpty(timeInGMT)) {
                SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                TimeZone tz = TimeZone.getTimeZone("Etc/UTC");
                sFormat.setTimeZone(tz);
                result = sFormat.parse(timeInGMT).getTime();
            }
        } catch (ParseException e) {
        }
        return result;
    }

    /**
     * Produces 32 lowercase hex digits; each byte is masked to 0..255 and padded, so a byte of 10
     * becomes "0a". A null input throws inside the try and gives "".
     */
    protected static final String md5(String input) {
        String result = "";
        try {
            MessageDigest mdEnc = MessageDigest.getInstance("MD5");
            mdEnc.update(input.getBytes());
            byte[] digest = mdEnc.digest();

            StringBuilder s = new StringBuilder();
            for (byte b : digest) {
                String h = Integer.toHexString(b & 0xFF);
                while (h.length() < 2)
                    h = "0" + h;
                s.append(h);
            }

            result = s.toString();
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Splits on commas, skips empty parts, trims when asked and keeps only the first of each
     * duplicate. Example: " a, b,,a" with trim gives [a, b]; without trim, " a" and "a" both stay.
     */
    protected static ArrayList<String> splitList(String remote, boolean trim) {
        ArrayList<String> result = new ArrayList<>();
        if (!TextUtils.isEmpty(remote)) {
            String[] parts = remote.split(",");
            if (parts != null && parts.length != 0) {
                String part;
                for (String p : parts) {
                    part = p;
                    if (TextUtils.isEmpty(part))
                        continue;
                    if (trim)
                        part = part.trim();
                    if (!part.isEmpty() && !result.contains(part))
                        result.add(part);
                }
            }

        }
        return result;
    }

    /**
     * Null and empty count as the same value, so differs(null, "") is false; past the three
     * checks, both strings are non-empty.
     */
    protected static boolean differs(String org, String b) {
        if (TextUtils.isEmpty(org) && TextUtils.isEmpty(b))
            return false;
        else if (!TextUtils.isEmpty(org) && TextUtils.isEmpty(b)) //b is deleted
            return true;
        else if (TextUtils.isEmpty(org) && !TextUtils.isEmpty(b))
            return true; //added one
        return !org.equals(b);
    }

    protected static String base64Encode(String value) {
        return base64Encode(value, false);
    }

    /**
     * Null or empty input and any failure give ""; bytes use the platform default charset.
     */
    protected static String base64Encode(String value, boolean removeSeparators) {
        String result = "";
        try {
            if (!TextUtils.isEmpty(value)) {
                byte[] bytes = Base64.encode(value.getBytes(), Base64.NO_WRAP);
                result = new String(bytes);
                if (removeSeparators)
                    result = result.replace("\n", "");
            }
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Invalid Base64 throws IllegalArgumentException, which is caught here to give "".
     */
    protected static String base64Decode(String input) {
        String result = "";
        try {
            if (!TextUtils.isEmpty(input)) {
                byte[] bytes = Base64.decode(input, Base64.NO_WRAP);
                result = new String(bytes);
            }
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * unix treats the input as seconds and multiplies it by 1000. Example: "1500" gives "1500000"
     * with unix and "1500" without; zero, negative or unparsable input gives "".
     */
    protected static String toMillisString(String input, boolean unix) {
        String result = "";
        if (!TextUtils.isEmpty(input)) {
            long ts = parseLong(input, -1);
            if (ts > 0)
                result = unix ? ("" + (ts * 1000)) : ("" + ts);
        }
        return result;
    }

    /**
     * Lowercases with the default locale; null or empty gives "".
     */
    public static String toLower(String s) {
        if (s == null || s.length() == 0)
            return "";
        else return s.toLowerCase();
    }

    public static String nullToEmpty(String s) {
        if (s == null || s.length() == 0)
            return "";
        return s;
    }

    /**
     * Undoes deflate: Base64-decodes, then inflates into a buffer sized from the encoded length,
     * at most 4096 bytes.
     */
    protected static String inflate(String text) {
        ByteArrayOutputStream o = null;
        Inflater decompresser = new Inflater();
        try {
            byte[] input = text.getBytes();

            byte[] data = Base64.decode(input, Base64.NO_WRAP);
            decompresser.setInput(data);

            o = new ByteArrayOutputStream();
            byte[] buf = new byte[Math.min(4096, input.length)];

            while (!decompresser.finished()) {
                int n = decompresser.inflate(buf);
                // No output while the inflater needs more input or a dictionary means the data is
                // incomplete, so the loop stops instead of spinning.
                if (n == 0 && (decompresser.needsInput() || decompresser.needsDictionary()))
                    break;
                o.write(buf, 0, n);
            }
        } catch (Exception e) {
        } finally {
            decompresser.end();
            try {
                if (o != null)
                    o.close();
            } catch (Exception e) {
            }
        }

        // When nothing was produced, such as for text that is not Base64 deflate data, the input
        // comes back unchanged.
        return (o == null || o.size() == 0) ?
                text : new String(o.toByteArray());
    }

    /**
     * Text encoding of values on the wire and in the database: Base64, read back by decode.
     */
    protected static String encode(String value) {
        return base64Encode(value);
    }

    protected static String encode(String value, boolean removeSeparators) {
        return base64Encode(value, removeSeparators);
    }

    protected static String decode(String input) {
        return base64Decode(input);
    }

    /**
     * Entity-escapes text placed in markup (&amp; &lt; &gt; &quot; &#39;); unescape reverses it.
     * Null gives "".
     */
    protected static String escape(String text) {
        return text == null ? "" : TextUtils.htmlEncode(text);
    }

    /**
     * &amp; is replaced last so that an escaped entity survives one level: "&amp;lt;" becomes
     * "&lt;", not "<". Text with no '&' returns as is, and null gives "".
     */
    protected static String unescape(String text) {
        if (TextUtils.isEmpty(text) || text.indexOf('&') == -1)
            return nullToEmpty(text);
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
    }

    protected static String cleanText(String text) {
        return unescape(text);
    }

    /**
     * The overload, and so the parser, is chosen by the default's type.
     */
    protected static boolean parseValue(String v, boolean defaultV) {
        return parseBoolean(v, defaultV);
    }

    protected static int parseValue(String v, int defaultV) {
        return parseInt(v, defaultV);
    }

    protected static long parseValue(String v, long defaultV) {
        return parseLong(v, defaultV);
    }

    protected static long parseTime(String timeInGMT, long defaultV) {
        return parseUtcTime(timeInGMT, defaultV);
    }

    // ids the server echoes back (imid, fileid, callid, transaction ids)
    protected static String generateId() { return newUuid(); }
    protected static String newKey() { return newUuid(); }
    protected static String newRequestId() { return newUuid(); }

    /**
     * compress picks deflate with Base64; false picks the reverse.
     */
    protected static String encodeMessage(boolean compress, String text) { return transform(compress, text); }
    protected static String escapeValue(String text) { return escape(text); }

    // Other names the SDK classes call the helpers above by.

    protected static String orEmpty(String s) {
        return nullToEmpty(s);
    }

    protected static String normalize(String s) {
        return toLower(s);
    }

    protected static String decodeValue(String input) {
        return decode(input);
    }

    /**
     * Calls inflate directly, while unpackMessage goes through transform, which returns empty
     * input as given and turns an exception into "".
     */
    protected static String decodeText(String text) {
        return inflate(text);
    }

    protected static String unpackMessage(String text) {
        return transform(false, text);
    }

    /**
     * Base64 of the value, the same as encode.
     */
    protected static String toSafeName(String value, boolean removeSeparators) {
        return base64Encode(value, removeSeparators);
    }

    protected static boolean parseBool(String v, boolean defaultV) {
        return parseBoolean(v, defaultV);
    }

    protected static boolean parse(String v, boolean defaultV) {
        return parseBoolean(v, defaultV);
    }

    protected static int parse(String v, int defaultV) {
        return parseInt(v, defaultV);
    }

    /**
     * Returns v unless it is null or empty.
     */
    protected static String parse(String v, String defaultV) {
        return orDefault(v, defaultV);
    }

    protected static String newId() {
        return newUuid();
    }
}
