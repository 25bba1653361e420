/*
 * Holds the language list as one static list, returned directly so every caller shares and can
 * change the same instance; each Language carries a display name, an encoded name, a numeric type
 * and a text direction.
 */
package com.pelvino.triton.apputils;

import java.util.ArrayList;
import java.util.List;

public class LanguageRegistry {

    private static final List<Language> languages = new ArrayList<Language>();
    private static String[] languageNames;

    public static List<Language> getLanguages() {
        return languages;
    }

    public enum TextDirection {

        LANG_LTR,
        LANG_RTL,
        LANG_UNK,
        ;
    }

    public static class Language {

        public String displayName;
        public String encodedName;
        public int type;
        public TextDirection direction;

        public Language() {
            reset();
        }

        /**
         * Field-by-field copy, so changing the copy leaves the registry entry untouched.
         */
        public Language(Language other) {
            displayName = other.displayName;
            encodedName = other.encodedName;
            type = other.type;
            direction = other.direction;
        }

        /**
         * Defaults: empty names, type 0 and left-to-right.
         */
        public void reset() {
            displayName = "";
            encodedName = "";
            type = 0;
            direction = TextDirection.LANG_LTR;
        }

        @Override
        public String toString() {
            StringBuffer out = new StringBuffer("");
            return out.toString();
        }
    }
}
