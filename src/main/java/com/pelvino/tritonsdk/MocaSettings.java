/*
 * Defines the SDK's settings and record types as enums and plain data classes nested inside a
 * holder that cannot be instantiated. Several classes fill themselves from a HashMap<String,
 * String> keyed by lowercase names, using ValueParser and XmlUtil with explicit fallback values,
 * and copy one another through set methods. Enums that carry a text title are looked up by that
 * title. The notification enums are also rebuilt from stored integer positions, so the order of
 * their constants is part of the stored data. The notification settings class recomputes a mute
 * expiry time whenever the mute flag or the mute type changes.
 */
package com.pelvino.tritonsdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class MocaSettings {
    private static String TAG = "MocaSettings";

    /**
     * The constructor is private, so only the nested types are ever created; the outer class has
     * no instance state.
     */
    private MocaSettings() {
    }

    /**
     * Mute durations. setMuteExpireAt in MOCA_NOTIFICATIONS turns each constant into the period
     * its text names, and the constructor there rebuilds muteType from a stored ordinal, so
     * reordering these constants would remap saved settings.
     */
    public enum MOCA_NOTIFICATION_MUTE_TYPE {
        FOR_8_HR("for 8 hours"),
        FOR_1_WEEK("for 1 week"),
        FOR_1_YEAR("for 1 year");
        private final String title;

        MOCA_NOTIFICATION_MUTE_TYPE(String title) {
            this.title = title;
        }

        public String getDisplay() {
            return title;
        }
    }

    /**
     * Popup choices for IM and group notifications, rebuilt from stored ordinals by
     * MOCA_NOTIFICATIONS, so the constant order must stay fixed.
     */
    public enum MOCA_NOTIFICATION_POPUP {
        NO_POPUP("No popup"),
        ONLY_WHEN_SCREEN_ON("Only when screen on"),
        ONLY_WHEN_SCREEN_OFF("Only when screen off"),
        ALWAYS_SHOW_POPUP("Always show popup");

        private final String title;

        MOCA_NOTIFICATION_POPUP(String title) {
            this.title = title;
        }

        public String getDisplay() {
            return title;
        }
    }

    /**
     * Notification colours for IM and group alerts; COLOR_NONE comes first and is the default.
     * Like the other notification enums, they are restored by ordinal, so adding a colour belongs
     * at the end.
     */
    public enum MOCA_NOTIFICATION_COLOR {
        COLOR_NONE("None"),
        COLOR_WHITE("White"),
        COLOR_RED("Red"),
        COLOR_YELLOW("Yellow"),
        COLOR_GREEN("Green"),
        COLOR_CYAN("Cyan"),
        COLOR_BLUE("Blue"),
        COLOR_PURPLE("Purple");

        private final String title;

        MOCA_NOTIFICATION_COLOR(String title) {
            this.title = title;
        }

        public String getDisplay() {
            return title;
        }
    }

    /**
     * Vibration levels shared by the IM, group and call settings; each is restored from a stored
     * ordinal, so new modes must be appended.
     */
    public enum MOCA_VIBRATE_MODE {
        VIBRATE_MODE_OFF("Off"),            //Vibrate off
        VIBRATE_MODE_DEFAULT("Default"),        //Vibrate default
        VIBRATE_MODE_SHORT("Short"),          //Vibrate short
        VIBRATE_MODE_LONG("Long");           //Vibrate long

        private final String title;

        MOCA_VIBRATE_MODE(String title) {
            this.title = title;
        }

        public String getDisplay() {
            return title;
        }
    }

    /**
     * A typed phone number; two entries count as the same only when both type and number match.
     */
    public static class PhoneInfo {
        public String type = "";
        public String number = "";

        public PhoneInfo(String type, String number) {
            this.type = type;
            this.number = number;
        }

        /**
         * The comparison is exact and case-sensitive, so "Mobile" and "mobile" count as different
         * types. A null field on this side would throw.
         */
        public boolean isMatch(PhoneInfo other) {
            return (this.type.equals(other.type) && this.number.equals(other.number));
        }

        @Override
        public String toString() {
            return "";
        }
    }

    public static class PersonalContact {
        public String displayName = "";
        public List<PhoneInfo> numbers = new ArrayList<>();

        /**
         * Keeps numbers free of duplicates by scanning the whole list with isMatch before
         * appending. Adding ("home","123") twice leaves one entry, while ("work","123") is added
         * as a separate entry. The cost is linear in the list size.
         */
        public void add(PhoneInfo pht) {
            for (int index = 0; index < numbers.size(); index++) {
                PhoneInfo pi = numbers.get(index);
                if (pi.isMatch(pht))
                    return;
            }
            numbers.add(pht);
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * A voicemail record filled in by the caller; time stays -1 and duration 0 until real values
     * are assigned, and nothing here parses or checks them.
     */
    public static class VisualVoicemail {
        public String primaryId = "";
        public String messageId = "";
        public String fromUser = "";
        public String fromDisplayName = "";
        public String toDisplayName = "";
        public String toUser = "";
        public long time = -1;
        public int duration = 0;
        public boolean isRead = false;

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Guest-mode state. The constructor and reset share one set of defaults, so a new object and a
     * reset object are identical.
     */
    public static class GuestClient {
        public boolean isOn;
        public boolean isByUser;
        public boolean isByMeeting;
        public String tenantName;
        public String companyName;
        public String personalMeetingId;
        public int accountState;
        public int aid;

        protected boolean unregisterOn;
        protected boolean requestSelfPic = true;

        /**
         * Calls reset so the field defaults live in one place: -1 for accountState and aid, empty
         * strings, all flags false except requestSelfPic.
         */
        public GuestClient() {
            reset();
        }

        /**
         * Restores the defaults, including the protected unregisterOn and requestSelfPic, so
         * callers can reuse the same object after a sign-out instead of replacing it.
         */
        public void reset() {
            isByMeeting = false;
            isByUser = false;
            isOn = false;
            tenantName = "";
            companyName = "";
            personalMeetingId = "";
            accountState = -1;
            aid = -1;
            unregisterOn = false;
            requestSelfPic = true;
        }

        /**
         * Copies every field, including the protected ones, so this object becomes a full copy of
         * other; the strings are shared references, which is harmless because String is immutable.
         * A null other throws.
         */
        public void set(GuestClient other) {
            this.isOn = other.isOn;
            this.isByUser = other.isByUser;
            this.isByMeeting = other.isByMeeting;
            this.tenantName = other.tenantName;
            this.companyName = other.companyName;
            this.personalMeetingId = other.personalMeetingId;
            this.accountState = other.accountState;
            this.aid = other.aid;
            this.unregisterOn = other.unregisterOn;
            this.requestSelfPic = other.requestSelfPic;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * One video tile; position and size stay -1 until assigned, so -1 marks a rectangle that has
     * not been placed.
     */
    public static class VideoRect {
        public String user = "";
        public int x = -1;
        public int y = -1;
        public int width = -1;
        public int height = -1;

        @Override
        public String toString() {
            return "";
        }
    }


    /**
     * A screen layout: a layout name, the screen size as text, paging flags and the tile
     * rectangles.
     */
    public static class VideoLayoutInfo {
        public String layout = "";
        public String screenWidth = "";
        public String screenHeight = "";
        public boolean hasNextScreen = false;
        public boolean hasPreviousScreen = false;
        public List<VideoRect> rectangles = new ArrayList<>();

        /**
         * The chained assignments clear both size strings and both paging flags in one statement
         * each. rectangles is cleared in place, so a caller holding the list sees it empty.
         */
        public void reset() {
            this.layout = "";
            this.screenWidth = screenHeight = "";
            this.hasPreviousScreen = hasNextScreen = false;
            rectangles.clear();
        }

        /**
         * Builds a new object from two sources. The layout name comes from the key map, the screen
         * size from the raw XML through XmlUtil, and the paging flags from whether a key exists at
         * all. rectangles is not filled here and stays empty.
         */
        public static VideoLayoutInfo parser(HashMap<String, String> data, String xmlData) {
            VideoLayoutInfo rtn = new VideoLayoutInfo();
            rtn.layout = data.get("layout");

            rtn.screenWidth = XmlUtil.extractElement(xmlData, "width");
            rtn.screenHeight = XmlUtil.extractElement(xmlData, "height");

            // Only the presence of the key is tested, so a key stored with the value "false" still
            // sets the flag to true.
            rtn.hasNextScreen = data.containsKey("nextscreenpresent");
            rtn.hasPreviousScreen = data.containsKey("previousscreenpresent");

            return rtn;
        }

        /**
         * Copies a layout into this one, or resets this one when given null, so callers can pass a
         * missing layout without checking for it first.
         */
        public void set(VideoLayoutInfo layout) {
            if (layout != null) {
                this.layout = layout.layout;
                this.screenWidth = layout.screenWidth;
                this.screenHeight = layout.screenHeight;
                this.hasNextScreen = layout.hasNextScreen;
                this.hasPreviousScreen = layout.hasPreviousScreen;
                rectangles.clear();
                // Copies the elements into this object's own list rather than sharing the other
                // list; the VideoRect objects themselves are still shared between the two layouts.
                rectangles.addAll(layout.rectangles);
            } else {
                this.reset();
            }
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * The user's profile flags, contact details and file-transfer limits; the size limit of 15 MB
     * and the count of 25 files per selection are the defaults in the field initialisers, in
     * reset, and as parse fallbacks.
     */
    public static class ProfileDetail {
        public boolean isPstnEnabled = false;
        public boolean isVoicemailEnabled = false;
        public boolean isDepositVoicemailEnabled = false;
        public boolean isCallerIdBlocked = false;
        public String extnId = "";
        public String displayName = "";
        public String mobile = "";
        public String email = "";
        public String did = "";
        public int maxFtSizeInMb = 15;
        public int maxFtPerSelect = 25;

        public ProfileDetail() {
        }

        /**
         * Copy constructor built on set(ProfileDetail); a null argument throws.
         */
        public ProfileDetail(ProfileDetail other) {
            this.set(other);
        }

        /**
         * Returns every field to the same values the field initialisers give.
         */
        public void reset() {
            isPstnEnabled = false;
            isVoicemailEnabled = false;
            isDepositVoicemailEnabled = false;
            isCallerIdBlocked = false;
            extnId = "";
            displayName = "";
            mobile = "";
            email = "";
            did = "";
            maxFtSizeInMb = 15;
            maxFtPerSelect = 25;
        }

        public void set(ProfileDetail other) {
            isPstnEnabled = other.isPstnEnabled;
            isVoicemailEnabled = other.isVoicemailEnabled;
            isDepositVoicemailEnabled = other.isDepositVoicemailEnabled;
            isCallerIdBlocked = other.isCallerIdBlocked;
            extnId = other.extnId;
            displayName = other.displayName;
            mobile = other.mobile;
            email = other.email;
            did = other.did;
            maxFtSizeInMb = other.maxFtSizeInMb;
            maxFtPerSelect = other.maxFtPerSelect;
        }

        /**
         * Fills every field from a server key map. Flags fall back to false and strings to empty.
         * Both file-transfer limits fall back to their current values, so a missing or unparsable
         * ftsize or ftcount keeps whatever limit was already set rather than the default.
         */
        public void set(HashMap<String, String> data) {
            isPstnEnabled = ValueParser.parse(data.get("ispstn"), false);
            isVoicemailEnabled = ValueParser.parse(data.get("voicemail"), false);
            isDepositVoicemailEnabled = ValueParser.parse(data.get("depositvoicemail"), false);
            isCallerIdBlocked = ValueParser.parse(data.get("callerid_block"), false);
            extnId = ValueParser.parse(data.get("extn"), "");
            displayName = ValueParser.parse(data.get("dispname"), "");
            mobile = ValueParser.parse(data.get("mobile"), "");
            email = ValueParser.parse(data.get("email"), "");
            did = ValueParser.parse(data.get("did"), "");
            // ftsize may carry a unit: the normalised text has "mb" removed before the integer
            // parse, so "20mb" becomes 20.
            maxFtSizeInMb = ValueParser.parse(ValueParser.normalize(data.get("ftsize")).replace("mb", ""), maxFtSizeInMb);
            maxFtPerSelect = ValueParser.parse(data.get("ftcount"), maxFtPerSelect);
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Kinds of initial data fetch, each paired with the lowercase token used as its text title.
     */
    public enum MocaInitUrlType {
        None("none"),
        AllContacts("allcontacts"),
        AllGroupsAndGroupContact("allgroupsandgroupcontact"),
        RecentIms("recentims"),
        P2pIms("p2pims"),
        GroupIms("groupims");


        private final String title;

        MocaInitUrlType(String title) {
            this.title = title;
        }

        /**
         * Reverse lookup by title. An empty, null or unknown value returns None instead of
         * throwing.
         */
        public static MocaInitUrlType get(String type) {
            if (!TextUtils.isEmpty(type)) {
                for (MocaInitUrlType t : values()) {
                    // The match is exact and case-sensitive against the lowercase titles, so
                    // "recentims" gives RecentIms but "RecentIms" gives None.
                    if (type.equals(t.getDisplay()))
                        return t;
                }
            }
            return None;
        }

        public String getDisplay() {
            return title;
        }
    }

    /**
     * A call-log row. Times and call types are kept as the raw strings received, and nothing here
     * parses them.
     */
    public static class MOCA_CALL_LOG {
        public String callId;
        public String fromUser;
        public String toUser;
        public String mtCallType;
        public String moCallType;
        public String startTime;
        public String endTime;
        public String sessionType;
        public boolean isMeeting;
        public boolean isLive;

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * A recording record; only duration and isDeleted are typed, and every other field is kept as
     * text.
     */
    public static class MOCA_RECORDING {
        public String id;
        public String primaryId;
        public String guid;
        public String url;
        public String tag;
        public String av;
        public String callId;
        public String type;
        public long duration;
        public String recordedBy;
        public String recordedByDisplayName;
        public String tenantId;
        public String status;
        public String startTime;
        public String endTime;
        public String lastModified;
        public boolean isDeleted;

        public MOCA_RECORDING() {

        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * A user's device location, with coordinates kept as strings.
     */
    public static class MOCA_LOCATION {
        public String user;
        public String udid;
        public String latitude;
        public String longitude;

        public MOCA_LOCATION() {

        }

        /**
         * Rejects a missing coordinate and the exact "origin" strings "0.0" and "0.000000", both
         * sides together. A mixed pair such as "0.0" with "12.5", or forms like "0" or "0.00",
         * still passes, because only these literal pairs are compared.
         */
        public static boolean isValid(String latitude1, String longitude1) {
            if (TextUtils.isEmpty(latitude1) || TextUtils.isEmpty(longitude1))
                return false;

            if (latitude1.equals("0.0") && longitude1.equals("0.0"))
                return false;

            if (latitude1.equals("0.000000") && longitude1.equals("0.000000"))
                return false;

            return true;
        }

        /**
         * A location also needs a non-empty user before its coordinates are checked.
         */
        public boolean isValid() {
            if (TextUtils.isEmpty(user))
                return false;
            return isValid(latitude, longitude);
        }

        @Override
        public String toString() {
            return "";
        }
    }

    public enum MOCA_FEATURE {
        None,
        IM,
        FT,
        Audio,
        Video,
        DocShare,
        Whiteboard,
        LocationServer,
        CallTransfer,
        MultiLogin,
        SwitchDevice,
        Conference,
        All
    }

    /**
     * Outcomes of a purchase; MOCA_SUBSCRIBE starts and resets with ITEM_NOT_OWNED.
     */
    public enum MOCA_PURCHASE_RESULT {
        OK,
        USER_CANCELED,
        SERVICE_UNAVAILABLE,
        BILLING_UNAVAILABLE,
        ITEM_UNAVAILABLE,
        DEVELOPER_ERROR,
        ERROR,
        ITEM_ALREADY_OWNED,
        ITEM_NOT_OWNED
    }

    public enum MOCA_SYNC_STATE {
        None,
        Pending,
        Synced
    }

    /**
     * A subscription record. The -1 values mark dates and validity that are not set, and isValid
     * and parse depend on that marker.
     */
    public static class MOCA_SUBSCRIBE {
        public String transactionId = "";
        public String featureType = "";
        public long activationDate = -1;//start
        public long expiryDate = -1;//end
        public int validity = -1;   //days
        public String remarks = "";
        public MOCA_PURCHASE_RESULT status = MOCA_PURCHASE_RESULT.ITEM_NOT_OWNED;
        /**
         * Kept protected so only package code moves a subscription between sync states; set copies
         * it along with the public fields.
         */
        protected MOCA_SYNC_STATE syncStatus = MOCA_SYNC_STATE.None;

        public MOCA_SUBSCRIBE() {

        }

        /**
         * Needs an activation date, a validity, a feature type and a transaction id. expiryDate,
         * status and remarks are not checked, so a record can be valid while its status is still
         * ITEM_NOT_OWNED.
         */
        public boolean isValid() {
            if (activationDate == -1)
                return false;

            if (validity == -1)
                return false;

            if (TextUtils.isEmpty(featureType))
                return false;

            if (TextUtils.isEmpty(transactionId))
                return false;

            return true;
        }

        /**
         * Restores the same defaults as the field initialisers, including the sync state.
         */
        public void reset() {
            this.transactionId = "";
            this.featureType = "";
            this.activationDate = -1;
            this.expiryDate = -1;//end
            this.validity = -1;
            this.status = MOCA_PURCHASE_RESULT.ITEM_NOT_OWNED;
            this.syncStatus = MOCA_SYNC_STATE.None;
            this.remarks = "";
        }

        /**
         * Copies every field, the protected sync state included; a null other throws.
         */
        public void set(MOCA_SUBSCRIBE other) {
            this.transactionId = other.transactionId;
            this.featureType = other.featureType;
            this.activationDate = other.activationDate;
            this.expiryDate = other.expiryDate;
            this.validity = other.validity;
            this.status = other.status;
            this.syncStatus = other.syncStatus;
            this.remarks = other.remarks;
        }

        /**
         * Builds a subscription from a key map: missing strings become empty, and missing or
         * unparsable numbers become -1. The sync state stays None.
         */
        protected static MOCA_SUBSCRIBE parse(HashMap<String, String> data) {
            MOCA_SUBSCRIBE rtn = new MOCA_SUBSCRIBE();
            rtn.transactionId = ValueParser.nullToEmpty(data.get("transactionid"));
            rtn.featureType = ValueParser.nullToEmpty(data.get("featuretype"));
            rtn.activationDate = ValueParser.parseLong(data.get("activationdate"), -1);
            rtn.expiryDate = ValueParser.parseLong(data.get("expirydate"), -1);
            rtn.validity = ValueParser.parse(data.get("validity"), -1);
            rtn.remarks = ValueParser.nullToEmpty(data.get("remarks"));
            // When the server sends no expiry, it is derived from the activation date plus
            // validity in days; a validity of 0 or -1 leaves the expiry at -1.
            if (rtn.expiryDate == -1 && (rtn.activationDate != -1 && rtn.validity > 0)) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(rtn.activationDate);
                // Adding calendar days in the device time zone, not fixed milliseconds, means
                // activation at noon with validity 30 expires at noon thirty days later even
                // across a daylight-saving change.
                cal.add(Calendar.DATE, rtn.validity);
                rtn.expiryDate = cal.getTimeInMillis();
            }


            return rtn;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Privacy audiences, each paired with the lowercase keyword exchanged in key maps.
     */
    public enum MOCA_PRIVACY_TYPE {
        MY_CONTACTS("mycontacts"),
        NOBODY("nobody"),
        NOTIFY("notify"),
        EVERYONE("everyone"),
        ONLY_SELECTED_CONTACTS("onlyselectedcontacts"),
        EXCLUDE_SELECTED_CONTACTS("excludeselectedcontacts");

        private final String title;

        MOCA_PRIVACY_TYPE(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * Privacy choices for each area. The two contact lists are not read by parse or copied by set,
     * so they must be managed separately.
     */
    public static class MOCA_PRIVACY {
        public MOCA_PRIVACY_TYPE lastseen = MOCA_PRIVACY_TYPE.MY_CONTACTS;
        public MOCA_PRIVACY_TYPE profilePicture = MOCA_PRIVACY_TYPE.MY_CONTACTS;
        public MOCA_PRIVACY_TYPE statusMessage = MOCA_PRIVACY_TYPE.MY_CONTACTS;
        public MOCA_PRIVACY_TYPE myStatus = MOCA_PRIVACY_TYPE.MY_CONTACTS;
        public MOCA_PRIVACY_TYPE messagingAndCalls = MOCA_PRIVACY_TYPE.EVERYONE;
        public List<String> myStatusOnlyContacts = new ArrayList<>();
        public List<String> myStatusExcludeContacts = new ArrayList<>();

        public MOCA_PRIVACY() {

        }

        /**
         * Finds the type whose title matches the keyword, ignoring case, so "Nobody" gives NOBODY.
         * An empty, null or unknown keyword returns defaultType.
         */
        protected MOCA_PRIVACY_TYPE get(String keyword, MOCA_PRIVACY_TYPE defaultType) {
            try {
                if (!TextUtils.isEmpty(keyword)) {
                    for (MOCA_PRIVACY_TYPE type : MOCA_PRIVACY_TYPE.values()) {
                        if (type.getTitle().equalsIgnoreCase(keyword))
                            return type;
                    }

                }
            } catch (Exception e) {

            }
            return defaultType;
        }

        /**
         * Each field allows only certain audiences. lastseen, profilePicture and statusMessage
         * allow MY_CONTACTS or NOBODY. myStatus allows MY_CONTACTS or a selected-contacts choice.
         * messagingAndCalls allows MY_CONTACTS, NOTIFY or EVERYONE. For example, lastseen set to
         * EVERYONE fails.
         */
        public boolean isValid() {
            switch (lastseen) {
                case MY_CONTACTS:
                case NOBODY:
                    break;
                default:
                    return false;
            }
            switch (profilePicture) {
                case MY_CONTACTS:
                case NOBODY:
                    break;
                default:
                    return false;
            }
            switch (statusMessage) {
                case MY_CONTACTS:
                case NOBODY:
                    break;
                default:
                    return false;
            }

            switch (myStatus) {
                case MY_CONTACTS:
                case ONLY_SELECTED_CONTACTS:
                case EXCLUDE_SELECTED_CONTACTS:
                    break;
                default:
                    return false;
            }
            switch (messagingAndCalls) {
                case MY_CONTACTS:
                case NOTIFY:
                case EVERYONE:
                    break;
                default:
                    return false;
            }


            return true;
        }

        /**
         * Each field passes its current value as the default, so a key that is missing or unknown
         * leaves that setting unchanged instead of resetting it.
         */
        protected void parse(HashMap<String, String> data) {
            lastseen = get(data.get("lastseen"), lastseen);
            profilePicture = get(data.get("profilepicture"), profilePicture);
            statusMessage = get(data.get("statusmessage"), statusMessage);
            myStatus = get(data.get("mystatus"), myStatus);
            messagingAndCalls = get(data.get("messagingandcalls"), messagingAndCalls);

        }

        /**
         * Copies the five audience fields only; the two contact lists in this object are kept as
         * they are.
         */
        protected void set(MOCA_PRIVACY setting) {
            lastseen = setting.lastseen;
            profilePicture = setting.profilePicture;
            statusMessage = setting.statusMessage;
            myStatus = setting.myStatus;
            messagingAndCalls = setting.messagingAndCalls;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * A special dial entry read from a key map.
     */
    public static class SpecialDialPlan {
        public String primaryId;
        public String dialNumber;
        public String description;
        public boolean useMobile;

        /**
         * primaryId and dialNumber both come from the "number" key, so the dialled number is also
         * the entry's identity. useMobile is true only when the normalised value is exactly
         * "true".
         */
        protected static SpecialDialPlan parse(HashMap<String, String> data) {
            SpecialDialPlan rtn = new SpecialDialPlan();
            rtn.primaryId = data.get("number");
            rtn.dialNumber = data.get("number");
            rtn.description = data.get("description");
            rtn.useMobile = ValueParser.normalize(data.get("usemobile")).equals("true");

            return rtn;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Kind of status post, mapped from an integer position: 0 None, 1 Text, 2 Image, 3 Video.
     */
    public enum MOCA_MYSTATUS_TYPE {
        None,
        Text,
        Image,
        Video;

        /**
         * The argument is turned into text and parsed as an integer with -1 as the fallback. For
         * example, 2 or "2" gives Image, and 4 or -1 gives None.
         */
        public static MOCA_MYSTATUS_TYPE parse(Object index) {
            MOCA_MYSTATUS_TYPE rtn = None;
            int val = ValueParser.parse("" + index, -1);
            if (val != -1) {
                if (val < values().length)
                    rtn = values()[val];
            }

            return rtn;
        }
    }

    /**
     * Filter for extra status details, chosen by position with the same parse rules as
     * MOCA_MYSTATUS_TYPE.
     */
    public enum MOCA_MYSTATUS_MORE_INFO_TYPE {
        None,
        All,
        View,
        Like,
        Dislike,
        LikeOrDislike;

        /**
         * Same lookup as MOCA_MYSTATUS_TYPE.parse: values 0 to 5 map by position, and 6 or above,
         * or the -1 fallback, gives None.
         */
        public static MOCA_MYSTATUS_MORE_INFO_TYPE parse(Object index) {
            MOCA_MYSTATUS_MORE_INFO_TYPE rtn = None;
            int val = ValueParser.parse("" + index, -1);
            if (val != -1) {
                if (val < values().length)
                    rtn = values()[val];
            }

            return rtn;
        }
    }

    public enum ReviewStatus {
        None,
        Submitted,
        Ignored,
        Approved,
        UiFailed
    }

    /**
     * A whiteboard session, keyed by the id that GUID builds.
     */
    protected static class MocaWbSession {
        String id;   //sid_c9999, sid_g9999
        boolean isGroup;
        String user;

        protected MocaWbSession(String id, boolean isGroup, String user) {
            this.id = id;
            this.isGroup = isGroup;
            this.user = user;
        }

        /**
         * A non-empty group id takes priority. With gid "12" the result is "sid_g12"; with an
         * empty or null gid and cid "7" it is "sid_c7".
         */
        protected static String GUID(String gid, String cid) {
            if (!TextUtils.isEmpty(gid))
                return "sid_g" + gid;
            else
                return "sid_c" + cid;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    //Notification Below
    public static class MOCA_NOTIFICATIONS {
        protected ContactModel.NotificationScope type = ContactModel.NotificationScope.Default; //contact or group
        /**
         * Only the field that matches type is filled by the settings constructor; the other stays
         * empty.
         */
        protected String rMobile = "",   //For contact
                gid = "";       //For group

        protected String imFilePath = "";
        protected String callFilePath = "";
        protected String groupFilePath = "";
        protected boolean playSoundsIm = false;
        protected boolean customizationOn = false;  //use default is false
        protected boolean muteOn = false;
        protected boolean notifyOn = false;
        protected MOCA_NOTIFICATION_MUTE_TYPE muteType = MOCA_NOTIFICATION_MUTE_TYPE.FOR_8_HR;
        /**
         * Epoch milliseconds when muting ends, or -1 when not muted; it is kept in step with
         * muteOn and muteType by setMuteExpireAt.
         */
        protected long muteExpireAt = -1;

        protected MOCA_VIBRATE_MODE imVibrateLevel = MOCA_VIBRATE_MODE.VIBRATE_MODE_OFF;
        protected MOCA_NOTIFICATION_POPUP imPopup = MOCA_NOTIFICATION_POPUP.NO_POPUP;
        protected MOCA_NOTIFICATION_COLOR imNotificationColor = MOCA_NOTIFICATION_COLOR.COLOR_NONE;

        protected MOCA_VIBRATE_MODE groupVibrateLevel = MOCA_VIBRATE_MODE.VIBRATE_MODE_OFF;
        protected MOCA_NOTIFICATION_POPUP groupPopup = MOCA_NOTIFICATION_POPUP.NO_POPUP;
        protected MOCA_NOTIFICATION_COLOR groupNotificationColor = MOCA_NOTIFICATION_COLOR.COLOR_NONE;

        protected MOCA_VIBRATE_MODE callVibrateLevel = MOCA_VIBRATE_MODE.VIBRATE_MODE_OFF;

        protected MOCA_NOTIFICATIONS() {
        }

        /**
         * Rebuilds settings from stored data. Each enum setting is stored as an integer ordinal
         * and looked up with values(), so any stored number outside the enum's range throws
         * ArrayIndexOutOfBoundsException.
         */
        protected MOCA_NOTIFICATIONS(ContactModel.NotificationSettingsData notiInfo) {
            this.type = notiInfo.type;
            // With the Default scope, neither rMobile nor gid is set, and both stay empty.
            switch (this.type) {
                case Contact:
                    rMobile = notiInfo.rUsernameGid;
                    break;
                case Group:
                    gid = notiInfo.rUsernameGid;
                    break;
            }

            this.imFilePath = notiInfo.imFilePath;
            this.callFilePath = notiInfo.callFilePath;
            this.groupFilePath = notiInfo.groupFilePath;

            this.imVibrateLevel = MOCA_VIBRATE_MODE.values()[notiInfo.imVibrateLevel];
            this.imPopup = MOCA_NOTIFICATION_POPUP.values()[notiInfo.imPopup];
            this.imNotificationColor = MOCA_NOTIFICATION_COLOR.values()[notiInfo.imNotificationColor];

            this.groupVibrateLevel = MOCA_VIBRATE_MODE.values()[notiInfo.groupVibrateLevel];
            this.groupPopup = MOCA_NOTIFICATION_POPUP.values()[notiInfo.groupPopup];
            this.groupNotificationColor = MOCA_NOTIFICATION_COLOR.values()[notiInfo.groupNotificationColor];

            this.callVibrateLevel = MOCA_VIBRATE_MODE.values()[notiInfo.callVibrateLevel];

            this.playSoundsIm = notiInfo.playSoundsIm;
            this.customizationOn = notiInfo.customizationOn;
            this.muteOn = notiInfo.muteOn;
            this.notifyOn = notiInfo.notifyOn;

            // The stored expiry is copied as is rather than recomputed, so a restored mute keeps
            // its original end time.
            this.muteType = MOCA_NOTIFICATION_MUTE_TYPE.values()[notiInfo.muteType];
            this.muteExpireAt = notiInfo.muteExpireAt;
        }

        public String getCallFilePath() {
            return callFilePath;
        }

        public MOCA_VIBRATE_MODE getCallVibrateLevel() {
            return callVibrateLevel;
        }

        public MOCA_NOTIFICATION_COLOR getGroupColor() {
            return groupNotificationColor;
        }

        public String getGroupFilePath() {
            return groupFilePath;
        }

        public MOCA_NOTIFICATION_POPUP getGroupPopup() {
            return groupPopup;
        }

        public MOCA_VIBRATE_MODE getGroupVibrateLevel() {
            return groupVibrateLevel;
        }

        public MOCA_NOTIFICATION_COLOR getImColor() {
            return imNotificationColor;
        }

        public String getImFilePath() {
            return imFilePath;
        }

        public MOCA_NOTIFICATION_POPUP getImPopup() {
            return imPopup;
        }

        public MOCA_VIBRATE_MODE getImVibrateLevel() {
            return imVibrateLevel;
        }

        public long getMuteExpireAt() {
            return muteExpireAt;
        }

        public MOCA_NOTIFICATION_MUTE_TYPE getMuteType() {
            return muteType;
        }

        public boolean isCustomizationOn() {
            return customizationOn;
        }

        public boolean isImPlaySoundOn() {
            return playSoundsIm;
        }

        /**
         * Unlike isMuteOn, this also needs the expiry to be in the future: a mute set for 8 hours
         * reads as inactive once that time passes, even though muteOn is still true.
         */
        public boolean isMuteActive() {
            return muteOn && (this.muteExpireAt > System.currentTimeMillis());
        }

        public boolean isMuteOn() {
            return muteOn;
        }

        public boolean isNotificationOn() {
            return notifyOn;
        }

        public void setCallFilePath(String callFilePath) {
            this.callFilePath = callFilePath;
        }

        public void setCallVibrateLevel(MOCA_VIBRATE_MODE callVibrateLevel) {
            this.callVibrateLevel = callVibrateLevel;
        }

        public void setCustomizationOn(boolean customizationOn) {
            this.customizationOn = customizationOn;
        }

        /**
         * Returns every setting to the field defaults. The scope and its contact or group id are
         * left as they are.
         */
        public void setDefault() {
            imFilePath = "";
            callFilePath = "";
            groupFilePath = "";
            imVibrateLevel = MOCA_VIBRATE_MODE.VIBRATE_MODE_OFF;
            imPopup = MOCA_NOTIFICATION_POPUP.NO_POPUP;
            imNotificationColor = MOCA_NOTIFICATION_COLOR.COLOR_NONE;

            groupVibrateLevel = MOCA_VIBRATE_MODE.VIBRATE_MODE_OFF;
            groupPopup = MOCA_NOTIFICATION_POPUP.NO_POPUP;
            groupNotificationColor = MOCA_NOTIFICATION_COLOR.COLOR_NONE;

            callVibrateLevel = MOCA_VIBRATE_MODE.VIBRATE_MODE_OFF;

            playSoundsIm = false;
            customizationOn = false;
            muteOn = false;
            notifyOn = false;
            muteType = MOCA_NOTIFICATION_MUTE_TYPE.FOR_8_HR;
            muteExpireAt = -1;
        }

        public void setGroupColor(MOCA_NOTIFICATION_COLOR color) {
            this.groupNotificationColor = color;
        }

        public void setGroupFilePath(String uri) {
            this.groupFilePath = uri;
        }

        public void setGroupPopup(MOCA_NOTIFICATION_POPUP popup) {
            this.groupPopup = popup;
        }

        public void setGroupVibrateLevel(MOCA_VIBRATE_MODE level) {
            this.groupVibrateLevel = level;
        }

        public void setImColor(MOCA_NOTIFICATION_COLOR color) {
            this.imNotificationColor = color;
        }

        public void setImFilePath(String uri) {
            this.imFilePath = uri;
        }

        public void setImPlaySoundOn(boolean on) {
            this.playSoundsIm = on;
        }

        public void setImPopup(MOCA_NOTIFICATION_POPUP popup) {
            this.imPopup = popup;
        }

        public void setImVibrateLevel(MOCA_VIBRATE_MODE level) {
            this.imVibrateLevel = level;
        }

        /**
         * Recomputes the expiry right away: turning mute on starts the period from now, and
         * turning it off sets the expiry to -1.
         */
        public void setMute(boolean mute) {
            this.muteOn = mute;
            setMuteExpireAt();

        }

        /**
         * Sets the expiry directly without recomputing it, for restoring a saved end time.
         */
        protected void setMuteExpireAt(long value) {
            this.muteExpireAt = value;
        }

        /**
         * Changing the type while muted restarts the period from the current time, not from when
         * muting began.
         */
        public void setMuteType(MOCA_NOTIFICATION_MUTE_TYPE type) {
            this.muteType = type;
            setMuteExpireAt();
        }

        public void setNotificationOn(boolean on) {
            this.notifyOn = on;
        }

        @Override
        public String toString() {
            return "";
        }

        /**
         * The expiry is worked out from the current time: 8 hours, 7 days or 1 year ahead for the
         * matching mute type, or -1 when mute is off. Muting at 10:00 with FOR_8_HR gives 18:00
         * that day.
         */
        private void setMuteExpireAt() {
            long rtn = -1;
            if (this.muteOn) {
                Calendar calendar = Calendar.getInstance();
                // The default branch shares the 8-hour case, so a null-free but unexpected type
                // still gets the shortest period.
                switch (this.muteType)
                {
                    case FOR_1_WEEK:
                        calendar.add(Calendar.DAY_OF_MONTH, 7);
                        break;
                    case FOR_1_YEAR:
                        calendar.add(Calendar.YEAR, 1);
                        break;
                    case FOR_8_HR:
                    default:
                        calendar.add(Calendar.HOUR_OF_DAY, 8);
                        break;
                }

                rtn = calendar.getTimeInMillis();
            }

            // Assigned in one place at the end, so an unmuted state always leaves -1 behind.
            this.muteExpireAt = rtn;
        }
    }
}
