// Stand-in for the native engine "Xobo" and its server, for running the SDK under Robolectric:
// answers each native call through Callback(xml) and keeps accounts, messages, calls and groups in memory.
package com.pelvino.xobo;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The engine and its server in one object per Robolectric sandbox. The shadow of MocaSDKInterface
 * hands every native call to it; tests reach it through {@link #get()}, {@link #as(String)} and
 * {@link #reset()}.
 */
public final class XoboEngine {

    /** One account of the data file, with what the server keeps for it. */
    static final class Account {
        final String user;
        String password;
        final String name;
        String presence = "Online";
        String statusMsg = "";
        final Set<String> blocked = new LinkedHashSet<>();
        /** Everything the server delivered to this account, in order (what its devices got). */
        final List<String> received = Collections.synchronizedList(new ArrayList<>());
        /** Deliveries kept for the account's next login on the SDK client. */
        final List<String> queued = new ArrayList<>();
        String latitude;
        String longitude;
        boolean depositVoicemail = true;

        Account(String user, String password, String name) {
            this.user = user;
            this.password = password;
            this.name = name;
        }

        String domain() {
            return user.substring(user.indexOf('@') + 1);
        }
    }

    static final class Group {
        final String id;
        String name;
        final String owner;
        final Map<String, Integer> members = new LinkedHashMap<>(); // user -> MOCA_GROUP_ROLE ordinal
        boolean enabled = true;
        final long created;

        Group(String id, String name, String owner, long created) {
            this.id = id;
            this.name = name;
            this.owner = owner;
            this.created = created;
        }
    }

    static final class Call {
        final String id;
        final String caller;
        final String callee;
        boolean video;
        String state = "ringing";
        final long start;
        long answered;
        long end;

        Call(String id, String caller, String callee, boolean video, long start) {
            this.id = id;
            this.caller = caller;
            this.callee = callee;
            this.video = video;
            this.start = start;
        }

        String peerOf(String user) {
            return user.equals(caller) ? callee : caller;
        }
    }

    static final class Conference {
        final String id;
        final String owner;
        final boolean video;
        final Set<String> invited = new LinkedHashSet<>();
        final Set<String> joined = new LinkedHashSet<>();

        Conference(String id, String owner, boolean video) {
            this.id = id;
            this.owner = owner;
            this.video = video;
        }
    }

    static final class StoredFile {
        final String id;
        final String from;
        final String to;
        final String groupId;
        String wireName = "";
        String size = "";
        byte[] data;

        StoredFile(String id, String from, String to, String groupId) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.groupId = groupId;
        }
    }

    static final class Status {
        final String id;
        final String user;
        final String type;
        final String wireText;
        final String url;
        final String fileName;
        final String fileSize;
        final long time;
        final Set<String> viewers = new LinkedHashSet<>();
        final Set<String> likes = new LinkedHashSet<>();
        final Set<String> dislikes = new LinkedHashSet<>();

        Status(String id, String user, String type, String wireText, String url, String fileName, String fileSize, long time) {
            this.id = id;
            this.user = user;
            this.type = type;
            this.wireText = wireText;
            this.url = url;
            this.fileName = fileName;
            this.fileSize = fileSize;
            this.time = time;
        }
    }

    static final class Voicemail {
        final String id;
        final String from;
        final int seconds;
        final long time;
        boolean read;

        Voicemail(String id, String from, int seconds, long time) {
            this.id = id;
            this.from = from;
            this.seconds = seconds;
            this.time = time;
        }
    }

    private static XoboEngine instance;

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, Call> calls = new LinkedHashMap<>();
    private final List<Call> callLog = new ArrayList<>();
    private final Map<String, Conference> conferences = new LinkedHashMap<>();
    private final Map<String, StoredFile> files = new LinkedHashMap<>();
    private final Map<String, Status> statuses = new LinkedHashMap<>();
    private final Map<String, List<Voicemail>> voicemails = new LinkedHashMap<>();
    private final Map<String, String> imOwners = new LinkedHashMap<>(); // imid -> "from|to|groupId"
    private final Map<String, String> meetings = new LinkedHashMap<>(); // meeting id -> stored request XML

    /** The object the SDK handed to Init; its Callback(String) is the one way back. */
    private Object callback;
    private boolean active;
    /** The account logged in on the SDK client, or null. */
    private String me;
    private String registering;
    private Handler main;
    private XoboHttp http;

    private XoboEngine() {
        loadAccounts();
    }

    /** The engine of this sandbox, created on first use. */
    public static synchronized XoboEngine get() {
        if (instance == null) instance = new XoboEngine();
        return instance;
    }

    /** Test hook: stops the HTTP server and forgets every session, message, call and group. */
    public static synchronized void reset() {
        if (instance != null && instance.http != null) instance.http.stop();
        instance = null;
    }

    /** The entry through which another account acts ("account X does Y"). */
    public static Actor as(String user) {
        XoboEngine engine = get();
        synchronized (engine) {
            if (!engine.accounts.containsKey(user)) throw new IllegalArgumentException("no account " + user);
        }
        return engine.new Actor(user);
    }

    /** The account logged in on the SDK client, or null. */
    public synchronized String loggedInUser() {
        return me;
    }

    /** Base URL of the loopback HTTP server (started on first use). */
    public synchronized String baseUrl() {
        if (http == null) {
            try {
                http = new XoboHttp(this::serve);
            } catch (IOException e) {
                throw new IllegalStateException("Xobo HTTP server did not start", e);
            }
        }
        return http.base();
    }

    // ------------------------------------------------------------------ accounts data file

    private void loadAccounts() {
        File file = findAccountsFile();
        if (file == null) throw new IllegalStateException("stubs/engine/accounts.txt not found");
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\\|", -1);
                if (f.length < 3) continue;
                accounts.put(f[0].trim(), new Account(f[0].trim(), f[1], f[2].trim()));
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
    }

    private static File findAccountsFile() {
        for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File f = new File(dir, "stubs/engine/accounts.txt");
            if (f.isFile()) return f;
        }
        return null;
    }

    // ------------------------------------------------------------------ delivery

    private long now() {
        return ShadowSystem.currentTimeMillis();
    }

    private static String newId() {
        return UUID.randomUUID().toString();
    }

    /** Calls the client's Callback from the main looper, as the engine thread would post it. */
    private void toClient(final String xml) {
        final Object cb = callback;
        if (cb == null || !active) return;
        if (main == null) main = new Handler(Looper.getMainLooper());
        main.post(() -> invoke(cb, xml));
    }

    private static void invoke(Object cb, String xml) {
        try {
            Method m = findMethod(cb.getClass(), "Callback", String.class);
            m.setAccessible(true);
            m.invoke(cb, xml);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Callback failed", e);
        }
    }

    private static Method findMethod(Class<?> c, String name, Class<?>... types) throws NoSuchMethodException {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                return k.getDeclaredMethod(name, types);
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Routes a server message to an account: live to the SDK client when it is logged in there. */
    private void deliver(String user, String xml) {
        Account a = accounts.get(user);
        if (a == null) return;
        a.received.add(xml);
        if (user.equals(me)) {
            toClient(xml);
        } else {
            a.queued.add(xml);
        }
    }

    private boolean online(String user) {
        Account a = accounts.get(user);
        return a != null && !"Offline".equalsIgnoreCase(a.presence);
    }

    /** The SDK's own wire codec (ValueParser.encode/decode), which the server shares with its clients. */
    private static String codec(String method, String value) {
        try {
            Class<?> c = Class.forName("com.pelvino.tritonsdk.ValueParser", true, XoboEngine.class.getClassLoader());
            Method m = c.getDeclaredMethod(method, String.class);
            m.setAccessible(true);
            Object r = m.invoke(null, value);
            return r == null ? "" : (String) r;
        } catch (ReflectiveOperationException e) {
            return value;
        }
    }

    static String enc(String plain) {
        return codec("encode", plain == null ? "" : plain);
    }

    static String dec(String wire) {
        return codec("decode", wire == null ? "" : wire);
    }

    private static String serverTime(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(ms));
    }

    private String url(String kind, String user) {
        try {
            return baseUrl() + "/xobo/" + kind + "/" + URLEncoder.encode(user == null ? "" : user, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ native calls (from the shadow)

    synchronized boolean init(Object cb) {
        callback = cb;
        return cb != null;
    }

    synchronized boolean activate() {
        if (callback == null) return false;
        active = true;
        toClient("<networkconnected>true</networkconnected>");
        toClient(Xml.b("getgateway").status(true).toString());
        return true;
    }

    synchronized boolean deactivate() {
        if (me != null) accounts.get(me).presence = "Offline";
        me = null;
        active = false;
        return true;
    }

    synchronized void destroy() {
        deactivate();
        callback = null;
    }

    synchronized boolean register(String sipAddress) {
        registering = sipAddress;
        return active;
    }

    synchronized boolean unregisterAccount(String user) {
        if (me == null || !me.equals(user)) return false;
        accounts.get(me).presence = "Offline";
        broadcastPresence(me);
        me = null;
        toClient(Xml.b("unregister").status(true).toString());
        return true;
    }

    synchronized String keyForDb(String url, String token) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((url + ":" + token).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String pushData(String data) {
        if (data == null) return "";
        String s = data.trim();
        if (s.startsWith("<")) return s;
        try {
            String x = new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8).trim();
            return x.startsWith("<") ? x : "";
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /** HandleHTTPResponse: the engine turns an HTTP body it asked for into callbacks. */
    synchronized boolean httpResponse(String command, String body) {
        if (body == null) return false;
        if ("GET_ALL_CONTACTS".equals(command) || "SYNC_CONTACTS".equals(command)) {
            toClient("<getcontacts><status>success</status>" + Xml.find(body, "contacts") + "</getcontacts>");
            if (me != null) sendGroupsOf(me);
            return true;
        }
        return false;
    }

    /** DirectlySendXmlMessagae: relay and INCUCC documents. */
    synchronized boolean direct(String xml) {
        if (me == null) return false;
        Xml.Doc d = new Xml.Doc(xml);
        if (d.root.equals("cfsettings")) {
            toClient(Xml.b("cfsettings").status(true).raw("setting", d.get("setting"))
                    .raw("forwardto", d.get("forwardto")).raw("exclusionlist", d.get("exclusionlist")).toString());
            return true;
        }
        if (d.root.equals("relay")) {
            String to = d.get("touser");
            if (to.isEmpty()) to = d.get("to");
            if (accounts.containsKey(to)) deliver(to, xml.trim());
            return true;
        }
        return true;
    }

    /** SendViaTemplate: one method per job, chosen by request code. */
    synchronized boolean send(int code, String msg) {
        if (!active) return false;
        Xml.Doc r = new Xml.Doc(msg);
        if (code == 1002) return login(r);
        if (me == null) return false;
        switch (code) {
            case 1008: return unregisterAccount(me);
            case 11011: displayName(); return true;
            case 1032: presence(r); return true;
            case 1104: case 1105: deviceToken(code == 1104); return true;
            case 1023: case 1024: contactsUrl(code == 1023); return true;
            case 1079: contactPresence(r.arg(2)); return true;
            case 1080: toClient(Xml.b("getcontactspresence").status(true).raw("uploadurl", url("presence", me)).toString()); return true;
            case 1081: case 1082: checkUser(); return true;
            case 1010: addContact(r); return true;
            case 1012: addGroupMember(r); return true;
            case 1014: deleteContact(r.arg(2)); return true;
            case 1021: case 1022: block(r.arg(2), code == 1021); return true;
            case 1088: updateContact(r); return true;
            case 1035: im(r); return true;
            case 1089: groupIm(r); return true;
            case 1038: typing(r.arg(2), null, r.arg(3)); return true;
            case 1039: typing(null, r.arg(2), r.arg(3)); return true;
            case 1090: case 1091: case 1092: case 1093: read(code, r.arg(2), r.arg(3)); return true;
            case 1036: editIm(r); return true;
            case 1083: deleteIm(r); return true;
            case 1084: toClient(Xml.b("deleteimbycontact").status(true).raw("contactusername", r.arg(2)).raw("action", r.arg(3).replaceAll("_.*", "")).toString()); return true;
            case 1085: toClient("<notify>" + Xml.b("deleteimbygroupid").raw("groupid", r.arg(2)).raw("action", r.arg(3).replaceAll("_.*", "")) + "</notify>"); return true;
            case 1086: like(r); return true;
            case 1087: likeDetails(r.arg(2)); return true;
            case 1041: toClient(Xml.b("review").status(true).raw("imid", r.arg(2)).raw("groupid", r.arg(3)).toString()); return true;
            case 1042: recall(r); return true;
            case 1016: createGroup(r); return true;
            case 1025: renameGroup(r.arg(2), r.arg(3)); return true;
            case 1020: leaveGroup(r.arg(2)); return true;
            case 1018: deleteGroup(r.arg(2)); return true;
            case 1015: removeMember(r.arg(3), r.arg(2)); return true;
            case 1019: groupRole(r.arg(3), r.arg(2), r.arg(4)); return true;
            case 1118: case 1119: enableGroup(r.arg(2), code == 1118); return true;
            case 1107: case 1108: toClient(Xml.b(code == 1107 ? "mutegroup" : "unmutegroup").status(true).raw("groupid", r.arg(2)).toString()); return true;
            case 1109: case 1110: toClient(Xml.b(code == 1109 ? "mute" : "unmute").status(true).raw("contactusername", r.arg(2)).toString()); return true;
            case 1097: case 1098: case 1099: case 1100: case 1101: fileSent(code, r); return true;
            case 1116: case 1117: wbIm(code == 1117, r); return true;
            case 1121: myStatus(r); return true;
            case 1122: statusLike(r.arg(3), Boolean.parseBoolean(r.arg(2))); return true;
            case 1123: case 1152: statusDetails(code, r.arg(2)); return true;
            case 1124: statusView(r.arg(2)); return true;
            case 1151: statusDelete(r.arg(2)); return true;
            case 1033: location(r.arg(2), r.arg(3)); return true;
            case 1034: toClient(Xml.b("getcontactslocation").status(true).raw("uploadurl", url("locations", me)).toString()); return true;
            case 2353: toClient(Xml.b("getallrecordings").status(true).raw("uploadurl", url("recordings", me)).toString()); return true;
            case 2354: toClient(Xml.b("calllogs").status(true).raw("uploadurl", url("calllogs", me)).toString()); return true;
            case 1125: toClient(Xml.b("privacy").status(true).toString()); return true;
            case 1030: toClient(Xml.b("getcustompicture").status(true).toString()); return true;
            case 1031: toClient(Xml.b("getgrouppicture").status(true).toString()); return true;
            case 2372: generic(r); return true;
            case 2373: mcu(r); return true;
            default: return true; // accepted; the server sends nothing back for it
        }
    }

    // ------------------------------------------------------------------ register / login

    private boolean login(Xml.Doc r) {
        String user = r.arg(1);
        String password = r.arg(2);
        if (user.isEmpty()) user = registering == null ? "" : registering;
        Account a = accounts.get(user);
        if (a == null || !a.password.equals(password)) {
            toClient(Xml.b("register").status(false).raw("statuscode", a == null ? 404 : 401)
                    .text("reason", a == null ? "Unknown user" : "Wrong password").toString());
            return true;
        }
        me = user;
        a.presence = "Online";
        toClient(Xml.b("register").status(true).raw("type", "login").raw("dispname", enc(a.name))
                .raw("tenantname", a.domain()).raw("companyname", a.domain()).raw("personalmeetingid", "pm-" + index(user))
                .raw("accountstate", 1).raw("aid", index(user)).toString());
        toClient(Xml.b("login").status(true).raw("wburl", baseUrl() + "/rest/wb").raw("mapurl", baseUrl() + "/xobo/map")
                .raw("staticmapurl", baseUrl() + "/xobo/staticmap").raw("presence", enc(a.presence))
                .raw("selfActiveUsersCount", 1).raw("p2precording", true).raw("mcurecording", true)
                .raw("locationservices", true).toString());
        if (!a.statusMsg.isEmpty()) {
            toClient(Xml.b("selfcustommessage").status(true).raw("statusmsg", enc(a.statusMsg)).toString());
        }
        List<String> pending = new ArrayList<>(a.queued);
        a.queued.clear();
        for (String xml : pending) toClient(xml);
        broadcastPresence(me);
        return true;
    }

    private int index(String user) {
        return new ArrayList<>(accounts.keySet()).indexOf(user) + 1;
    }

    private void displayName() {
        toClient(Xml.b("getmydisplayname").status(true).raw("displayname", enc(accounts.get(me).name)).toString());
    }

    private void presence(Xml.Doc r) {
        Account a = accounts.get(me);
        // the SDK sends both entity-escaped and reads the answer through its codec
        a.presence = r.arg(2).isEmpty() ? a.presence : Xml.unesc(r.arg(2));
        a.statusMsg = Xml.unesc(r.arg(3));
        toClient(Xml.b("presence").status(true).raw("value", enc(a.presence)).raw("statusmsg", enc(a.statusMsg)).toString());
        broadcastPresence(me);
    }

    private void broadcastPresence(String user) {
        Account a = accounts.get(user);
        String xml = "<notify>" + Xml.b("ctinfo").raw("contactusername", user).text("presence", a.presence)
                .text("statusmsg", a.statusMsg).raw("lastseen", now()) + "</notify>";
        for (Account other : accounts.values()) {
            if (other.user.equals(user) || other.blocked.contains(user) || a.blocked.contains(other.user)) continue;
            if (other.user.equals(me)) toClient(xml); else other.received.add(xml);
        }
    }

    private void deviceToken(boolean add) {
        toClient(Xml.b(add ? "setdevicetoken" : "deletedevicetoken").status(true).toString());
    }

    // ------------------------------------------------------------------ contacts

    private void contactsUrl(boolean sync) {
        toClient(Xml.b(sync ? "synccontacts" : "getallcontacts").status(true).raw("url", url("contacts", me)).toString());
    }

    /** The contact list of a user: every other account of the same domain. */
    private String contactsXml(String user, boolean presenceOnly) {
        Account self = accounts.get(user);
        StringBuilder sb = new StringBuilder("<contacts>");
        if (self != null) {
            for (Account a : accounts.values()) {
                if (a.user.equals(user) || !a.domain().equals(self.domain())) continue;
                boolean hidden = a.blocked.contains(user) || self.blocked.contains(a.user);
                Xml.B c = Xml.b("contact").raw("username", a.user);
                if (!presenceOnly) c.text("displayname", a.name).raw("emailid", a.user);
                c.text("presence", hidden ? "Offline" : a.presence).text("statusmsg", hidden ? "" : a.statusMsg);
                if (!presenceOnly) {
                    c.raw("state", self.blocked.contains(a.user) ? 1 : 0).raw("iab", a.blocked.contains(user) ? 1 : 0);
                }
                sb.append(c);
            }
        }
        return sb.append("</contacts>").toString();
    }

    private void contactPresence(String user) {
        Account a = accounts.get(user);
        if (a == null) return;
        boolean hidden = a.blocked.contains(me) || accounts.get(me).blocked.contains(user);
        toClient("<notify>" + Xml.b("ctinfo").raw("contactusername", user).text("presence", hidden ? "Offline" : a.presence)
                .text("statusmsg", hidden ? "" : a.statusMsg) + "</notify>");
    }

    private void checkUser() {
        StringBuilder known = new StringBuilder();
        for (Account a : accounts.values()) {
            if (a.user.equals(me)) continue;
            if (known.length() != 0) known.append(',');
            known.append(a.user);
        }
        toClient(Xml.b("checkuser").status(true).raw("mocausers", known).raw("nonmocausers", "").toString());
    }

    private void addContact(Xml.Doc r) {
        String user = r.arg(2);
        Account a = accounts.get(user);
        Xml.B b = Xml.b("addcontact").status(a != null && !user.equals(me)).raw("contactusername", user);
        if (a != null) {
            b.raw("displayname", enc(a.name)).raw("emailid", a.user).raw("presence", enc(a.presence))
                    .raw("statusmsg", enc(a.statusMsg)).raw("contactnumbertype", "username");
        }
        toClient(b.toString());
    }

    private void deleteContact(String user) {
        toClient(Xml.b("deletecontact").status(accounts.containsKey(user)).raw("contactusername", user).toString());
    }

    private void block(String user, boolean block) {
        boolean ok = accounts.containsKey(user) && !user.equals(me);
        if (ok) {
            if (block) accounts.get(me).blocked.add(user); else accounts.get(me).blocked.remove(user);
        }
        toClient(Xml.b(block ? "blockcontact" : "unblockcontact").status(ok).raw("contactusername", user).toString());
    }

    private void updateContact(Xml.Doc r) {
        Account a = accounts.get(r.arg(2));
        if (a == null) return;
        toClient(Xml.b("updatecontact").status(true).raw("contactusername", a.user).text("displayname", a.name)
                .raw("emailid", a.user).toString());
    }

    // ------------------------------------------------------------------ instant messages

    private boolean blockedBetween(String from, String to) {
        Account f = accounts.get(from);
        Account t = accounts.get(to);
        return f == null || t == null || t.blocked.contains(from) || f.blocked.contains(to);
    }

    private void im(Xml.Doc r) {
        String imId = r.arg(2);
        String to = r.arg(4);
        String text = r.arg(5);
        long time = now();
        if (!accounts.containsKey(to) || to.equals(me)) {
            toClient(Xml.b("im").status(false).raw("imid", imId).toString());
            return;
        }
        imOwners.put(imId, me + "|" + to + "|");
        toClient(Xml.b("im").status(true).raw("imid", imId).raw("touser", to).raw("timestamp", time).toString());
        if (!blockedBetween(me, to)) deliver(to, imXml(imId, me, to, text, time));
    }

    private static String imXml(String imId, String from, String to, String wireText, long time) {
        return Xml.b("im").status(true).raw("imid", imId).raw("fromuser", from).raw("touser", to)
                .raw("msg", wireText).raw("timestamp", time).toString();
    }

    private void groupIm(Xml.Doc r) {
        String imId = r.arg(2);
        String groupId = r.arg(3);
        String text = r.arg(5);
        Group g = groups.get(groupId);
        long time = now();
        if (g == null || !g.members.containsKey(me) || !g.enabled) {
            toClient(Xml.b("groupim").status(false).raw("imid", imId).raw("groupid", groupId).toString());
            return;
        }
        imOwners.put(imId, me + "||" + groupId);
        toClient(Xml.b("groupim").status(true).raw("imid", imId).raw("groupid", groupId).raw("timestamp", time).toString());
        for (String m : g.members.keySet()) {
            if (!m.equals(me)) deliver(m, groupImXml(imId, me, groupId, text, time));
        }
    }

    private static String groupImXml(String imId, String from, String groupId, String wireText, long time) {
        return Xml.b("groupim").status(true).raw("imid", imId).raw("fromuser", from).raw("groupid", groupId)
                .raw("msg", wireText).raw("timestamp", time).toString();
    }

    private void typing(String to, String groupId, String flag) {
        if (groupId != null) {
            Group g = groups.get(groupId);
            if (g == null) return;
            String xml = Xml.b("groupimtypingstatus").raw("fromuser", me).raw("groupid", groupId).raw("msgtyping", flag).toString();
            for (String m : g.members.keySet()) if (!m.equals(me)) deliver(m, xml);
        } else if (accounts.containsKey(to) && !blockedBetween(me, to)) {
            deliver(to, Xml.b("imtypingstatus").raw("fromuser", me).raw("msgtyping", flag).toString());
        }
    }

    /** Read receipts: the reader's ids go to whoever sent those messages. */
    private void read(int code, String ids, String peer) {
        String root = code == 1090 ? "imread" : code == 1091 ? "groupimread" : code == 1092 ? "mediaread" : "groupmediaread";
        boolean file = code == 1092 || code == 1093;
        Map<String, List<String>> bySender = new LinkedHashMap<>();
        for (String id : ids.split(",")) {
            if (id.isEmpty()) continue;
            String owner = imOwners.get(id);
            String sender = owner != null ? owner.split("\\|", -1)[0] : peer;
            bySender.computeIfAbsent(sender, k -> new ArrayList<>()).add(id);
        }
        for (Map.Entry<String, List<String>> e : bySender.entrySet()) {
            String joined = String.join(",", e.getValue());
            String owner = imOwners.get(e.getValue().get(0));
            String groupId = owner != null ? owner.split("\\|", -1)[2] : (code == 1091 || code == 1093 ? peer : "");
            Xml.B b = Xml.b(root).status(true).raw("username", me).raw(file ? "fileid" : "imid", joined);
            if (!groupId.isEmpty()) b.raw("groupid", groupId);
            if (accounts.containsKey(e.getKey()) && !e.getKey().equals(me)) deliver(e.getKey(), b.toString());
        }
    }

    private void editIm(Xml.Doc r) {
        String peer = r.arg(2);
        String imId = r.arg(3);
        String text = r.arg(4);
        boolean ok = accounts.containsKey(peer);
        toClient(Xml.b("imedit").status(ok).raw("imid", imId).toString());
        if (ok && !blockedBetween(me, peer)) {
            deliver(peer, Xml.b("imedit").status(true).raw("imid", imId).raw("fromuser", me).raw("msg", text).toString());
        }
    }

    private void deleteIm(Xml.Doc r) {
        String imId = r.arg(2);
        toClient(Xml.b("deleteim").status(true).raw("imid", imId).toString());
        String owner = imOwners.remove(imId);
        if (owner != null && "sent".equals(r.arg(5))) {
            String[] o = owner.split("\\|", -1);
            String xml = "<notify>" + Xml.b("deleteim").raw("imid", imId).raw("fromuser", me).raw("groupid", o[2]) + "</notify>";
            if (!o[1].isEmpty()) deliver(o[1], xml);
            Group g = groups.get(o[2]);
            if (g != null) for (String m : g.members.keySet()) if (!m.equals(me)) deliver(m, xml);
        }
    }

    private final Map<String, Set<String>> likes = new LinkedHashMap<>();
    private final Map<String, Set<String>> dislikes = new LinkedHashMap<>();

    private void like(Xml.Doc r) {
        String imId = r.arg(2);
        boolean like = Boolean.parseBoolean(r.arg(3));
        (like ? likes : dislikes).computeIfAbsent(imId, k -> new LinkedHashSet<>()).add(me);
        (like ? dislikes : likes).computeIfAbsent(imId, k -> new LinkedHashSet<>()).remove(me);
        toClient(Xml.b("likemessage").status(true).raw("imid", imId).raw("islike", like).toString());
        String owner = imOwners.get(imId);
        if (owner != null) {
            String sender = owner.split("\\|", -1)[0];
            if (!sender.equals(me)) {
                deliver(sender, "<notify>" + Xml.b("likemessage").raw("imid", imId).raw("username", me).raw("islike", like) + "</notify>");
            }
        }
    }

    private void likeDetails(String imId) {
        toClient(Xml.b("getlikedislikedetails").status(true).raw("imid", imId)
                .raw("likedmobiles", String.join(",", likes.getOrDefault(imId, Collections.emptySet())))
                .raw("dislikedmobiles", String.join(",", dislikes.getOrDefault(imId, Collections.emptySet()))).toString());
    }

    private void recall(Xml.Doc r) {
        String imId = r.arg(2);
        String owner = imOwners.get(imId);
        boolean ok = owner != null && owner.startsWith(me + "|");
        toClient(Xml.b("recallim").status(ok).raw("imid", imId).raw("username", me).toString());
        if (ok) {
            String[] o = owner.split("\\|", -1);
            String xml = "<notify>" + Xml.b("imrecalled").raw("imid", imId).raw("fromuser", me).raw("groupid", o[2]) + "</notify>";
            if (!o[1].isEmpty()) deliver(o[1], xml);
            Group g = groups.get(o[2]);
            if (g != null) for (String m : g.members.keySet()) if (!m.equals(me)) deliver(m, xml);
        }
    }

    /** StarredMessage: the server keeps no stars of its own and confirms the change. */
    synchronized boolean star(String imId, boolean starred) {
        if (me == null) return false;
        toClient(Xml.b(starred ? "setimasfavourite" : "removeimasfavourite").status(true).raw("imid", imId).toString());
        return true;
    }

    // ------------------------------------------------------------------ groups

    private void createGroup(Xml.Doc r) {
        String wireName = r.arg(2);
        List<String> users = new ArrayList<>();
        for (String u : r.arg(3).split(",")) if (accounts.containsKey(u) && !u.equals(me)) users.add(u);
        Group g = new Group(newId(), dec(wireName), me, now());
        g.members.put(me, 2);
        groups.put(g.id, g);
        toClient(Xml.b("creategroup").status(true).raw("groupid", g.id).raw("groupname", wireName)
                .raw("participants", String.join(",", users)).toString());
        // the members themselves are added by the SDK's addcontact requests (1012) that follow
    }

    private void addGroupMember(Xml.Doc r) {
        String user = r.arg(2);
        String groupId = r.arg(5);
        String transaction = r.size() > 9 ? r.arg(9) : "";
        Group g = groups.get(groupId);
        Account a = accounts.get(user);
        boolean ok = g != null && a != null && g.members.containsKey(me);
        Xml.B b = Xml.b("addcontact").status(ok).raw("contactusername", user).raw("groupid", groupId)
                .raw("transactionid", transaction);
        if (a != null) b.raw("displayname", enc(a.name)).raw("emailid", a.user);
        toClient(b.toString());
        if (!ok || g.members.containsKey(user)) return;
        g.members.put(user, 0);
        for (String m : g.members.keySet()) {
            if (m.equals(me)) continue;
            deliver(m, groupListXml(g));
            deliver(m, groupMembersXml(g));
        }
    }

    /** The two documents a member gets about a group: the group itself, then its members. */
    private String groupListXml(Group g) {
        return "<getgroups>" + groupEntry(g) + "</getgroups>";
    }

    private String groupEntry(Group g) {
        return Xml.b("groups").raw("groupid", g.id).text("gname", g.name).raw("gownerusername", g.owner)
                .raw("enable", g.enabled).raw("createtimestamp", serverTime(g.created)).toString();
    }

    private String groupMembersXml(Group g) {
        List<String> moderators = new ArrayList<>();
        for (Map.Entry<String, Integer> e : g.members.entrySet()) if (e.getValue() == 1) moderators.add(e.getKey());
        return "<groups>" + Xml.b("group").raw("groupid", g.id).raw("owner", g.owner)
                .raw("contacts", String.join(",", g.members.keySet())).raw("moderators", String.join(",", moderators))
                .raw("enable", g.enabled) + "</groups>";
    }

    private void sendGroupsOf(String user) {
        StringBuilder list = new StringBuilder();
        List<Group> mine = new ArrayList<>();
        for (Group g : groups.values()) {
            if (g.members.containsKey(user)) {
                list.append(groupEntry(g));
                mine.add(g);
            }
        }
        if (mine.isEmpty()) return;
        toClient("<getgroups>" + list + "</getgroups>");
        for (Group g : mine) toClient(groupMembersXml(g));
    }

    private void renameGroup(String groupId, String wireName) {
        Group g = groups.get(groupId);
        boolean ok = g != null && g.members.containsKey(me);
        if (ok) g.name = dec(wireName);
        toClient(Xml.b("renamegroup").status(ok).raw("groupid", groupId).raw("newgroupname", wireName).toString());
        if (ok) notifyGroup(g, Xml.b("groupinfo").raw("groupid", g.id).text("gname", g.name).raw("username", me));
    }

    private void leaveGroup(String groupId) {
        Group g = groups.get(groupId);
        boolean ok = g != null && g.members.remove(me) != null;
        toClient(Xml.b("exitfromgroup").status(ok).raw("groupid", groupId).toString());
        if (ok) notifyGroup(g, Xml.b("exitfromgroup").raw("groupid", g.id).raw("username", me));
    }

    private void deleteGroup(String groupId) {
        Group g = groups.get(groupId);
        boolean ok = g != null && g.owner.equals(me);
        toClient(Xml.b("deletegroup").status(ok).raw("groupid", groupId).toString());
        if (ok) {
            groups.remove(groupId);
            notifyGroup(g, Xml.b("groupdeleted").raw("groupid", g.id).raw("username", me));
        }
    }

    private void removeMember(String groupId, String user) {
        Group g = groups.get(groupId);
        boolean ok = g != null && !user.equals(g.owner) && g.members.containsKey(user)
                && (me.equals(g.owner) || Integer.valueOf(1).equals(g.members.get(me)));
        if (ok) g.members.remove(user);
        toClient(Xml.b("deletecontactfromgroup").status(ok).raw("groupid", groupId).raw("contactusername", user).toString());
        if (ok) {
            notifyGroup(g, Xml.b("exitfromgroup").raw("groupid", g.id).raw("username", user));
            deliver(user, "<notify>" + Xml.b("groupdeleted").raw("groupid", g.id).raw("username", me) + "</notify>");
        }
    }

    private void groupRole(String groupId, String user, String role) {
        Group g = groups.get(groupId);
        boolean ok = g != null && g.members.containsKey(user) && me.equals(g.owner);
        if (ok) g.members.put(user, Integer.parseInt(role.isEmpty() ? "0" : role));
        toClient(Xml.b("changegrouprole").status(ok).raw("groupid", groupId).raw("contactusername", user).raw("role", role).toString());
        if (ok) notifyGroup(g, Xml.b("changegrouprole").raw("groupid", g.id).raw("contactusername", user).raw("role", role));
    }

    private void enableGroup(String groupId, boolean enable) {
        Group g = groups.get(groupId);
        boolean ok = g != null && me.equals(g.owner);
        if (ok) g.enabled = enable;
        String xml = Xml.b(enable ? "enablegroup" : "disablegroup").status(ok).raw("groupid", groupId).raw("fromuser", me).toString();
        toClient(xml);
        if (ok) for (String m : g.members.keySet()) if (!m.equals(me)) deliver(m, xml);
    }

    /** A {@code <notify>} about a group to its other members. */
    private void notifyGroup(Group g, Xml.B body) {
        String xml = "<notify>" + body + "</notify>";
        for (String m : g.members.keySet()) if (!m.equals(me)) deliver(m, xml);
    }

    // ------------------------------------------------------------------ files

    /** UploadFile/UploadDocs: the first argument is the file id; the server hands out its upload URL. */
    synchronized boolean upload(String fileId, String group, String contact, String wireName, String size) {
        if (me == null) return false;
        StoredFile f = new StoredFile(fileId, me, contact, group);
        f.wireName = wireName == null ? "" : wireName;
        f.size = size == null ? "" : size;
        files.put(fileId, f);
        toClient(Xml.b("getkeyformedia").status(true).raw("fileid", fileId).raw("token", newId())
                .raw("url", baseUrl() + "/xobo/up/" + fileId).toString());
        return true;
    }

    private void fileSent(int code, Xml.Doc r) {
        String fileId = r.arg(2);
        String peer = r.arg(3);
        String wireName = r.arg(6);
        String size = r.arg(7);
        String ttl = r.arg(8);
        boolean group = code == 1099 || code == 1100 || code == 1101;
        StoredFile f = files.get(fileId);
        boolean ok = f != null && f.data != null;
        String root = group ? "groupmedia" : "media";
        Xml.B ack = Xml.b(root).status(ok).raw("fileid", fileId).raw("type", "upload");
        if (group) ack.raw("groupid", peer); else ack.raw("touser", peer);
        if (code == 1100) { // a group picture
            if (ok) ack.empty("grouppicture").raw("url", baseUrl() + "/xobo/pic?fid=");
            toClient(ack.toString());
            return;
        }
        if (ok && peer.equals(me)) { // the user's own picture
            toClient(ack.raw("url", baseUrl() + "/xobo/pic?fid=").toString());
            return;
        }
        toClient(ack.toString());
        if (!ok) return;
        if (!wireName.isEmpty()) f.wireName = wireName;
        if (!size.isEmpty()) f.size = size;
        imOwners.put(fileId, me + "|" + (group ? "" : peer) + "|" + (group ? peer : ""));
        long time = now();
        Xml.B b = Xml.b(root).status(true).raw("fileid", fileId).raw("fromuser", me).raw("type", "download")
                .raw("url", baseUrl() + "/xobo/f/" + fileId).raw("filedisplayname", f.wireName)
                .raw("fromdisplayname", enc(accounts.get(me).name)).raw("filesize", f.size).raw("timestamp", time);
        if (!ttl.isEmpty() && ttl.matches("\\d+")) b.raw("ttl", ttl);
        if (group) {
            Group g = groups.get(peer);
            if (g == null) return;
            b.raw("groupid", peer);
            for (String m : g.members.keySet()) if (!m.equals(me)) deliver(m, b.toString());
        } else if (accounts.containsKey(peer) && !blockedBetween(me, peer)) {
            b.raw("touser", peer);
            deliver(peer, b.toString());
        }
    }

    // ------------------------------------------------------------------ statuses (MyStatus)

    private void myStatus(Xml.Doc r) {
        String type = r.arg(2);
        String statusId = r.arg(4);
        String url = "";
        String fileName = "";
        String fileSize = "";
        String wireText = r.arg(5);
        if (!"0".equals(type)) { // media: the third argument carries <info> with the uploaded file
            String info = dec(r.arg(3));
            url = Xml.find(info, "url");
            fileName = Xml.find(info, "fn");
            fileSize = Xml.find(info, "fs");
            wireText = "";
        }
        Status s = new Status(statusId, me, type, wireText, url, fileName, fileSize, now());
        statuses.put(statusId, s);
        toClient(Xml.b("mystatus").status(true).raw("statusid", statusId).toString());
        for (Account a : accounts.values()) {
            if (!a.user.equals(me) && !blockedBetween(me, a.user)) deliver(a.user, statusXml(s));
        }
    }

    private static String statusXml(Status s) {
        return Xml.b("contactstatus").raw("username", s.user).raw("statusid", s.id).raw("type", s.type)
                .raw("text", s.wireText).raw("url", s.url).raw("filename", s.fileName).raw("filesize", s.fileSize)
                .raw("timestamp", s.time).toString();
    }

    private void statusLike(String statusId, boolean like) {
        Status s = statuses.get(statusId);
        if (s != null) {
            (like ? s.likes : s.dislikes).add(me);
            (like ? s.dislikes : s.likes).remove(me);
        }
        String xml = Xml.b("likemystatusmessage").status(s != null).raw("statusid", statusId).raw("islike", like).raw("username", me).toString();
        if (s != null && !s.user.equals(me)) deliver(s.user, xml);
        if (s == null || s.user.equals(me)) toClient(xml);
    }

    private void statusDetails(int code, String statusId) {
        Status s = statuses.get(statusId);
        if (code == 1123) {
            toClient(Xml.b("getmystatuslikedislikedetails").status(s != null).raw("statusid", statusId)
                    .raw("likedmobiles", s == null ? "" : String.join(",", s.likes))
                    .raw("dislikedmobiles", s == null ? "" : String.join(",", s.dislikes)).toString());
        } else {
            toClient(Xml.b("getmystatusviewedts").status(s != null).raw("statusid", statusId).raw("username", me)
                    .raw("viewers", s == null ? "" : String.join(",", s.viewers)).toString());
        }
    }

    private void statusView(String statusId) {
        Status s = statuses.get(statusId);
        if (s == null || s.user.equals(me)) return;
        s.viewers.add(me);
        deliver(s.user, Xml.b("updateviewformystatus").status(true).raw("statusid", statusId).raw("username", me)
                .raw("views", s.viewers.size()).toString());
    }

    private void statusDelete(String statusId) {
        Status s = statuses.get(statusId);
        boolean ok = s != null && s.user.equals(me);
        if (ok) statuses.remove(statusId);
        toClient(Xml.b("deletemystatusmessage").status(ok).raw("statusid", statusId).raw("username", me).toString());
    }

    // ------------------------------------------------------------------ location

    private void location(String lat, String lon) {
        Account a = accounts.get(me);
        a.latitude = lat;
        a.longitude = lon;
        String xml = "<notify>" + Xml.b("locationinfo").raw("ctusername", me).raw("latitude", lat).raw("longitude", lon) + "</notify>";
        for (Account o : accounts.values()) if (!o.user.equals(me) && !blockedBetween(me, o.user)) deliver(o.user, xml);
    }

    // ------------------------------------------------------------------ whiteboard

    private void wbIm(boolean group, Xml.Doc r) {
        String imId = r.arg(2);
        String target = r.arg(3);
        String text = r.arg(4);
        if (group) {
            Group g = groups.get(target);
            if (g == null) return;
            String xml = Xml.b("groupwbim").raw("imid", imId).raw("fromuser", me).raw("groupid", target).raw("msg", text).toString();
            for (String m : g.members.keySet()) if (!m.equals(me)) deliver(m, xml);
        } else if (accounts.containsKey(target) && !blockedBetween(me, target)) {
            deliver(target, Xml.b("wbim").raw("imid", imId).raw("fromuser", me).raw("msg", text).toString());
        }
    }

    private void mcu(Xml.Doc r) {
        String id = r.arg(2);
        String body = dec(r.arg(4));
        String inner = Xml.find(body, "mcugeneric");
        String kind = Xml.rootName(inner);
        String payload;
        switch (kind) {
            case "joinwb":
                payload = Xml.b("joinwb").raw("id", id).status(true).toString();
                break;
            case "im": {
                Group g = groups.get(id);
                if (g != null) {
                    String xml = Xml.b("mcuresponse").raw("meetingid", id).text("payload",
                            Xml.b("im").raw("user", me).raw("msg", Xml.find(inner, "msg")).toString()).toString();
                    for (String m : g.members.keySet()) if (!m.equals(me)) deliver(m, xml);
                }
                return;
            }
            case "conflecture":
            case "changerole":
                payload = Xml.b(kind).status(true).toString();
                break;
            default:
                return;
        }
        toClient(Xml.b("mcuresponse").raw("meetingid", id).text("payload", payload).toString());
    }

    // ------------------------------------------------------------------ generic requests (2372)

    private void generic(Xml.Doc r) {
        String requestId = r.arg(2);
        String kind = requestId.contains(":") ? requestId.substring(0, requestId.indexOf(':')) : requestId;
        String body = r.arg(3).trim().startsWith("<") ? r.arg(3) : dec(r.arg(3));
        Account a = accounts.get(me);
        Xml.B g = Xml.b("generic").raw("requestid", requestId);
        List<Voicemail> vms = voicemails.computeIfAbsent(me, k -> new ArrayList<>());
        switch (kind) {
            case "profiledetails":
                g.status(true).raw("profiledetails", Xml.b("profiledetails").raw("username", me).text("displayname", a.name)
                        .raw("emailid", a.user).raw("domain", a.domain()).inner());
                break;
            case "changepassword": {
                boolean ok = a.password.equals(Xml.unesc(Xml.find(body, "oldpassword")));
                if (ok) a.password = Xml.unesc(Xml.find(body, "newpassword"));
                g.status(ok);
                break;
            }
            case "listofvisualvoicemail": {
                StringBuilder list = new StringBuilder();
                for (Voicemail v : vms) {
                    list.append(Xml.b("voicemail").raw("msg_id", v.id).raw("callerid", v.from).raw("duration", v.seconds)
                            .raw("isread", v.read).raw("voicemailtime", serverTime(v.time)));
                }
                g.status(true).raw("visualvoicemails", list);
                break;
            }
            case "playvisualvoicemail": {
                String id = Xml.find(body, "messageid");
                boolean ok = findVoicemail(vms, id) != null;
                g.status(ok).raw("messageid", id).raw("url", ok ? baseUrl() + "/xobo/vm/" + id : "");
                break;
            }
            case "setvisualvoicemailstatus": {
                String id = Xml.find(body, "messageid");
                Voicemail v = findVoicemail(vms, id);
                if (v != null) v.read = Boolean.parseBoolean(Xml.find(body, "isread"));
                g.status(v != null).raw("messageid", id).raw("isread", v != null && v.read);
                break;
            }
            case "deletevisualvoicemail": {
                String id = Xml.find(body, "messageid");
                Voicemail v = findVoicemail(vms, id);
                if (v != null) vms.remove(v);
                g.status(v != null).raw("messageid", id);
                break;
            }
            case "updatedepositvoicemail":
                a.depositVoicemail = "1".equals(Xml.find(body, "status"));
                g.status(true).raw("state", a.depositVoicemail ? 1 : 0);
                break;
            case "updatevoicemailgreeting":
                g.status(true).raw("type", Xml.find(body, "type")).raw("uploadurl", baseUrl() + "/xobo/greeting/" + index(me));
                break;
            case "listofspecialdialplan":
                g.status(true).raw("url", url("dialplans", me));
                break;
            case "getpersonalcontacts":
                g.status(true).raw("personalcontacts", "");
                break;
            case "deleterecording":
                g.status(false).raw("recordingid", Xml.find(body, "recordingid"));
                break;
            case "gcreatemeeting":
            case "gupdatemeeting": {
                String id = requestId.substring(requestId.indexOf(':') + 1);
                meetings.put(id, body);
                g.status(true);
                break;
            }
            case "gdeletemeeting": {
                String id = requestId.substring(requestId.indexOf(':') + 1);
                g.status(meetings.remove(id) != null);
                break;
            }
            case "glistmeeting": {
                StringBuilder list = new StringBuilder();
                for (String m : meetings.values()) list.append("<meeting>").append(Xml.find(m, Xml.rootName(m))).append("</meeting>");
                g.status(true).raw("meetings", list);
                break;
            }
            case "meetinginfo": {
                String id = Xml.find(body, "meetingid");
                String m = meetings.get(id);
                g.status(m != null).raw("meetingid", id);
                if (m != null) g.raw("meetinginfo", Xml.find(m, Xml.rootName(m)));
                break;
            }
            default:
                g.status(false);
        }
        toClient(g.toString());
    }

    private static Voicemail findVoicemail(List<Voicemail> list, String id) {
        for (Voicemail v : list) if (v.id.equals(id)) return v;
        return null;
    }

    // ------------------------------------------------------------------ calls

    private String callXml(Call c, String user, String status) {
        return Xml.b("call").raw("callid", c.id).raw("username", user).raw("touser", c.peerOf(user))
                .raw("sessiontype", c.video ? "Video" : "Audio").raw("sessionstatus", status).toString();
    }

    /** Finds the call named by either argument: the SDK passes (user, callId) or (callId, user). */
    private Call callOf(String a, String b) {
        Call c = calls.get(a);
        return c != null ? c : calls.get(b);
    }

    synchronized boolean callStart(String user, String callId, boolean video) {
        if (me == null) return false;
        Call c = new Call(callId, me, user, video, now());
        calls.put(callId, c);
        if (!accounts.containsKey(user) || user.equals(me) || blockedBetween(me, user)) {
            c.state = "failed";
            endCall(c);
            toClient(Xml.b("call").raw("callid", callId).raw("username", user).raw("sessiontype", video ? "Video" : "Audio")
                    .raw("sessionstatus", "failed").toString());
            return true;
        }
        deliver(user, Xml.b("call").raw("callid", callId).raw("username", me).raw("touser", user)
                .raw("sessiontype", video ? "Video" : "Audio").raw("sessionstatus", "request").raw("calltype", "normal").toString());
        return true;
    }

    synchronized boolean callAccept(String a, String b) {
        Call c = callOf(a, b);
        if (c == null || !"ringing".equals(c.state) || !me.equals(c.callee)) return false;
        c.state = "active";
        c.answered = now();
        toClient(callXml(c, c.caller, "active"));
        deliver(c.caller, callXml(c, me, "accept"));
        deliver(c.caller, callXml(c, me, "active"));
        return true;
    }

    synchronized boolean callReject(String a, String b) {
        Call c = callOf(a, b);
        if (c == null || !"ringing".equals(c.state)) return false;
        c.state = "reject";
        endCall(c);
        deliver(c.peerOf(me), callXml(c, me, "reject"));
        return true;
    }

    synchronized boolean callEnd(String callId) {
        Call c = calls.get(callId);
        if (c == null) return true;
        boolean live = "ringing".equals(c.state) || "active".equals(c.state);
        if (live) {
            c.state = "end";
            endCall(c);
            deliver(c.peerOf(me), callXml(c, me, "end"));
            toClient(callXml(c, me, "terminated"));
        }
        return true;
    }

    private void endCall(Call c) {
        c.end = now();
        calls.remove(c.id);
        callLog.add(c);
    }

    synchronized boolean callEvent(String callId, String status) {
        Call c = calls.get(callId);
        if (c == null || !"active".equals(c.state)) return false;
        toClient(callXml(c, me, status));
        deliver(c.peerOf(me), callXml(c, me, status));
        return true;
    }

    synchronized boolean callVideo(String callId, boolean on) {
        Call c = calls.get(callId);
        if (c == null || !"active".equals(c.state)) return false;
        c.video = on;
        Xml.B b = Xml.b("call").raw("callid", on ? callId + "$$video" : callId).raw("username", me)
                .raw("sessiontype", on ? "Video" : "Audio").raw("sessionstatus", on ? "active" : "videodropped");
        toClient(b.toString());
        deliver(c.peerOf(me), callXml(c, me, on ? "addvideo" : "dropvideo"));
        return true;
    }

    // ------------------------------------------------------------------ conferences

    private String confXml(String root, Conference c, boolean ok) {
        return Xml.b(root).status(ok).raw("confid", c.id).raw("sessiontype", c.video ? "Video" : "Audio").toString();
    }

    synchronized boolean conferenceStart(String users, String confId, boolean video) {
        if (me == null) return false;
        Conference c = conferences.get(confId);
        if (c == null) {
            c = new Conference(confId, me, video);
            conferences.put(confId, c);
        }
        for (String u : users == null ? new String[0] : users.split(",")) {
            if (accounts.containsKey(u) && !u.equals(me)) c.invited.add(u);
        }
        if (c.owner.equals(me)) {
            toClient(confXml("createconference", c, true));
            for (String u : c.invited) {
                deliver(u, Xml.b("confinvite").raw("confid", c.id).raw("username", me)
                        .raw("sessiontype", c.video ? "Video" : "Audio").toString());
            }
        }
        return true;
    }

    synchronized boolean conferenceJoin(String confId) {
        Conference c = conferences.get(confId);
        if (me == null || c == null || !(c.owner.equals(me) || c.invited.contains(me))) {
            toClient(Xml.b("joinconf").raw("status", "failed").raw("confid", confId).toString());
            return true;
        }
        c.joined.add(me);
        toClient(confXml("joinconf", c, true));
        participant(c, me, "joined");
        return true;
    }

    private void participant(Conference c, String user, String status) {
        String xml = Xml.b("participant").raw("confid", c.id).raw("participant", user).raw("sessionstatus", status)
                .raw("session", c.video ? "video" : "audio").toString();
        for (String u : c.joined) if (!u.equals(user)) deliver(u, xml);
    }

    synchronized boolean conferenceEnd(String confId, boolean leave) {
        Conference c = conferences.get(confId);
        if (c == null || me == null || !c.joined.contains(me)) return true;
        if (leave || !c.owner.equals(me)) {
            c.joined.remove(me);
            toClient(confXml("leaveconf", c, true));
            participant(c, me, "left");
        } else {
            for (String u : c.joined) if (!u.equals(me)) deliver(u, confXml("endconf", c, true));
            c.joined.clear();
            conferences.remove(confId);
            toClient(confXml("endconf", c, true));
        }
        return true;
    }

    synchronized boolean conferenceReject(String confId) {
        Conference c = conferences.get(confId);
        if (c == null || me == null) return true;
        c.invited.remove(me);
        deliver(c.owner, Xml.b("conference").status(true).raw("confid", c.id).raw("username", me).raw("action", "reject").toString());
        return true;
    }

    synchronized boolean conferenceAddParty(String confId, String users) {
        Conference c = conferences.get(confId);
        if (c == null) return false;
        for (String u : users.split(",")) {
            if (!accounts.containsKey(u) || c.joined.contains(u)) continue;
            c.invited.add(u);
            deliver(u, Xml.b("confinvite").raw("confid", c.id).raw("username", me).raw("sessiontype", c.video ? "Video" : "Audio").toString());
        }
        return true;
    }

    synchronized boolean conferenceRemoveParty(String confId, String users) {
        Conference c = conferences.get(confId);
        if (c == null) return false;
        for (String u : users.split(",")) {
            if (!c.joined.remove(u) && !c.invited.remove(u)) continue;
            toClient(Xml.b("removeparty").status(true).raw("confid", c.id).raw("participant", u)
                    .raw("sessiontype", c.video ? "video" : "audio").raw("sessionstatus", "removed").toString());
            deliver(u, confXml("endconf", c, true));
        }
        return true;
    }

    synchronized boolean conferenceMute(String confId, boolean mute) {
        Conference c = conferences.get(confId);
        if (c == null || me == null || !c.joined.contains(me)) return false;
        String xml = Xml.b("conference").status(true).raw("confid", c.id).raw("username", me)
                .raw("action", mute ? "mute" : "unmute").raw("sessiontype", c.video ? "video" : "audio").toString();
        for (String u : c.joined) deliver(u, xml);
        return true;
    }

    // ------------------------------------------------------------------ HTTP side

    private XoboHttp.Response serve(XoboHttp.Request q) {
        synchronized (this) {
            String[] p = q.path.split("/");
            if (q.path.startsWith("/rest/wb")) {
                return XoboHttp.Response.html("<html><body><h1>Xobo whiteboard</h1><p>" + Xml.esc(me == null ? "" : me) + "</p></body></html>");
            }
            if (q.path.startsWith("/rest/downloadfile.php")) {
                StoredFile f = files.get(q.param("filename"));
                return f == null || f.data == null ? XoboHttp.Response.notFound() : XoboHttp.Response.bytes(f.data);
            }
            if (p.length < 3 || !p[1].equals("xobo")) return XoboHttp.Response.notFound();
            String kind = p[2];
            String arg = p.length > 3 ? urlDecode(p[3]) : "";
            switch (kind) {
                case "contacts":
                    return XoboHttp.Response.xml(contactsXml(arg, false));
                case "presence":
                    return XoboHttp.Response.xml(contactsXml(arg, true));
                case "calllogs": {
                    StringBuilder sb = new StringBuilder("<calllogs>");
                    for (Call c : callLog) {
                        if (!c.caller.equals(arg) && !c.callee.equals(arg)) continue;
                        boolean missed = c.answered == 0;
                        sb.append(Xml.b("calllog").raw("callid", c.id).raw("fromusername", c.caller).raw("tousername", c.callee)
                                .raw("sessiontype", c.video ? "video" : "audio").raw("starttime", serverTime(c.start))
                                .raw("endtime", serverTime(c.end == 0 ? c.start : c.end))
                                .raw("mocalltype", missed ? "notanswered" : "answered").raw("mtcalltype", missed ? "missed" : "answered")
                                .raw("ismeeting", 0));
                    }
                    return XoboHttp.Response.xml(sb.append("</calllogs>").toString());
                }
                case "recordings":
                    return XoboHttp.Response.xml("<recordings></recordings>");
                case "locations": {
                    StringBuilder sb = new StringBuilder("<contactslocation>");
                    for (Account a : accounts.values()) {
                        if (a.user.equals(arg) || a.latitude == null || blockedBetween(arg, a.user)) continue;
                        sb.append(Xml.b("location").raw("ctusername", a.user).raw("udid", "xobo-" + index(a.user))
                                .raw("latitude", a.latitude).raw("longitude", a.longitude));
                    }
                    return XoboHttp.Response.xml(sb.append("</contactslocation>").toString());
                }
                case "dialplans":
                    return XoboHttp.Response.xml("<specialdialplans></specialdialplans>");
                case "up":
                case "greeting": {
                    StoredFile f = files.get(arg);
                    if (f == null) {
                        f = new StoredFile(arg, me, "", "");
                        files.put(arg, f);
                    }
                    byte[] data = q.part("uploadedfile");
                    if (data == null) return XoboHttp.Response.xml(Xml.b("upload").status(false).raw("message", "no_file").toString());
                    f.data = data;
                    if (f.size.isEmpty()) f.size = String.valueOf(data.length);
                    return XoboHttp.Response.xml(Xml.b("upload").status(true).raw("message", "file_upload_success").toString());
                }
                case "pic": {
                    StoredFile f = files.get(q.param("fid").replace("&custompic=true", ""));
                    return f == null || f.data == null ? XoboHttp.Response.notFound() : XoboHttp.Response.bytes(f.data);
                }
                case "f": {
                    StoredFile f = files.get(arg);
                    return f == null || f.data == null ? XoboHttp.Response.notFound() : XoboHttp.Response.bytes(f.data);
                }
                case "vm":
                    return XoboHttp.Response.bytes(silentWav(1));
                case "map":
                case "staticmap":
                    return XoboHttp.Response.html("<html><body>map " + Xml.esc(q.param("lat")) + "," + Xml.esc(q.param("lng")) + "</body></html>");
                default:
                    return XoboHttp.Response.notFound();
            }
        }
    }

    private static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return s;
        }
    }

    /** A short silent 8 kHz mono PCM WAV, the voicemail audio the server plays back. */
    private static byte[] silentWav(int seconds) {
        int n = 8000 * 2 * seconds;
        byte[] b = new byte[44 + n];
        java.nio.ByteBuffer h = java.nio.ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
        return b;
    }

    // ------------------------------------------------------------------ another account acts

    /** What another account does: each call is one action of account X, routed like the server would. */
    public final class Actor {
        private final String user;

        Actor(String user) {
            this.user = user;
        }

        /** Everything the server delivered to this account so far. */
        public List<String> received() {
            synchronized (XoboEngine.this) {
                return new ArrayList<>(accounts.get(user).received);
            }
        }

        public String sendIm(String to, String text) {
            synchronized (XoboEngine.this) {
                String id = newId();
                imOwners.put(id, user + "|" + to + "|");
                if (!blockedBetween(user, to)) deliver(to, imXml(id, user, to, Xml.esc(text), now()));
                return id;
            }
        }

        public String sendGroupIm(String groupId, String text) {
            synchronized (XoboEngine.this) {
                Group g = groups.get(groupId);
                if (g == null || !g.members.containsKey(user)) throw new IllegalArgumentException(user + " not in " + groupId);
                String id = newId();
                imOwners.put(id, user + "||" + groupId);
                long time = now();
                for (String m : g.members.keySet()) if (!m.equals(user)) deliver(m, groupImXml(id, user, groupId, Xml.esc(text), time));
                return id;
            }
        }

        public void typing(String to, boolean typing) {
            synchronized (XoboEngine.this) {
                deliver(to, Xml.b("imtypingstatus").raw("fromuser", user).raw("msgtyping", typing).toString());
            }
        }

        /** This account read the given messages it got from {@code from}. */
        public void read(String from, String... imIds) {
            synchronized (XoboEngine.this) {
                deliver(from, Xml.b("imread").status(true).raw("username", user).raw("imid", String.join(",", imIds)).toString());
            }
        }

        public void setPresence(String presence, String statusMessage) {
            synchronized (XoboEngine.this) {
                Account a = accounts.get(user);
                a.presence = presence;
                a.statusMsg = statusMessage == null ? "" : statusMessage;
                broadcastPresence(user);
            }
        }

        public String call(String to, boolean video) {
            synchronized (XoboEngine.this) {
                String id = newId();
                Call c = new Call(id, user, to, video, now());
                calls.put(id, c);
                deliver(to, Xml.b("call").raw("callid", id).raw("username", user).raw("touser", to)
                        .raw("sessiontype", video ? "Video" : "Audio").raw("sessionstatus", "request").raw("calltype", "normal").toString());
                return id;
            }
        }

        /** Answers a call this account is being called on. */
        public void answer(String callId) {
            synchronized (XoboEngine.this) {
                Call c = calls.get(callId);
                if (c == null || !user.equals(c.callee) || !"ringing".equals(c.state)) return;
                c.state = "active";
                c.answered = now();
                deliver(c.caller, callXml(c, user, "accept"));
                deliver(c.caller, callXml(c, user, "active"));
            }
        }

        public void reject(String callId) {
            synchronized (XoboEngine.this) {
                Call c = calls.get(callId);
                if (c == null || !"ringing".equals(c.state)) return;
                c.state = "reject";
                endCall(c);
                deliver(c.peerOf(user), callXml(c, user, "reject"));
            }
        }

        public void hangUp(String callId) {
            synchronized (XoboEngine.this) {
                Call c = calls.get(callId);
                if (c == null) return;
                c.state = "end";
                endCall(c);
                deliver(c.peerOf(user), callXml(c, user, "end"));
            }
        }

        /** hold, unhold, mute, unmute, pause, resume, addvideo or dropvideo on an active call. */
        public void callAction(String callId, String action) {
            synchronized (XoboEngine.this) {
                Call c = calls.get(callId);
                if (c == null || !"active".equals(c.state)) return;
                deliver(c.peerOf(user), callXml(c, user, action));
            }
        }

        public void leaveVoicemail(String to, int seconds) {
            synchronized (XoboEngine.this) {
                Account a = accounts.get(to);
                if (a == null || !a.depositVoicemail) return;
                Voicemail v = new Voicemail(newId(), user, seconds, now());
                voicemails.computeIfAbsent(to, k -> new ArrayList<>()).add(v);
                deliver(to, "<notify>" + Xml.b("voicemail").empty("new").raw("msg_id", v.id).raw("callerid", user) + "</notify>");
            }
        }

        public String createGroup(String name, String... members) {
            synchronized (XoboEngine.this) {
                Group g = new Group(newId(), name, user, now());
                g.members.put(user, 2);
                for (String m : members) if (accounts.containsKey(m)) g.members.put(m, 0);
                groups.put(g.id, g);
                for (String m : g.members.keySet()) {
                    if (m.equals(user)) continue;
                    deliver(m, groupListXml(g));
                    deliver(m, groupMembersXml(g));
                }
                return g.id;
            }
        }

        public String startConference(boolean video, String... invitees) {
            synchronized (XoboEngine.this) {
                Conference c = new Conference(newId(), user, video);
                c.joined.add(user);
                conferences.put(c.id, c);
                for (String u : invitees) {
                    if (!accounts.containsKey(u)) continue;
                    c.invited.add(u);
                    deliver(u, Xml.b("confinvite").raw("confid", c.id).raw("username", user)
                            .raw("sessiontype", video ? "Video" : "Audio").toString());
                }
                return c.id;
            }
        }

        public void joinConference(String confId) {
            synchronized (XoboEngine.this) {
                Conference c = conferences.get(confId);
                if (c == null || !c.invited.contains(user)) return;
                c.joined.add(user);
                participant(c, user, "joined");
            }
        }

        public void leaveConference(String confId) {
            synchronized (XoboEngine.this) {
                Conference c = conferences.get(confId);
                if (c == null || !c.joined.remove(user)) return;
                if (c.owner.equals(user)) {
                    for (String u : c.joined) deliver(u, confXml("endconf", c, true));
                    c.joined.clear();
                    conferences.remove(confId);
                } else {
                    participant(c, user, "left");
                }
            }
        }

        /** Invites {@code to} to a whiteboard session with a whiteboard message. */
        public String inviteToWhiteboard(String to, String text) {
            synchronized (XoboEngine.this) {
                String id = newId();
                deliver(to, Xml.b("wbim").raw("imid", id).raw("fromuser", user).raw("msg", Xml.esc(text)).toString());
                return id;
            }
        }

        public String postStatus(String text) {
            synchronized (XoboEngine.this) {
                Status s = new Status(newId(), user, "0", enc(text), "", "", "", now());
                statuses.put(s.id, s);
                for (Account a : accounts.values()) if (!a.user.equals(user) && !blockedBetween(user, a.user)) deliver(a.user, statusXml(s));
                return s.id;
            }
        }

        public String sendFile(String to, String fileName, byte[] data) {
            synchronized (XoboEngine.this) {
                StoredFile f = new StoredFile(newId(), user, to, "");
                f.wireName = enc(fileName);
                f.size = String.valueOf(data.length);
                f.data = data.clone();
                files.put(f.id, f);
                imOwners.put(f.id, user + "|" + to + "|");
                deliver(to, Xml.b("media").status(true).raw("fileid", f.id).raw("fromuser", user).raw("touser", to)
                        .raw("type", "download").raw("url", baseUrl() + "/xobo/f/" + f.id).raw("filedisplayname", f.wireName)
                        .raw("fromdisplayname", enc(accounts.get(user).name)).raw("filesize", f.size).raw("timestamp", now()).toString());
                return f.id;
            }
        }

        public void block(String other, boolean block) {
            synchronized (XoboEngine.this) {
                if (block) accounts.get(user).blocked.add(other); else accounts.get(user).blocked.remove(other);
            }
        }
    }
}
