package com.pelvino.triton.apputils;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.webkit.SslErrorHandler;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.mursal.R;
import com.pelvino.triton.ChatData;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.crop.ScaledImage;
import com.pelvino.tritonsdk.MocaSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Static helpers shared by the app: text encodings, date and time texts, keyboard, dialogs and
 * wake lock, device contacts, clipboard, files and images. Helpers without a context argument use
 * the one AppContext holds or the current activity.
 */
public class AppUtils {

    private static final String TAG = "au";

    /**
     * Colours for sender names (replies, stories), picked by a hash of the sender.
     */
    public static final int[] colorResIds = new int[]{
            R.color.colorPrimaryDarkRed,
            R.color.colorPrimaryDarkPink,
            R.color.colorPrimaryDarkPurple,
            R.color.colorPrimaryDarkIndigo,
            R.color.colorPrimaryDarkBlue,
            R.color.colorPrimaryDarkCyan,
            R.color.colorPrimaryDarkTeal,
            R.color.colorPrimaryDarkGreen,
            R.color.colorPrimaryDarkLime,
            R.color.colorPrimaryDarkAmber,
            R.color.colorPrimaryDarkOrange,
            R.color.colorPrimaryDarkBrown,
            R.color.colorPrimaryDarkGrey
    };

    private static final int PRESENCE_ONLINE = 0xFF4CAF50;
    private static final int PRESENCE_BUSY = 0xFFF44336;
    private static final int PRESENCE_AWAY = 0xFFFFC107;
    private static final int PRESENCE_OFFLINE = 0xFF9E9E9E;

    private static final String TEMP_NAME_PREFIX = "tmpname_";

    private static Dialog currentDialog = null;
    private static PowerManager.WakeLock wakeLock = null;

    private AppUtils() {
    }

    /* text encodings ------------------------------------------------------------------------ */

    /**
     * Returns "" for empty input or when encoding fails.
     */
    public static String base64Encode(String value, boolean removeSeparators) {
        String result = "";
        try {
            if (!TextUtils.isEmpty(value)) {
                result = new String(Base64.encode(value.getBytes("UTF-8"), Base64.NO_WRAP), "UTF-8");
                if (removeSeparators) {
                    result = result.replace("\n", "");
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns "" for empty input or when the text is not base64.
     */
    public static String base64Decode(String input) {
        String result = "";
        try {
            if (!TextUtils.isEmpty(input)) {
                result = new String(Base64.decode(input, Base64.NO_WRAP), "UTF-8");
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * 32 lowercase hex characters, or "" if hashing fails (null input included).
     */
    public static String md5(String input) {
        return md5(input, false);
    }

    public static String md5(String input, boolean upperCase) {
        String result = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(input.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            result = upperCase ? sb.toString().toUpperCase(Locale.US) : sb.toString();
        } catch (Exception e) {
        }
        return result;
    }

    public static boolean isValidEmail(String text) {
        return !TextUtils.isEmpty(text) && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    /**
     * Carries a group name the user typed in place of a group id, until the group exists.
     * decodeTempName gives the name back, and "" for any real group id.
     */
    public static String encodeTempName(String name) {
        return TEMP_NAME_PREFIX + base64Encode(name, true);
    }

    public static String decodeTempName(String id) {
        if (id == null || !id.startsWith(TEMP_NAME_PREFIX)) {
            return "";
        }
        return base64Decode(id.substring(TEMP_NAME_PREFIX.length()));
    }

    /**
     * A 10-digit numeric code, for example for a new meeting id.
     */
    public static String generateRandomCode() {
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        sb.append(1 + random.nextInt(9));
        for (int i = 1; i < 10; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    /**
     * Counts above 99 read "99+".
     */
    public static String formatBadge(int count) {
        return count > 99 ? "99+" : String.valueOf(count);
    }

    /**
     * Wraps the first occurrence of query (ignoring case) in a bold accent-coloured font tag. The
     * rest of the text is HTML-escaped, so the result is meant for Html.fromHtml.
     */
    public static String highlight(String text, String query) {
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(query)) {
            return TextUtils.isEmpty(text) ? text : TextUtils.htmlEncode(text);
        }
        int index = text.toLowerCase().indexOf(query.toLowerCase());
        if (index < 0) {
            return TextUtils.htmlEncode(text);
        }
        int end = index + query.length();
        return TextUtils.htmlEncode(text.substring(0, index))
                + highlightTag(text.substring(index, end))
                + TextUtils.htmlEncode(text.substring(end));
    }

    /**
     * Like highlight, but marks every occurrence of query.
     */
    public static String highlightMatches(String text, String query, boolean caseSensitive) {
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(query)) {
            return TextUtils.isEmpty(text) ? text : TextUtils.htmlEncode(text);
        }
        String searchIn = caseSensitive ? text : text.toLowerCase();
        String find = caseSensitive ? query : query.toLowerCase();
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int index;
        while ((index = searchIn.indexOf(find, from)) >= 0) {
            sb.append(TextUtils.htmlEncode(text.substring(from, index)));
            sb.append(highlightTag(text.substring(index, index + find.length())));
            from = index + find.length();
        }
        sb.append(TextUtils.htmlEncode(text.substring(from)));
        return sb.toString();
    }

    private static String highlightTag(String match) {
        String color = String.format("#%06X", 0xFFFFFF & MainActivity.getAccentColor());
        return "<b><font color='" + color + "'>" + TextUtils.htmlEncode(match) + "</font></b>";
    }

    /* dates and times ---------------------------------------------------------------------- */

    /**
     * A null or empty format gives "dd/MM/yyyy hh:mm a".
     */
    public static String formatDate(String format, long millis) {
        if (TextUtils.isEmpty(format)) {
            format = "dd/MM/yyyy hh:mm a";
        }
        return new SimpleDateFormat(format).format(new Date(millis));
    }

    /**
     * Milliseconds since the epoch for text in the given format, read in the device's zone, or -1
     * when it does not parse.
     */
    public static long parseDate(String format, String text) {
        try {
            if (!TextUtils.isEmpty(text)) {
                return new SimpleDateFormat(format, Locale.US).parse(text).getTime();
            }
        } catch (Exception e) {
        }
        return -1;
    }

    public static String formatTime(long millis) {
        return DateUtils.formatTime(millis);
    }

    /**
     * Quote and reply times, for example "05/03/21, 09:15 PM".
     */
    public static String formatDateTime(long millis) {
        return formatDate("dd/MM/yy, hh:mm a", millis);
    }

    /**
     * For example "05 Mar 2021, 09:15 PM".
     */
    public static String formatDateAndTime(long millis) {
        return formatDate("dd MMM yyyy, hh:mm a", millis);
    }

    /**
     * Times in the call log summary: the time alone for today, otherwise the date as well.
     * Unset times (zero or less) give "".
     */
    public static String formatCallTime(long millis) {
        if (millis <= 0) {
            return "";
        }
        return isSameDayAsToday(millis) ? formatTime(millis) : formatDate("dd MMM, hh:mm a", millis);
    }

    /**
     * asHeader gives the chat view's date separator ("Today", "Yesterday", "05 March 2021").
     * Otherwise the chat list's time: the time for today, "Yesterday", or a short date.
     */
    public static String formatChatDate(long millis, boolean asHeader) {
        if (isSameDayAsToday(millis)) {
            return asHeader ? LanguageUtils.passThrough("", "Today") : formatTime(millis);
        }
        if (isYesterday(millis)) {
            return LanguageUtils.passThrough("", "Yesterday");
        }
        return formatDate(asHeader ? "dd MMMM yyyy" : "dd/MM/yy", millis);
    }

    /**
     * "5 minutes ago" style text for a last-seen time; "" when the time is unknown (zero or less).
     */
    public static String formatRelativeTime(long millis) {
        if (millis <= 0) {
            return "";
        }
        return android.text.format.DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(),
                android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();
    }

    public static String formatDuration(long durationMillis) {
        return MediaStorage.formatDuration(durationMillis);
    }

    /**
     * Fractional days from one time to the other; 36 hours gives 1.5.
     */
    public static float daysBetween(long fromMillis, long toMillis) {
        return (toMillis - fromMillis) / (24f * 60 * 60 * 1000);
    }

    public static boolean isSameDayAsToday(long millis) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(millis);
        return DateUtils.isSameDay(Calendar.getInstance(), day);
    }

    public static boolean isYesterday(long millis) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(millis);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        return DateUtils.isSameDay(yesterday, day);
    }

    /**
     * Push times are UTC epoch milliseconds; epoch time is the same in every zone, so the value is
     * kept and only shown in the device's zone when formatted.
     */
    public static long toLocalTimestamp(long utcMillis) {
        return utcMillis;
    }

    /* keyboard, dialogs, wake lock --------------------------------------------------------- */

    /**
     * Hides the soft keyboard of the focused view of the current activity, if any.
     */
    public static void hideCurrentKeyboard() {
        Activity activity = MainActivity.getCurrentActivity();
        if (activity != null) {
            View focused = activity.getCurrentFocus();
            hideKeyboard(focused != null ? focused : activity.getWindow().getDecorView());
        }
    }

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Called when a feature the account is not subscribed to was asked for: the open dialog and
     * the keyboard are dropped, and the cached subscription is reset so it is read again.
     */
    public static void clearState() {
        dismissDialog();
        hideCurrentKeyboard();
        if (MainActivity.session != null && MainActivity.session.subscribe != null) {
            MainActivity.session.subscribe.reset();
        }
    }

    /**
     * Asks whether to continue to a page whose certificate is not trusted. The load stays paused
     * until the user answers; a page that is no longer on screen is cancelled without asking.
     */
    public static void showSslErrorDialog(ChatData.Screen page, final SslErrorHandler handler) {
        final Activity activity = MainActivity.getCurrentActivity();
        if (activity == null || activity.isFinishing() || page != MainActivity.currentScreen) {
            handler.cancel();
            return;
        }

        dismissDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(LanguageUtils.passThrough("", "Security warning"));
        builder.setMessage(LanguageUtils.passThrough("", "The certificate of this site is not trusted. Do you want to continue?"));
        builder.setPositiveButton(LanguageUtils.passThrough("", "CONTINUE"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.proceed();
            }
        });
        builder.setNegativeButton(LanguageUtils.passThrough("D22", "CANCEL"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.cancel();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                handler.cancel();
            }
        });
        currentDialog = builder.create();
        currentDialog.show();
    }

    /**
     * Dismisses the dialog the helpers here last showed, if it is still up.
     */
    public static void dismissDialog() {
        if (currentDialog != null) {
            try {
                if (currentDialog.isShowing()) {
                    currentDialog.dismiss();
                }
            } catch (Exception e) {
            }
            currentDialog = null;
        }
    }

    /**
     * acquire true takes the wake lock (replacing any held one): wakeScreen turns the screen on
     * and keeps it bright, otherwise only the CPU is kept awake. acquire false releases it.
     */
    @SuppressWarnings("deprecation")
    public static void updateWakeLock(Context context, boolean acquire, boolean wakeScreen) {
        try {
            if (wakeLock != null) {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
                wakeLock = null;
            }
            if (acquire && context != null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                int flags = wakeScreen
                        ? PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE
                        : PowerManager.PARTIAL_WAKE_LOCK;
                wakeLock = pm.newWakeLock(flags, "triton:" + TAG);
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
        } catch (Exception e) {
            Log.e(TAG, "updateWakeLock", e);
        }
    }

    public static boolean isKeyguardLocked(Context context) {
        if (context == null) {
            return false;
        }
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return km != null && km.isKeyguardLocked();
    }

    /**
     * The presence dot of a list row. show false hides it. A contact that is not visible (or not
     * known) shows as offline; otherwise the colour follows the presence text (online, busy, away).
     */
    public static void setPresenceIndicator(boolean show, boolean visible, View view, String presence) {
        if (view == null) {
            return;
        }
        if (!show) {
            view.setVisibility(View.GONE);
            return;
        }
        int color = PRESENCE_OFFLINE;
        if (visible && presence != null) {
            String p = presence.toLowerCase(Locale.ROOT);
            if (p.contains("online")) {
                color = PRESENCE_ONLINE;
            } else if (p.contains("busy")) {
                color = PRESENCE_BUSY;
            } else if (p.contains("away")) {
                color = PRESENCE_AWAY;
            }
        }
        view.setBackground(BitmapUtils.createFilledCircle(color, 12));
        view.setVisibility(View.VISIBLE);
    }

    /* intents, device ----------------------------------------------------------------------- */

    /**
     * Logs what an intent carries: action, data and extras.
     */
    public static void handleIntent(String tag, Intent intent) {
        if (intent == null) {
            Log.d(TAG, tag + ": no intent");
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(tag).append(": action=").append(intent.getAction()).append(" data=").append(intent.getData());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                sb.append(' ').append(key).append('=').append(extras.get(key));
            }
        }
        Log.d(TAG, sb.toString());
    }

    /**
     * The Uris a picker result or share intent carries: the clip data items, else the data Uri,
     * else the stream extra(s). Null when there are none.
     */
    public static List<Uri> getSharedUris(Intent intent) {
        if (intent == null) {
            return null;
        }
        List<Uri> uris = new ArrayList<>();
        ClipData clip = intent.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri uri = clip.getItemAt(i).getUri();
                if (uri != null && !uris.contains(uri)) {
                    uris.add(uri);
                }
            }
        }
        if (uris.isEmpty() && intent.getData() != null) {
            uris.add(intent.getData());
        }
        if (uris.isEmpty()) {
            uris.addAll(getStreamUris(intent));
        }
        return uris.isEmpty() ? null : uris;
    }

    private static List<Uri> getStreamUris(Intent intent) {
        List<Uri> uris = new ArrayList<>();
        Object stream = intent.getExtras() != null ? intent.getExtras().get(Intent.EXTRA_STREAM) : null;
        if (stream instanceof Uri) {
            uris.add((Uri) stream);
        } else if (stream instanceof List) {
            for (Object o : (List<?>) stream) {
                if (o instanceof Uri) {
                    uris.add((Uri) o);
                }
            }
        }
        return uris;
    }

    /**
     * The first contact card (vCard) a share intent carries, as name and first phone number, or
     * null when none can be read.
     */
    public static ShareContact parseVCardIntent(Intent intent) {
        Context context = MainActivity.getInstance() != null ? MainActivity.getInstance() : AppContext.getContext();
        if (intent == null || context == null) {
            return null;
        }
        for (Uri uri : getStreamUris(intent)) {
            BufferedReader reader = null;
            try {
                InputStream input = context.getContentResolver().openInputStream(uri);
                if (input == null) {
                    continue;
                }
                reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
                String name = null;
                String number = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    int colon = line.indexOf(':');
                    if (colon < 0) {
                        continue;
                    }
                    String key = line.substring(0, colon).toUpperCase(Locale.US);
                    String value = line.substring(colon + 1).trim();
                    if (name == null && (key.equals("FN") || key.startsWith("FN;"))) {
                        name = value;
                    } else if (number == null && (key.equals("TEL") || key.startsWith("TEL;"))) {
                        number = value;
                    } else if (key.equals("END") && value.equalsIgnoreCase("VCARD") && number != null) {
                        break;
                    }
                }
                if (!TextUtils.isEmpty(number)) {
                    return new ShareContact(TextUtils.isEmpty(name) ? number : name, number, false);
                }
            } catch (Exception e) {
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    /**
     * The phone's address book as device contacts (category "device"), one per contact with all
     * its numbers; the first number is the contact's number. Empty without permission or context.
     */
    public static List<ChatData.Contact> loadPhoneContacts() {
        List<ChatData.Contact> result = new ArrayList<>();
        Context context = AppContext.getContext();
        if (context == null) {
            return result;
        }
        LinkedHashMap<String, ChatData.Contact> byKey = new LinkedHashMap<>();
        Cursor cursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{
                            ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.LABEL,
                            ContactsContract.CommonDataKinds.Phone.PHOTO_URI},
                    null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
            while (cursor != null && cursor.moveToNext()) {
                String key = cursor.getString(0);
                String name = cursor.getString(1);
                String number = cursor.getString(2);
                if (TextUtils.isEmpty(number)) {
                    continue;
                }
                CharSequence typeLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                        context.getResources(), cursor.getInt(3), cursor.getString(4));
                String type = typeLabel != null ? typeLabel.toString() : "";
                if (TextUtils.isEmpty(key)) {
                    key = number;
                }

                ChatData.Contact contact = byKey.get(key);
                if (contact == null) {
                    contact = new ChatData.Contact();
                    contact.setCategory("device");
                    contact.lookupKey = key;
                    contact.displayName = TextUtils.isEmpty(name) ? number : name;
                    contact.mobileNo = number;
                    contact.type = type;
                    contact.photoUri = cursor.getString(5);
                    contact.isAbContact = true;
                    byKey.put(key, contact);
                }
                contact.phones.add(new ChatData.Contact.PhoneEntry(new MocaSettings.PhoneInfo(type, number)));
            }
        } catch (Exception e) {
            Log.e(TAG, "loadPhoneContacts", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        for (ChatData.Contact contact : byKey.values()) {
            contact.normalizeFields();
            result.add(contact);
        }
        return result;
    }

    /**
     * The phone's Bluetooth name, which the app uses as this device's name; "" when unknown.
     */
    @SuppressWarnings("MissingPermission")
    public static String getBluetoothName() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                String name = adapter.getName();
                if (!TextUtils.isEmpty(name)) {
                    return name;
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Manufacturer and model, for example "Samsung SM-G960F"; the model alone when it already
     * starts with the manufacturer.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return "";
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Small icon of the app's notifications.
     */
    public static int getAppIconRes() {
        return R.drawable.app_icon;
    }

    /**
     * Opens the phone's dialler with the number filled in.
     */
    public static void dialPhone(String number) {
        Activity activity = MainActivity.getInstance();
        if (activity == null || TextUtils.isEmpty(number)) {
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number))));
        } catch (Exception e) {
            ToastHelper.showOnMainThread(LanguageUtils.passThrough("W107", "Unable to process. Try again later"), -1);
        }
    }

    public static void copyToClipboard(Context context, String text, boolean notifyUser) {
        if (context == null) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
            if (notifyUser) {
                ToastHelper.showOnMainThread(LanguageUtils.passThrough("", "Copied to clipboard"), -1);
            }
        }
    }

    /* files and images ------------------------------------------------------------------- */

    /**
     * Full path of an app data file (saved objects such as ".msg.dat") in the app's private files
     * folder. Throws when AppContext has no context yet.
     */
    public static String getFilePath(String fileName) {
        return new File(AppContext.getContext().getFilesDir(), fileName).getAbsolutePath();
    }

    /**
     * Opens the file in another app through the app's FileProvider.
     */
    public static void openFile(Context context, String path) {
        if (context == null || !MediaStorage.isReadableFile(path)) {
            ToastHelper.showOnMainThread(LanguageUtils.passThrough("W107", "Unable to process. Try again later"), -1);
            return;
        }
        try {
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(path));
            String mime = MediaStorage.getMimeType(path, true);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, TextUtils.isEmpty(mime) ? "*/*" : mime);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            ToastHelper.showOnMainThread(LanguageUtils.passThrough("W107", "Unable to process. Try again later"), -1);
        }
    }

    /**
     * Draws the view on white into an image in the temp folder and returns its path, or null for a
     * view that has no size yet or when writing fails. The same name is overwritten each time.
     */
    public static String captureViewToFile(View view, String fileName) {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        File dir = new File(MediaStorage.getTempDir());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return BitmapUtils.saveBitmap(bitmap, new File(dir, fileName).getAbsolutePath());
    }

    /**
     * The image decoded to fit the screen, measured in dp, with its EXIF rotation; the scribble
     * pad is sized from it. Null when the image cannot be read.
     */
    public static ScaledImage loadScaledImage(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        try {
            ContentResolver resolver = context.getContentResolver();

            int rotation = 0;
            InputStream exifStream = resolver.openInputStream(uri);
            if (exifStream != null) {
                try {
                    ExifInterface exif = new ExifInterface(exifStream);
                    switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            rotation = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            rotation = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            rotation = 270;
                            break;
                    }
                } catch (Exception e) {
                } finally {
                    exifStream.close();
                }
            }

            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            InputStream boundsStream = resolver.openInputStream(uri);
            BitmapFactory.decodeStream(boundsStream, null, bounds);
            if (boundsStream != null) {
                boundsStream.close();
            }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }

            // Shown size (after rotation) fitted into the screen in dp.
            boolean swapped = rotation == 90 || rotation == 270;
            float shownWidth = swapped ? bounds.outHeight : bounds.outWidth;
            float shownHeight = swapped ? bounds.outWidth : bounds.outHeight;
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            float screenWidthDp = metrics.widthPixels / metrics.density;
            float screenHeightDp = metrics.heightPixels / metrics.density;
            float scale = Math.min(screenWidthDp / shownWidth, screenHeightDp / shownHeight);
            int targetShownWidth = Math.max(1, Math.round(shownWidth * scale));
            int targetShownHeight = Math.max(1, Math.round(shownHeight * scale));
            int targetWidth = swapped ? targetShownHeight : targetShownWidth;
            int targetHeight = swapped ? targetShownWidth : targetShownHeight;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (bounds.outWidth / (options.inSampleSize * 2) >= targetWidth
                    && bounds.outHeight / (options.inSampleSize * 2) >= targetHeight) {
                options.inSampleSize *= 2;
            }
            InputStream imageStream = resolver.openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, options);
            if (imageStream != null) {
                imageStream.close();
            }
            if (bitmap == null) {
                return null;
            }
            bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
            return new ScaledImage(bitmap, rotation);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The share record of a document-share message: its presentation id (the message id) and one
     * attachment per slide file, "slide1.png" onwards under the message's base path. Null for
     * other messages.
     */
    public static ChatData.ShareItem buildDocShareMessage(ChatData.ChatMessage message) {
        if (message == null || !message.isDocShare()) {
            return null;
        }
        ChatData.ShareItem item = new ChatData.ShareItem();
        item.id = message.presentation != null ? message.presentation.id : message.id;
        item.type = ChatData.ShareType.DocShare;
        item.path = message.basePath;
        item.isOwn = message.isMine;
        item.attachments = new ArrayList<>();
        int slides = message.fileInfo != null ? message.fileInfo.slideCount : 0;
        for (int i = 1; i <= slides; i++) {
            ChatData.AttachmentItem attachment = new ChatData.AttachmentItem();
            attachment.position = i - 1;
            attachment.message = message;
            attachment.type = ChatData.AttachmentType.DocShare;
            attachment.localPath = message.basePath + "slide" + i + ".png";
            item.attachments.add(attachment);
        }
        item.count = item.attachments.size();
        return item;
    }
}
