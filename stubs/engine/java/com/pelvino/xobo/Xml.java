// Part of the stand-in for the native engine "Xobo" and its server (run under Robolectric):
// reads the request documents the SDK hands to the engine and builds the XML it calls back with.
package com.pelvino.xobo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Xml {
    private Xml() {
    }

    /** A request document: its root name, its direct children in order and by name (raw inner text). */
    static final class Doc {
        final String root;
        final List<String[]> children;
        final Map<String, String> named = new LinkedHashMap<>();

        Doc(String xml) {
            String s = xml == null ? "" : xml.trim();
            root = rootName(s);
            children = children(s);
            for (String[] c : children) {
                named.put(c[0], c[1]);
            }
        }

        /** Positional argument of an {@code <r><c>..</c><e>..</e></r>} request (0 = udid, 1 = user). */
        String arg(int i) {
            return i < children.size() ? children.get(i)[1] : "";
        }

        String get(String name) {
            String v = named.get(name);
            return v == null ? "" : v;
        }

        int size() {
            return children.size();
        }
    }

    /** Builds one callback document: no prolog, no whitespace between elements. */
    static final class B {
        private final String root;
        private final StringBuilder body = new StringBuilder();

        B(String root) {
            this.root = root;
        }

        /** Adds a child whose value is already in wire form (taken from a request, or built XML). */
        B raw(String name, Object value) {
            body.append('<').append(name).append('>').append(value == null ? "" : value).append("</").append(name).append('>');
            return this;
        }

        /** Adds a child holding plain text, entity-escaped. */
        B text(String name, String value) {
            return raw(name, esc(value));
        }

        B status(boolean success) {
            return raw("status", success ? "success" : "failure");
        }

        B empty(String name) {
            body.append('<').append(name).append("/>");
            return this;
        }

        /** The children built so far, without the root element. */
        String inner() {
            return body.toString();
        }

        @Override
        public String toString() {
            return "<" + root + ">" + body + "</" + root + ">";
        }
    }

    static B b(String root) {
        return new B(root);
    }

    static String esc(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    static String unesc(String s) {
        if (s == null || s.indexOf('&') < 0) return s == null ? "" : s;
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
    }

    static String rootName(String xml) {
        int lt = xml.indexOf('<');
        while (lt >= 0 && (xml.startsWith("<?", lt) || xml.startsWith("<!", lt))) {
            lt = xml.indexOf('<', lt + 1);
        }
        if (lt < 0) return "";
        int e = lt + 1;
        while (e < xml.length() && !delim(xml.charAt(e))) e++;
        return xml.substring(lt + 1, e);
    }

    /** Direct children of the root element as {name, raw inner text}. */
    static List<String[]> children(String xml) {
        List<String[]> out = new ArrayList<>();
        String root = rootName(xml);
        if (root.isEmpty()) return out;
        int start = xml.indexOf("<" + root);
        int i = xml.indexOf('>', start);
        if (i < 0 || xml.charAt(i - 1) == '/') return out;
        i++;
        int n = xml.length();
        while (i < n) {
            int lt = xml.indexOf('<', i);
            if (lt < 0 || xml.startsWith("</", lt)) break;
            if (xml.startsWith("<![CDATA[", lt)) {
                int e = xml.indexOf("]]>", lt);
                i = e < 0 ? n : e + 3;
                continue;
            }
            int ne = lt + 1;
            while (ne < n && !delim(xml.charAt(ne))) ne++;
            String name = xml.substring(lt + 1, ne);
            int te = xml.indexOf('>', ne);
            if (te < 0) break;
            if (xml.charAt(te - 1) == '/') {
                out.add(new String[]{name, ""});
                i = te + 1;
                continue;
            }
            int close = closeOf(xml, name, te + 1);
            out.add(new String[]{name, xml.substring(te + 1, Math.min(close, n))});
            i = close + name.length() + 3;
        }
        return out;
    }

    /** Raw inner text of the first element with this name anywhere in the document, or "". */
    static String find(String xml, String name) {
        if (xml == null) return "";
        int lt = -1;
        int from = 0;
        while (true) {
            lt = xml.indexOf("<" + name, from);
            if (lt < 0) return "";
            int after = lt + 1 + name.length();
            if (after < xml.length() && delim(xml.charAt(after))) break;
            from = lt + 1;
        }
        int te = xml.indexOf('>', lt);
        if (te < 0 || xml.charAt(te - 1) == '/') return "";
        int close = closeOf(xml, name, te + 1);
        return xml.substring(te + 1, Math.min(close, xml.length()));
    }

    private static int closeOf(String xml, String name, int from) {
        int depth = 0;
        int i = from;
        while (true) {
            int lt = xml.indexOf('<', i);
            if (lt < 0) return xml.length();
            if (xml.startsWith("<![CDATA[", lt)) {
                int e = xml.indexOf("]]>", lt);
                i = e < 0 ? xml.length() : e + 3;
                continue;
            }
            if (xml.startsWith("</" + name + ">", lt)) {
                if (depth == 0) return lt;
                depth--;
                i = lt + 1;
                continue;
            }
            int after = lt + 1 + name.length();
            if (xml.startsWith("<" + name, lt) && after < xml.length() && delim(xml.charAt(after))) {
                int e = xml.indexOf('>', lt);
                if (e < 0) return xml.length();
                if (xml.charAt(e - 1) != '/') depth++;
                i = e + 1;
                continue;
            }
            i = lt + 1;
        }
    }

    private static boolean delim(char c) {
        return c == '>' || c == '/' || Character.isWhitespace(c);
    }
}
