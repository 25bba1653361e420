/*
 * Builds the user-facing language list from LanguageRegistry and offers string helpers that ignore
 * their key argument. getLanguages copies each registry entry, turning type 1 into a
 * device-language entry and Base64-decoding the encoded name of the others, then optionally sorts
 * the copies by display name. The remaining members return fixed results or set static flags.
 */
package com.pelvino.triton.apputils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.pelvino.triton.apputils.LanguageRegistry.Language;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LanguageUtils {

    private static final String TAG = "t";

    private static Language defaultLanguage;

    private static boolean enabled;

    private static Map<String, String> translations;

    private static boolean ready;

    public static int sortMode = 0;

    static {
        defaultLanguage = new Language();
        enabled = false;
        translations = new HashMap<String, String>();
        ready = false;
    }

    public static Language getDefaultLanguage() {
        return defaultLanguage;
    }

    /**
     * key is ignored; the result is exactly String.format(format, parameters).
     */
    public static String formatString(String key, String format, String... parameters) {
        return String.format(format, parameters);
    }

    public static String passThrough(String key, String value) {
        return value;
    }

    /**
     * Returns false for every context and feature.
     */
    public static boolean isFeatureEnabled(Context context, int feature) {
        return false;
    }

    /**
     * Returns a fresh list, empty when the registry is null or empty, so callers may change it
     * freely.
     */
    public static List<Language> getLanguages(boolean includeAll) {
        List<Language> languageList = new ArrayList<Language>();
        List<Language> languages = LanguageRegistry.getLanguages();

        if (languages == null || languages.size() == 0)
            return languageList;

        for (Language language : languages) {

            // Type 0 entries are never listed.
            if (language.type == 0)
                continue;

            Language current = new Language(language);

            if (current.type == 1) {
                String deviceLanguage = Locale.getDefault().getDisplayLanguage();
                // On a device set to English the encoded name becomes "Device (English)".
                current.encodedName = "Device (" + deviceLanguage + ")";
            }
            else {
                try {
                    if (!TextUtils.isEmpty(language.encodedName)) {
                        // Decoded with Base64 default flags and the platform charset; input that
                        // fails to decode leaves the encoded text as copied.
                        current.encodedName = new String(Base64.decode(language.encodedName.getBytes(), 0));
                    }
                }
                catch (Exception e) {
                }
            }
            languageList.add(current);
        }

        // Sorting by displayName, ignoring case, happens only when includeAll is true; otherwise
        // registry order is kept. Every displayName must be non-null for the comparison.
        if (includeAll) {
            Collections.sort(languageList, new Comparator<Language>() {

                public int compareByName(Language lang1, Language lang2) {
                    return lang1.displayName.compareToIgnoreCase(lang2.displayName);
                }

                @Override
                public int compare(Language lang1, Language lang2) {
                    return compareByName(lang1, lang2);
                }
            });
        }
        return languageList;
    }

    public static void markReady() {
        ready = true;
    }
}
