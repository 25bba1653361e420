/*
 * Builds the text of client-to-server requests and sends each one through sendToServer. Most
 * requests are an <r> element that holds positional <c> fields (<e> marks an empty slot).
 * buildUserHeader puts the device udid and the user name from MocaImpl.session at the front of
 * these bodies. Relay, recording, call-forward and call messages use named child elements instead,
 * with buildUserInfoXml(true) as their header. Many commands nest a second XML document, passed
 * through ValueParser.encode, inside one <c> field. sendToServer picks a templated send keyed by
 * the numeric MocaRequestCode, or a raw direct send for the two custom codes, and turns the
 * boolean result into a MOCA_STATUS_CODE.
 */
package com.pelvino.tritonsdk;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class MocaMessageBuilder {
    private static String TAG = "ap";

    /**
     * One formatter is shared by every formatTimestamp call. No time zone is set, so it uses the
     * JVM default zone after ValueParser.normalizeGmt has adjusted the value. Output is
     * year-month-day and 24-hour time to the second, separated by a space.
     */
    private final static DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Sends one presentation or file-share event as an encoded mcugeneric document. obj supplies
     * the ids, and it must be a FileTransferInfo or a ContactModel.FileRecord, otherwise nothing
     * is sent and failure is returned. The meaning of userName changes with type: a slide number
     * for MoveSlide, an action for End, a plain user id for RequestRevoke, and for the accept,
     * reject and revoke-answer cases a one-character flag followed by a user id.
     */
    static MOCA_STATUS_CODE sendPresentationEvent(MocaCommon.ShareRequestType type, Object obj, String userName) {
        if (obj == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        String confId;
        String fileId;
        String fileName;
        String mediaId;
        int partCount;

        // For a FileTransferInfo the conference id comes from getThumbUrl and the media id from
        // getMediaId. partCount feeds the slide count that DocShareSend sends.
        if (obj instanceof FileTransferInfo) {
            FileTransferInfo fileInfo = (FileTransferInfo) obj;
            confId = fileInfo.getThumbUrl();
            fileId = fileInfo.getKey();
            fileName = fileInfo.getFileName();
            mediaId = fileInfo.getMediaId();
            partCount = fileInfo.getPartCount();
        } else if (obj instanceof ContactModel.FileRecord) {
            ContactModel.FileRecord fileInfo = (ContactModel.FileRecord) obj;
            confId = fileInfo.groupId;
            fileId = fileInfo.fileId;
            fileName = fileInfo.fileName;
            mediaId = fileInfo.url;
            partCount = fileInfo.slideCount;
        } else {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        // The outer body is a StringBuffer because sendToServer takes one. The nested mcuBody is
        // built on its own so that it can be encoded as a whole into one <c> field at the end.
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());

        // confid
        body.append("<c>").append(confId).append("</c>").append("<e></e>");

        StringBuilder mcuBody = new StringBuilder();
        mcuBody.append("<mcugeneric>");

        String url;
        // Switching on a null type throws NullPointerException, so callers must pass a value. Enum
        // constants with no case fall through to default and fail without sending.
        switch (type) {
            case Request:
                mcuBody.append("<presentationcontrol>");
                mcuBody.append("<filename>").append(XmlUtil.wrapCdata(fileName)).append("</filename>");
                mcuBody.append("<fileid>").append(XmlUtil.wrapCdata(fileId)).append("</fileid>");
                // The requesting user id is the session's own user name, not the userName
                // argument, which this case ignores.
                mcuBody.append("<userid>").append(MocaImpl.session.getUserName()).append("</userid>");
                mcuBody.append("<grantcontrol/>");
                mcuBody.append("</presentationcontrol>");
                break;

            case MoveSlide:
                mcuBody.append("<presentationcontrol>");
                mcuBody.append("<filename>").append(XmlUtil.wrapCdata(fileName)).append("</filename>");
                mcuBody.append("<fileid>").append(XmlUtil.wrapCdata(fileId)).append("</fileid>");
                mcuBody.append("<userid>").append(MocaImpl.session.getUserName()).append("</userid>");
                // Here userName carries the slide to move to, and it is inserted raw without CDATA
                // wrapping.
                mcuBody.append("<movetoslide>").append(userName).append("</movetoslide>");
                mcuBody.append("</presentationcontrol>");
                break;

            case RequestAccept:
            case RequestReject:
                // userName must hold at least one character: its first character is a flag and the
                // rest is the target user. For example "1u42" gives userid "u42" and acceptcontrol
                // "true", and "0u42" gives "false". An empty string throws
                // StringIndexOutOfBoundsException here.
                String toUser = userName.substring(1);

                mcuBody.append("<presentationcontrol>");
                mcuBody.append("<filename>").append(XmlUtil.wrapCdata(fileName)).append("</filename>");
                mcuBody.append("<fileid>").append(XmlUtil.wrapCdata(fileId)).append("</fileid>");
                mcuBody.append("<userid>").append(toUser).append("</userid>");
                // Only the character '1' counts as acceptance. Any other leading character, '0'
                // included, produces false.
                mcuBody.append("<acceptcontrol>").append(userName.charAt(0) == '1').append("</acceptcontrol>");
                mcuBody.append("</presentationcontrol>");
                break;

            case RequestRevoke:
                mcuBody.append("<presentationcontrol>");
                mcuBody.append("<filename>").append(XmlUtil.wrapCdata(fileName)).append("</filename>");
                mcuBody.append("<fileid>").append(XmlUtil.wrapCdata(fileId)).append("</fileid>");
                // Unlike the accept and reject cases, the revoke request uses userName unchanged
                // as the user id, with no flag prefix stripped.
                mcuBody.append("<userid>").append(userName).append("</userid>");
                mcuBody.append("<revokecontrol/>");
                mcuBody.append("</presentationcontrol>");
                break;

            case AcceptRevoke:
            case RejectRevoke:
                // Same encoding as the accept and reject branch above: the leading '1' or other
                // flag picks the acceptrevokecontrol value, and the remaining characters are the
                // target user id.
                String toUser1 = userName.substring(1);

                mcuBody.append("<presentationcontrol>");
                mcuBody.append("<filename>").append(XmlUtil.wrapCdata(fileName)).append("</filename>");
                mcuBody.append("<fileid>").append(XmlUtil.wrapCdata(fileId)).append("</fileid>");
                mcuBody.append("<userid>").append(toUser1).append("</userid>");
                mcuBody.append("<acceptrevokecontrol>").append(userName.charAt(0) == '1').append("</acceptrevokecontrol>");
                mcuBody.append("</presentationcontrol>");
                break;

            case FileShareSend:
                // Derives the download URL by replacing "<fileId>.php" in the media id. For
                // example, mediaId ".../abc.php" with fileId "abc" becomes
                // ".../downloadfile.php?filename=". String.replace changes every occurrence and
                // leaves the string as it was when there is no match. A null mediaId throws
                // NullPointerException.
                url = mediaId.replace(fileId + ".php", "downloadfile.php?filename=");
                mcuBody.append("<fileshare>");
                mcuBody.append("<confid>").append(confId).append("</confid>");
                mcuBody.append("<userid>").append(MocaImpl.session.getUserName()).append("</userid>");
                mcuBody.append("<sharer/>");
                mcuBody.append("<filename>").append(XmlUtil.wrapCdata(fileName)).append("</filename>");
                // In the fileshare messages the fileid is inserted without CDATA wrapping, while
                // the presentation-control messages wrap it.
                mcuBody.append("<fileid>").append(fileId).append("</fileid>");
                mcuBody.append("<presentation>").append(false).append("</presentation>");
                mcuBody.append("<url>").append(url).append("</url>");
                mcuBody.append("</fileshare>");
                break;

            case DocShareSend:
                // Same URL rewrite as FileShareSend, but this message marks the share as a
                // presentation. It wraps the URL in CDATA and adds the slide count and a starting
                // slide of 1.
                url = mediaId.replace(fileId + ".php", "downloadfile.php?filename=");
                mcuBody.append("<fileshare>");
                mcuBody.append("<confid>").append(confId).append("</confid>");
                mcuBody.append("<userid>").append(MocaImpl.session.getUserName()).append("</userid>");
                mcuBody.append("<sharer/>");
                mcuBody.append("<filename>").append(XmlUtil.wrapCdata(fileName)).append("</filename>");
                mcuBody.append("<fileid>").append(fileId).append("</fileid>");
                mcuBody.append("<presentation>true</presentation>");
                mcuBody.append("<url>").append(XmlUtil.wrapCdata(url)).append("</url>");
                // partCount comes from FileTransferInfo.getPartCount or FileRecord.slideCount,
                // depending on which type obj was.
                mcuBody.append("<slidecount>").append(partCount).append("</slidecount>");
                mcuBody.append("<curslide>1</curslide>");
                mcuBody.append("</fileshare>");
                break;

            case End:
                mcuBody.append("<filesharestop>");
                mcuBody.append("<filename>").append(XmlUtil.wrapCdata(fileName)).append("</filename>");
                mcuBody.append("<fileid>").append(XmlUtil.wrapCdata(fileId)).append("</fileid>");
                mcuBody.append("<userid>").append(MocaImpl.session.getUserName()).append("</userid>");
                mcuBody.append("<confid>").append(confId).append("</confid>");
                // For End, userName carries the action text placed in the filesharestop element.
                mcuBody.append("<action>").append(userName).append("</action>");
                mcuBody.append("</filesharestop>");
                break;

            default:
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        mcuBody.append("</mcugeneric>");

        // The blank-line terminator is appended to mcuBody before encoding, so it travels inside
        // the encoded <c> field rather than after the outer <r>.
        body.append("<c>").append(ValueParser.encode(mcuBody.append("\r\n\r\n").toString())).append("</c>");

        body.append("</r>");

        // Goes through the templated path with the MCU generic code. The result only tells whether
        // the send interface accepted the text.
        return sendToServer(MocaRequestCode.MOCA_MCU_GENERIC_MSG, body);
    }

    /**
     * Sends the four privacy choices as unnamed <c> fields: last seen, profile picture, status
     * message, then messaging and calls. Nothing but position tells them apart, so this order must
     * not change. Each value is the title of the corresponding setting, and a null setting throws
     * NullPointerException.
     */
    static MOCA_STATUS_CODE sendPrivacySettings(MocaSettings.MOCA_PRIVACY privacy) {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());

        body.append("<c>").append(privacy.lastseen.getTitle()).append("</c>");
        body.append("<c>").append(privacy.profilePicture.getTitle()).append("</c>");
        body.append("<c>").append(privacy.statusMessage.getTitle()).append("</c>");
        body.append("<c>").append(privacy.messagingAndCalls.getTitle()).append("</c>");

        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_SET_PRIVACY, body);
    }

    /**
     * Sends one personal contact as an addpersonalcontact document, with a command-name <c> field
     * in front of it. The display name is encoded on its own before the whole inner document is
     * encoded again with the two-argument ValueParser.encode.
     */
    static MOCA_STATUS_CODE sendPersonalContact(MocaSettings.PersonalContact contact) {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append("addpersonalcontact").append("</c>");

        StringBuilder mcuBody = new StringBuilder();
        mcuBody.append("<addpersonalcontact>");

        mcuBody.append("<username>").append(MocaImpl.session.getUserName()).append("</username>");
        mcuBody.append("<displayname>").append(ValueParser.encode(contact.displayName)).append("</displayname>");

        String homePhones = "";
        String workPhones = "";
        String mobilePhones = "";
        String otherPhones = "";

        // Puts each number into the first category whose name appears in its lower-cased type,
        // checked in the order home, work, mobile, then everything else. For example, entries home
        // "1", mobile "2", Home "3" give homephone "1,3" and mobilephone "2". A type containing
        // both "home" and "work" counts as home. A null type throws NullPointerException.
        for (MocaSettings.PhoneInfo number : contact.numbers) {
            String type = number.type.toLowerCase();
            if (type.contains("home")) {
                // A comma is added only before the second and later numbers of a category, so
                // there are no leading or trailing commas. An empty category still produces an
                // empty element below.
                if (homePhones.length() != 0) {
                    homePhones += ",";
                }
                homePhones += number.number;
            } else if (type.contains("work")) {
                if (workPhones.length() != 0) {
                    workPhones += ",";
                }
                workPhones += number.number;
            } else if (type.contains("mobile")) {
                if (mobilePhones.length() != 0) {
                    mobilePhones += ",";
                }
                mobilePhones += number.number;
            } else {
                if (otherPhones.length() != 0) {
                    otherPhones += ",";
                }
                otherPhones += number.number;
            }
        }

        mcuBody.append("<homephone>").append(homePhones).append("</homephone>");
        mcuBody.append("<workphone>").append(workPhones).append("</workphone>");
        mcuBody.append("<mobilephone>").append(mobilePhones).append("</mobilephone>");
        mcuBody.append("<otherphone>").append(otherPhones).append("</otherphone>");

        mcuBody.append("</addpersonalcontact>");

        // Unlike the presentation message, this inner document has no blank-line terminator before
        // encoding.
        body.append("<c>").append(ValueParser.encode(mcuBody.toString(), true)).append("</c>");

        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_GENERIC_MSG, body);
    }

    /**
     * Single exit point for the send methods in this class. Every code except the two custom ones
     * goes to SendViaTemplate with the numeric code attached. Only MOCA_CUSTOM_RELAY and
     * MOCA_CUSTOM_INCUCC are sent raw through DirectlySendXmlMessagae. A true result maps to
     * MOCA_STATUS_OK and false maps to MOCA_STATUS_OPERATIONFAILED.
     */
    private static MOCA_STATUS_CODE sendToServer(MocaRequestCode code, StringBuffer body) {
        boolean toSocket = true;

        // The switch has no default, so any other code leaves toSocket true.
        switch (code) {
            case MOCA_CUSTOM_RELAY:
            case MOCA_CUSTOM_INCUCC:
                toSocket = false;
                break;
        }

        if (toSocket) {
            // The numeric code field is read only here, so the numbers of the custom codes are
            // never used by this class.
            if (MocaImpl.sdkInterface.SendViaTemplate(code.code, body.toString(), false)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OK;
            } else {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }
        } else {
            // The direct path adds a blank-line terminator to the caller's buffer before sending.
            // Templated bodies do not get one here.
            body.append("\r\n\r\n");
            if (MocaImpl.sdkInterface.DirectlySendXmlMessagae(body.toString(), false)) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OK;
            } else {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
            }
        }
    }

    /**
     * Relays one presentation-control event as a flat set of named elements. action.fileId becomes
     * the call id. action.groupId decides the recipients: no group means one relay to the record's
     * remote user. Some event types go to every group member, and the rest go to a single user.
     * The meaning of userId depends on type, as the cases below show.
     */
    static MOCA_STATUS_CODE sendCallControlEvent(ContactModel.FileRecord action, MocaCommon.SessionEventType type, String userId) {
        String groupId = action.groupId;

        // A HashMap does not guarantee key order, so the child elements of each relay may come out
        // in any order. This works only if the receiver matches elements by name, not by position.
        Map<String, String> elements = new HashMap<>();
        elements.put("callid", action.fileId);

        switch (type) {
            case RequestGrant:
                // Requests carry an empty status. Rejects carry "failure" and accepts carry
                // "success". The revoke cases below follow the same pattern under the
                // revokecontrol key.
                elements.put("grantcontrol", "Request");
                elements.put("status", "");
                break;

            case RejectGrant:
                elements.put("grantcontrol", "Reject");
                elements.put("status", "failure");
                break;

            case AcceptGrant:
                elements.put("grantcontrol", "Accept");
                elements.put("status", "success");
                break;

            case RequestRevoke:
                elements.put("revokecontrol", "Request");
                elements.put("status", "");
                break;

            case RejectRevoke:
                elements.put("revokecontrol", "Reject");
                elements.put("status", "failure");
                break;

            case AcceptRevoke:
                elements.put("revokecontrol", "Accept");
                elements.put("status", "success");
                break;

            case Move:
                // For Move, userId carries the slide target, not a user.
                elements.put("movetoslide", userId);
                break;

            case Notify:
                // Notify packs three values into userId, separated by '|' characters.
                // StringTokenizer treats each '|' as a delimiter and skips empty tokens, so
                // "u1||p2||5" gives "u1", "p2" and "5". The split result serves only as a holder
                // whose first three slots are overwritten. Fewer than three tokens throws
                // NoSuchElementException.
                StringTokenizer tokens = new StringTokenizer(userId, "||");
                String[] t = userId.split("||");
                t[0] = tokens.nextToken();
                t[1] = tokens.nextToken();
                t[2] = tokens.nextToken();

                // userId is replaced by the first token, so the later touser for a non-broadcast
                // send is this value, not the packed string.
                userId = t[0];
                elements.put("presenter", t[1]);
                elements.put("movetoslide", t[2]);
                break;

            case NotifyAll:
                elements.put("presenter", userId);
                break;

            case Join:
                // Join names the session's own user and ignores userId.
                elements.put("join", MocaImpl.session.getUserName());
                break;

            case End:
                // Only the exact string "true" ends the session for everyone. Any other value
                // means the caller left. A null userId throws NullPointerException.
                elements.put("end", userId.equals("true") ? "endall" : "left");
                break;

            default:
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        // Added after the switch, so every event that passes the type check is tagged with the
        // same session state.
        elements.put("sessionstate", "presentationcontrol");

        // This udid and username prefix is built once and copied into each relay body below, so it
        // is the same for every recipient.
        StringBuilder mcuBody = new StringBuilder();
        mcuBody.append("<udid>").append(MocaImpl.session.udid).append("</udid>");
        mcuBody.append("<username>").append(MocaImpl.session.getUserName()).append("</username>");

        // No group: a single relay goes to action.remoteUsername. userId is used here only as data
        // for Move or Notify.
        if (TextUtils.isEmpty(groupId)) {
            elements.put("touser", action.remoteUsername);

            StringBuffer body = new StringBuffer();
            body.append("<relay>").append(mcuBody.toString());

            Set<String> keys = elements.keySet();
            for (String key : keys) {
                String text = elements.get(key);

                // Element values are inserted raw, with no encoding or CDATA, so the text must
                // already be safe to embed.
                body.append("<").append(key).append(">").append(text).append("</").append(key).append(">");
            }

            body.append("</relay>");

            return sendToServer(MocaRequestCode.MOCA_CUSTOM_RELAY, body);
        } else {
            // these event types go to every member of the group, the others only to userId
            switch (type.ordinal()) {
                // These ordinals depend on the declaration order of MocaCommon.SessionEventType.
                // Reordering or inserting constants in that enum changes which events are sent to
                // the whole group. Unlisted types relay once to userId.
                case 0:
                case 1:
                case 3:
                case 10:
                    break;

                default:
                    elements.put("touser", userId);

                    StringBuffer body = new StringBuffer();
                    body.append("<relay>").append(mcuBody.toString());

                    Set<String> keys = elements.keySet();
                    for (String key : keys) {
                        String text = elements.get(key);

                        body.append("<").append(key).append(">").append(text).append("</").append(key).append(">");
                    }

                    body.append("</relay>");

                    return sendToServer(MocaRequestCode.MOCA_CUSTOM_RELAY, body);
            }

            // Starts as failure so that a group with no stored members returns failure without
            // sending anything.
            MOCA_STATUS_CODE code = MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

            // Recipients are read from the local member table for the group.
            List<ContactModel.GroupMemberRecord> members = MemberTable.getInstance().queryByGroup(groupId);
            if (members == null || members.size() == 0) {
                return code;
            }

            // Each member gets a fresh body. The shared map's touser entry is overwritten before
            // serialising, so the map is reused across iterations.
            for (ContactModel.GroupMemberRecord record : members) {
                StringBuffer body = new StringBuffer();
                body.append("<relay>").append(mcuBody.toString());

                elements.put("touser", record.rUsername);

                Set<String> keys = elements.keySet();
                for (String key : keys) {
                    String text = elements.get(key);

                    body.append("<").append(key).append(">").append(text).append("</").append(key).append(">");
                }

                body.append("</relay>");

                // Each iteration overwrites code, so the method returns the status of the last
                // member's send and ignores earlier failures.
                code = sendToServer(MocaRequestCode.MOCA_CUSTOM_RELAY, body);
            }

            return code;
        }
    }

    /**
     * A non-empty identifier registers the token. A null or empty one switches to the delete code
     * and leaves the token field out, so that body holds only the header and the platform field.
     */
    static MOCA_STATUS_CODE sendDeviceToken(String identifier) {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());
        MocaRequestCode code;

        if (!TextUtils.isEmpty(identifier)) {
            code = MocaRequestCode.MOCA_SETDEVICE_TOKEN;
            body.append("<c>").append(identifier).append("</c>");
        } else {
            code = MocaRequestCode.MOCA_DELETE_DEVICE_TOKEN;
        }

        body.append("<c>").append("Android").append("</c>");
        body.append("</r>");

        return sendToServer(code, body);
    }

    /**
     * type picks the command field: "list" produces "glistmeeting:all" with an encoded
     * listofmeetings query. Any other type produces "g" + type + "meeting:" + meeting.id, so type
     * "edit" with id 7 gives "geditmeeting:7". meeting may be null only for "list", and a null
     * type throws NullPointerException.
     */
    static MOCA_STATUS_CODE sendScheduledMeeting(String type, MOCA_SCHEDULE_MEETING meeting) {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());

        if (type.equals("list")) {
            body.append("<c>").append("g" + type + "meeting:all").append("</c>");
            // This <c> is left open and both branches write into it. The shared closing tag after
            // the branch ends it.
            body.append("<c>");
            StringBuilder builder = new StringBuilder();
            builder.append("<listofmeetings>");
            builder.append("<username>").append(MocaImpl.session.getUserName()).append("</username>");
            // The tenant name is added only when the session's tenant info is marked as by-user.
            if (MocaImpl.session.tenantInfo.isByUser) {
                builder.append("<tenantname>").append(MocaImpl.session.tenantInfo.tenantName).append("</tenantname>");
            }
            builder.append("</listofmeetings>");
            body.append(ValueParser.encode(builder.toString(), true));
        } else {
            body.append("<c>").append("g" + type + "meeting:" + meeting.id).append("</c>");
            body.append("<c>");
            // The meeting's own request XML is appended as returned, without going through
            // ValueParser.encode as the list branch does.
            body.append(meeting.buildRequestXml(type));
        }

        body.append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_GENERIC_MSG, body);
    }

    /**
     * The status kind is sent as a number: Image is 1, Video is 2, and every other value (and the
     * default) is 0. statusId and text are encoded, and mediaId is sent raw. A null type throws
     * NullPointerException in the switch.
     */
    static MOCA_STATUS_CODE sendMyStatus(String mediaId, MocaSettings.MOCA_MYSTATUS_TYPE type, String statusId, String text) {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());

        int type_new = 0;
        switch (type) {
            case Image:
                type_new = 1;
                break;
            case Video:
                type_new = 2;
                break;
        }
        body.append("<c>").append(type_new).append("</c>");
        body.append("<c>").append(ValueParser.encode(statusId)).append("</c>");
        body.append("<c>").append(mediaId).append("</c>");
        body.append("<c>").append(ValueParser.encode(text)).append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_MYSTATUS, body);
    }

    /**
     * Builds the meeting login body by hand instead of through buildUserHeader, and sends it with
     * the register-style code. type "joinmeeting" logs in as the session's guest with an empty
     * password and the given meeting id. Any other type uses the account user name and authUser
     * and sends an empty meeting id, ignoring meetingId.
     */
    static MOCA_STATUS_CODE sendMeetingLogin(String meetingId, String type) {
        StringBuffer body = new StringBuffer();

        body.append("<r>");
        body.append("<c>").append(MocaImpl.session.udid).append("</c>");

        if (type.equals("joinmeeting")) {
            body.append("<c>").append(MocaImpl.session.guestName).append("</c>");
            // The joinmeeting form has one identity field where the other form has two, so this
            // <e> keeps the later fields at the same positions.
            body.append("<e></e>");
        } else {
            body.append("<c>").append(MocaImpl.session.getUserName()).append("</c>");
            body.append("<c>").append(MocaImpl.session.authUser).append("</c>");
        }

        body.append("<c>").append("Android").append("</c>");
        body.append("<c>").append(ValueParser.encode(MocaImpl.session.phone)).append("</c>");

        // The literal "meeting" field and the empty slot after it come before the encoded inner
        // login document.
        body.append("<c>meeting</c>");
        body.append("<e></e>");

        StringBuilder builder = new StringBuilder();
        builder.append("<meetinglogin>");

        if (type.equals("joinmeeting")) {
            builder.append("<username>").append(MocaImpl.session.guestName).append("</username>");
            builder.append("<password></password>");
            builder.append("<meetingid>").append(meetingId).append("</meetingid>");
        } else {
            builder.append("<username>").append(MocaImpl.session.getUserName()).append("</username>");
            builder.append("<password>").append(MocaImpl.session.authUser).append("</password>");
            builder.append("<meetingid></meetingid>");
        }

        builder.append("<type>").append(type).append("</type>");
        builder.append("</meetinglogin>");

        // Unlike several other nested documents, this one has no blank-line terminator before
        // encoding.
        body.append("<c>").append(ValueParser.encode(builder.toString())).append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_NIRVANA_REGISTER, body);
    }

    /**
     * The role is sent as its ordinal, so the server's reading depends on the declaration order of
     * MOCA_GROUP_ROLE.
     */
    static MOCA_STATUS_CODE sendGroupRoleChange(String userId, String groupId, MOCA_GROUP_ROLE role) {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append(userId).append("</c>");
        body.append("<c>").append(groupId).append("</c>");
        body.append("<c>").append(role.ordinal()).append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_CHANGE_ROLE_OF_GROUP, body);
    }

    /**
     * Sent over the custom relay code, so sendToServer takes the direct path and appends the
     * blank-line terminator. The session type is always "Video", and hold and pause are always
     * empty.
     */
    static MOCA_STATUS_CODE sendSessionState(String sessionId, String toUser, String state) {
        StringBuffer body = new StringBuffer();
        body.append("<relay>").append(buildUserInfoXml(true));
        body.append("<callid>").append(sessionId).append("</callid>");
        body.append("<touser>").append(toUser).append("</touser>");
        body.append("<sessiontype>").append("Video").append("</sessiontype>");
        body.append("<sessionstate>").append(state).append("</sessionstate>");
        body.append("<hold></hold>");
        body.append("<pause></pause>");
        body.append("</relay>");

        return sendToServer(MocaRequestCode.MOCA_CUSTOM_RELAY, body);
    }

    /**
     * Recording commands use the custom INCUCC code, which takes the direct send path. All four
     * values are inserted raw.
     */
    static MOCA_STATUS_CODE sendRecordingAction(String groupId, String recordID, String action, String tag) {
        StringBuffer body = new StringBuffer();
        body.append("<mcurecording>").append(buildUserInfoXml(true));
        body.append("<confid>").append(groupId).append("</confid>");
        body.append("<recordid>").append(recordID).append("</recordid>");
        body.append("<action>").append(action).append("</action>");
        body.append("<tag>").append(tag).append("</tag>");
        body.append("</mcurecording>");

        return sendToServer(MocaRequestCode.MOCA_CUSTOM_INCUCC, body);
    }

    /**
     * The second field is an empty <c></c> element, not an <e> placeholder. The time goes through
     * formatTimestamp, so it is sent as a formatted date string.
     */
    static MOCA_STATUS_CODE sendImToUser(String type, String userId, String message, String extra, long time) {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append(type).append("</c>");
        body.append("<c>").append("</c>");
        body.append("<c>").append(userId).append("</c>");
        body.append("<c>").append(message).append("</c>");
        body.append("<c>").append(extra).append("</c>");
        body.append("<c>").append(formatTimestamp(time)).append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_SEND_IM_TO_USER, body);
    }

    /**
     * The fields are written in a different order from the parameters: mobile comes before alias.
     */
    static MOCA_STATUS_CODE sendContactUpdate(String userId, String st, String bu, String alias, String mobile) {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append(userId).append("</c>");
        body.append("<c>").append(st).append("</c>");
        body.append("<c>").append(bu).append("</c>");
        body.append("<c>").append(mobile).append("</c>");
        body.append("<c>").append(alias).append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_UPDATE_CONTACT, body);
    }

    /**
     * Only size and duration are encoded. name, key, address and contact name go in raw.
     */
    static MOCA_STATUS_CODE sendFileUpload(String type, String name, String key, String size, String duration, String address, String contactName, long sentTime) {
        size = ValueParser.encode(size);
        duration = ValueParser.encode(duration);

        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append(type).append("</c>");
        body.append("<c>").append(name).append("</c>");
        body.append("<c>").append(key).append("</c>");
        body.append("<c>").append(size).append("</c>");
        body.append("<c>").append(duration).append("</c>");
        body.append("<c>").append(address).append("</c>");
        body.append("<c>").append(contactName).append("</c>");
        body.append("<c>").append(formatTimestamp(sentTime)).append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_UPLOAD_FILE, body);
    }

    /**
     * Encodes key and size, unlike sendFileUpload, which encodes size and duration. Pictures send
     * no time field and use the picture code. For other files a sentTime of -1 becomes an empty
     * <e> slot, and any other value is formatted.
     */
    static MOCA_STATUS_CODE sendUploadInGroup(String type, String groupId, String name, String key, String size, String address, String duration, long sentTime, boolean isPicture) {
        key = ValueParser.encode(key);
        size = ValueParser.encode(size);

        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append(type).append("</c>");
        body.append("<c>").append(groupId).append("</c>");
        body.append("<c>").append(name).append("</c>");
        body.append("<c>").append(key).append("</c>");
        body.append("<c>").append(size).append("</c>");
        body.append("<c>").append(address).append("</c>");
        body.append("<c>").append(duration).append("</c>");

        if (!isPicture) {
            if (sentTime == -1) {
                body.append("<e></e>");
            } else {
                body.append("<c>").append(formatTimestamp(sentTime)).append("</c>");
            }
        }

        body.append("</r>");

        return sendToServer(isPicture ? MocaRequestCode.MOCA_UPLOAD_PIC_INGROUP : MocaRequestCode.MOCA_UPLOAD_FILE_INGROUP, body);
    }

    /**
     * Without a group the body is header, type, name, id, two empty slots and extra, sent with the
     * add-contact code. With a group it is header, type, name, id, groupId, members, extra,
     * areAllMembers and creator (or an empty slot), sent with the group code.
     */
    static MOCA_STATUS_CODE sendAddContact(String type, String name, String contactId, String extra, String groupId, String members, boolean areAllMembers, String creator) {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append(type).append("</c>");
        body.append("<c>").append(name).append("</c>");
        body.append("<c>").append(contactId).append("</c>");

        MocaRequestCode code;

        if (TextUtils.isEmpty(groupId)) {
            code = MocaRequestCode.MOCA_ADD_MOCA_CONTACT;
            body.append("<e></e>");
            body.append("<e></e>");
            // This <c> is left open. The shared closing tag after the if/else closes it, together
            // with the one opened for areAllMembers.
            body.append("<c>").append(extra);
        } else {
            code = MocaRequestCode.MOCA_ADD_CONTACT_GROUP;
            body.append("<c>").append(groupId).append("</c>");
            body.append("<c>").append(members).append("</c>");
            body.append("<c>").append(extra).append("</c>");
            body.append("<c>").append(areAllMembers);
        }

        body.append("</c>");

        // Only group requests get the creator field, and a missing creator becomes an empty slot.
        if (!TextUtils.isEmpty(groupId)) {
            if (!TextUtils.isEmpty(creator)) {
                body.append("<c>").append(creator).append("</c>");
            } else {
                body.append("<e></e>");
            }
        }

        body.append("</r>");

        return sendToServer(code, body);
    }

    /**
     * A non-empty contactId wins: the group field is then blanked. Otherwise groupId is sent and
     * the contact field is empty. The direction is sent as "sent" or "received". The request
     * always uses the delete-IM code.
     */
    static MOCA_STATUS_CODE sendImToGroupOrUser(String type, String groupId, String contactId, boolean isSent) {
        String groupValue, contactValue;

        if (!TextUtils.isEmpty(contactId)) {
            groupValue = "";
            contactValue = contactId;
        } else {
            groupValue = groupId;
            contactValue = "";
        }

        StringBuffer body = new StringBuffer();
        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append(type).append("</c>");
        body.append("<c>").append(groupValue).append("</c>");
        body.append("<c>").append(contactValue).append("</c>");
        body.append("<c>").append(isSent ? "sent" : "received").append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_DELETE_IM, body);
    }

    static MOCA_STATUS_CODE sendDeleteIm(String imId, String contactId, String groupId, boolean isSent) {
        // The argument order is rearranged on purpose: imId becomes the type field, and groupId
        // and contactId move to the target's parameter positions.
        return sendImToGroupOrUser(imId, groupId, contactId, isSent);
    }

    static MOCA_STATUS_CODE notifyConferenceEnd(String confId, String meetingId, boolean toLeave) { return leaveOrEndConference(confId, meetingId, toLeave); }

    static MOCA_STATUS_CODE sendP2pMessage(String type, String groupId, String userId, String message, String role) { return sendWbIm(type, groupId, userId, message, role); }

    /**
     * action is lower-cased, and null counts as empty. "cfb", "cfna" and "cfu" require a number or
     * a non-empty contacts map. "off" needs neither. Any other action fails without sending. The
     * number is appended as given even for "off".
     */
    static MOCA_STATUS_CODE sendCallForward(String action, String number, Map<String, String> contacts) {
        action = (action == null ? "" : action).toLowerCase();

        switch (action) {
            case "cfb":
            case "cfna":
            case "cfu":
                if ((TextUtils.isEmpty(number)) && (contacts == null || contacts.size() == 0)) {
                    return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
                }
                break;

            case "off":
                break;

            default:
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        boolean isExclusionList = false;

        // A non-empty contacts map adds an exclusion list of its keys. appendExclusionList checks
        // for emptiness again itself.
        if ((contacts != null && contacts.size() != 0))
            isExclusionList = true;

        StringBuffer body = new StringBuffer();

        body.append("<cfsettings>").append(buildUserInfoXml(true));
        body.append("<setting>").append(action).append("</setting>");
        if (isExclusionList) {
            appendExclusionList(body, contacts);
        }
        body.append("<forwardto>").append(number).append("</forwardto>");
        body.append("</cfsettings>");

        return sendToServer(MocaRequestCode.MOCA_CUSTOM_INCUCC, body);
    }

    /**
     * action "delete" builds a deletevisualvoicemail command. Any other value builds
     * setvisualvoicemailstatus, and only that form carries isread. A null action throws
     * NullPointerException on the first equals.
     */
    static MOCA_STATUS_CODE sendVisualVoicemailStatus(String action, String messageId, boolean isRead) {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());

        if (action.equals("delete"))
            body.append("<c>").append("deletevisualvoicemail").append("</c>");
        else
            body.append("<c>").append("setvisualvoicemailstatus").append("</c>");

        StringBuilder mcuBody = new StringBuilder();
        if (action.equals("delete"))
            mcuBody.append("<deletevisualvoicemail>");
        else
            mcuBody.append("<setvisualvoicemailstatus>");

        mcuBody.append("<username>").append(MocaImpl.session.getUserName()).append("</username>");
        mcuBody.append("<messageid>").append(messageId).append("</messageid>");
        if (!action.equals("delete")) {
            mcuBody.append("<isread>").append(isRead).append("</isread>");
        }
        if (action.equals("delete"))
            mcuBody.append("</deletevisualvoicemail>");
        else
            mcuBody.append("</setvisualvoicemailstatus>");
        // The terminator is added before encoding, as in the other inner documents encoded with
        // the one-argument call.
        mcuBody.append("\r\n\r\n");

        body.append("<c>").append(ValueParser.encode(mcuBody.toString())).append("</c>");

        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_GENERIC_MSG, body);
    }

    static MOCA_STATUS_CODE sendFeccToUser(String type, String userId, boolean isShort, float value) {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append(type).append("</c>");
        body.append("<c>").append(userId).append("</c>");
        body.append("<c>").append(isShort ? "true" : "false").append("</c>");
        // The float is appended in Java's text form, so 0.5f becomes "0.5" and 1f becomes "1.0".
        body.append("<c>").append(value).append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_SEND_FECC_TO_USER, body);
    }

    /**
     * The length limit applies to the encoded name, so a name that expands during encoding can
     * fail even if its raw length is below 128. Too long a name returns failure without sending.
     * The member field is left out when users is null or empty.
     */
    static MOCA_STATUS_CODE sendAddGroup(String name, List<String> users) {
        name = ValueParser.encode(name);

        if (name.length() >= 128)
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

        StringBuffer body = new StringBuffer();
        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append(name).append("</c>");

        if (users != null && users.size() != 0) {
            // Members are joined with commas in list order, for example ["a","b"] gives "a,b".
            String to = TextUtils.join(",", users);
            body.append("<c>").append(to).append("</c>");
        }

        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_ADD_GROUP, body);
    }

    static MOCA_STATUS_CODE sendMarkLikes(String mediaId, boolean isLike) {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append(isLike).append("</c>");
        body.append("<c>").append(mediaId).append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_MYSTATUS_MARK_LIKES, body);
    }

    /**
     * groupId is written even for non-group uploads, and isGroup alone picks the request code.
     * Only key and size are encoded.
     */
    static MOCA_STATUS_CODE sendDocsUpload(String type, boolean isGroup, String groupId, String name, String key, String size, String address, String duration, String flashSize, String flashAddress, long sentTime) {
        key = ValueParser.encode(key);
        size = ValueParser.encode(size);

        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append(type).append("</c>");
        body.append("<c>").append(groupId).append("</c>");
        body.append("<c>").append(name).append("</c>");
        body.append("<c>").append(key).append("</c>");
        body.append("<c>").append(size).append("</c>");
        body.append("<c>").append(address).append("</c>");
        body.append("<c>").append(duration).append("</c>");
        body.append("<c>").append(flashSize).append("</c>");
        body.append("<c>").append(flashAddress).append("</c>");
        body.append("<c>").append(formatTimestamp(sentTime)).append("</c>");
        body.append("</r>");

        return sendToServer(isGroup ? MocaRequestCode.MOCA_UPLOAD_DOCS_INGROUP : MocaRequestCode.MOCA_UPLOAD_DOCS, body);
    }

    static MOCA_STATUS_CODE sendRegister(boolean isNewUser) {
        StringBuffer body = new StringBuffer();
        body.append("<r>");

        body.append("<c>").append(MocaImpl.session.udid).append("</c>");
        body.append("<c>").append(MocaImpl.session.getUserName()).append("</c>");
        body.append("<c>").append(MocaImpl.session.authUser).append("</c>");
        body.append("<c>").append("Android").append("</c>");
        body.append("<c>").append(ValueParser.encode(MocaImpl.session.phone)).append("</c>");
        // Produces "regularmobile" for a new user and "regular" otherwise. The trailing empty slot
        // ends the positional list.
        body.append("<c>").append("regular" + (isNewUser ? "mobile" : "")).append("</c>");
        body.append("<e></e>");

        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_REGISTER, body);
    }

    /**
     * The root is <call>, but the header inside it uses the positional <c> form from
     * buildUserHeader. A device switch encodes the session phone and target and adds the target's
     * udid. A plain transfer uses the raw user name and target, in a different element order. The
     * session must be non-null.
     */
    static MOCA_STATUS_CODE sendCallTransfer(boolean isSwitch, CallSession session, String to, String udid) {
        StringBuffer body = new StringBuffer();

        body.append("<call>").append(buildUserHeader());
        body.append("<callid>").append(session.getCallId()).append("</callid>");
        body.append("<touser>").append(session.getRemoteAddress()).append("</touser>");

        if (isSwitch) {
            body.append("<sessiontype>").append(session.supportsVideo() ? "Video" : "Audio").append("</sessiontype>");
            body.append("<sessionstatus>").append("Refer").append("</sessionstatus>");
            body.append("<calltype>").append("transfer").append("</calltype>");
            body.append("<referrer>").append(ValueParser.encode(MocaImpl.session.phone, true)).append("</referrer>");
            body.append("<referto>").append(ValueParser.encode(to)).append("</referto>");
            body.append("<refertoudid>").append(udid).append("</refertoudid>");
        } else {
            body.append("<calltype>").append("transfer").append("</calltype>");
            body.append("<referrer>").append(MocaImpl.session.getUserName()).append("</referrer>");
            body.append("<referto>").append(to).append("</referto>");
            body.append("<sessiontype>").append(session.supportsVideo() ? "Video" : "Audio").append("</sessiontype>");
            body.append("<sessionstatus>").append("Refer").append("</sessionstatus>");
        }

        body.append("</call>");

        return sendToServer(isSwitch ? MocaRequestCode.MOCA_SEND_SWITCHDEVICE : MocaRequestCode.MOCA_SEND_CALLTX_TO_USER, body);
    }

    static MOCA_STATUS_CODE sendContactsSync(boolean isSync, String contacts) {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());
        // A sync puts the contacts text in the <e> field. A fetch-all sends it empty and uses the
        // get-all code.
        body.append("<e>").append(isSync ? contacts : "").append("</e>");
        body.append("</r>");

        return sendToServer(isSync ? MocaRequestCode.MOCA_SYNC_CONTACTS : MocaRequestCode.MOCA_GETALL_CONTACTS, body);
    }

    /**
     * When read receipts are off the method reports OK without sending, so callers cannot tell a
     * skip from a send. When logged out it fails without sending.
     */
    static MOCA_STATUS_CODE sendReadReceipt(boolean isGroup, String userId, String key) {
        if (!MocaImpl.session.readReceipts) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }

        if (!MocaImpl.session.isLoggedIn()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append(userId).append("</c>");
        body.append("<c>").append(key).append("</c>");
        body.append("</r>");

        // isGroup here switches between the media-read and IM-read codes. It does not select a
        // group target.
        return sendToServer(isGroup ? MocaRequestCode.MOCA_MEDIA_READ : MocaRequestCode.MOCA_IM_READ, body);
    }

    /**
     * normalizeGmt runs first, and its result is formatted with the shared DATE_FORMAT.
     */
    private static String formatTimestamp(long time) {
        time = ValueParser.normalizeGmt(time);

        return DATE_FORMAT.format(new Date(time));
    }

    /**
     * Only the header is sent, and the send status is discarded.
     */
    static void sendGetDisplayName() {
        StringBuffer body = new StringBuffer();
        body.append("<r>").append(buildUserHeader()).append("</r>");

        sendToServer(MocaRequestCode.MOCA_GET_MY_DISPLAY_NAME, body);
    }

    static void sendCallTransferExtra(CallSession session) {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());

        // For a transfer in progress the call id and remote address identify the call. Otherwise
        // the contact record's id and display name are used, so contactRecord must be set in that
        // case.
        if (session.isTransferType("MTRXTRANSFERRING")) {
            body.append("<c>").append(session.getCallId()).append("</c>");
            body.append("<c>").append(session.getRemoteAddress()).append("</c>");
        } else {
            body.append("<c>").append(session.contactRecord.id).append("</c>");
            body.append("<c>").append(session.contactRecord.displayName).append("</c>");
        }

        body.append("<c>").append(session.supportsVideo() ? "Video" : "Audio").append("</c>");
        // Both forms end with the media kind, the literal "End" and an empty slot.
        body.append("<c>").append("End").append("</c>");
        body.append("<e></e>");

        body.append("</r>");

        sendToServer(MocaRequestCode.MOCA_CALL_TRANSFER_EXTRA, body);
    }

    /**
     * Writes only the map's keys, comma-separated, with the comma before every key except the
     * first. Values are ignored. The order is whatever the map's key set gives: a map with keys
     * "a" then "b" yields "a,b" only if it iterates that way. A null or empty map writes nothing,
     * not even the wrapper element.
     */
    private static void appendExclusionList(StringBuffer body, Map<String, String> map) {
        if (map == null || map.size() == 0) {
            return;
        }

        body.append("<exclusionlist>");
        Set<String> keys = map.keySet();
        int position = 0;

        for (String text : keys) {
            if (position != 0) {
                body.append(",");
            }

            body.append(text);

            position++;
        }

        body.append("</exclusionlist>");
    }

    static MOCA_STATUS_CODE sendGetProfileDetails() {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());

        body.append("<c>").append("profiledetails").append("</c>");

        // Built by string concatenation. The user name is inserted raw, then the whole document
        // plus terminator is encoded once.
        String value = "<profiledetails>";
        value += "<username>" + MocaImpl.session.getUserName() + "</username>";
        value += "</profiledetails>";

        value += "\r\n\r\n";

        body.append("<c>").append(ValueParser.encode(value)).append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_GENERIC_MSG, body);
    }

    static MOCA_STATUS_CODE sendPlayVoicemail(String messageId) {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());

        body.append("<c>").append("playvisualvoicemail").append("</c>");

        String value = "<playvisualvoicemail>";
        value += "<username>" + MocaImpl.session.getUserName() + "</username>";
        value += "<messageid>" + messageId + "</messageid>";
        value += "</playvisualvoicemail>";
        value += "\r\n\r\n";

        body.append("<c>").append(ValueParser.encode(value)).append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_GENERIC_MSG, body);
    }

    static MOCA_STATUS_CODE sendPublishLocation(String latitude, String longitude) {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append(latitude).append("</c>");
        body.append("<c>").append(longitude).append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_PUBLISH_LOCATION, body);
    }

    static MOCA_STATUS_CODE sendEditIm(String userId, String key, String newMessage, String direction) {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append(userId).append("</c>");
        body.append("<c>").append(key).append("</c>");
        body.append("<c>").append(newMessage).append("</c>");
        body.append("<c>").append(direction).append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_EDIT_IM_TO_USER, body);
    }

    static MOCA_STATUS_CODE sendImToGroup(String type, String groupId, String members, String message, long timestamp) {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append(type).append("</c>");
        body.append("<c>").append(groupId).append("</c>");
        body.append("<c>").append(members).append("</c>");
        body.append("<c>").append(message).append("</c>");
        body.append("<c>").append(formatTimestamp(timestamp)).append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_SEND_IM_TO_GROUP, body);
    }

    /**
     * A null groupId becomes "" so that the emptiness checks and the choice of code agree. With a
     * group the target field holds groupId and the group code is used. Otherwise it holds userId
     * and the user code is used.
     */
    static MOCA_STATUS_CODE sendWbIm(String type, String groupId, String userId, String message, String role) {
        if (groupId == null) {
            groupId = "";
        }

        StringBuffer body = new StringBuffer();
        MocaRequestCode code = TextUtils.isEmpty(groupId) ? MocaRequestCode.MOCA_SEND_WBIM_TO_USER : MocaRequestCode.MOCA_SEND_GROUPWBIM;

        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append(type).append("</c>");

        if (!TextUtils.isEmpty(groupId)) {
            body.append("<c>").append(groupId);
        } else {
            body.append("<c>").append(userId);
        }

        body.append("</c>");
        body.append("<c>").append(message).append("</c>");
        body.append("<c>").append(role).append("</c>");

        // This timestamp is sent as the normalised epoch-millisecond number, not through
        // formatTimestamp like the other messages.
        long timestamp = ValueParser.normalizeGmt(System.currentTimeMillis());

        body.append("<c>").append(timestamp).append("</c>");

        body.append("</r>");

        return sendToServer(code, body);
    }

    static MOCA_STATUS_CODE sendGroupHistory(String groupId, String timeStamp, boolean isInitial) {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append(groupId).append("</c>");
        body.append("<c>").append(timeStamp).append("</c>");
        body.append("<c>").append(isInitial).append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_GROUP_HISTORY, body);
    }

    /**
     * With shouldSendRequest false, the callback is told right away (false marks a user picture)
     * and OK is returned without any network traffic.
     */
    static MOCA_STATUS_CODE getCustomPicture(String userId, boolean shouldSendRequest) {
        if (!shouldSendRequest) {
            MocaImpl.callback.handleCustomPicture(false, userId);
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }

        StringBuffer body = new StringBuffer();
        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append(userId).append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_GET_CUSTOM_PICTURE, body);
    }

    static MOCA_STATUS_CODE updateDepositVoicemail(boolean isOn) {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());

        body.append("<c>").append("updatedepositvoicemail").append("</c>");

        String value = "<updatedepositvoicemail>";
        value += "<username>" + MocaImpl.session.getUserName() + "</username>";
        // The on/off flag is sent as 1 or 0, and the document is encoded with the two-argument
        // form and no terminator.
        value += "<status>" + (isOn ? 1 : 0) + "</status>";
        value += "</updatedepositvoicemail>";

        body.append("<c>").append(ValueParser.encode(value, true)).append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_GENERIC_MSG, body);
    }

    /**
     * Uses the same read-receipt and login gates as sendReadReceipt. isGroup again picks between
     * media and IM codes within the group family.
     */
    static MOCA_STATUS_CODE sendGroupReadReceipt(boolean isGroup, String to, String key) {
        if (!MocaImpl.session.readReceipts) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }

        if (!MocaImpl.session.isLoggedIn()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append(to).append("</c>");
        body.append("<c>").append(key).append("</c>");
        body.append("</r>");

        return sendToServer(isGroup ? MocaRequestCode.MOCA_GROUP_MEDIA_READ : MocaRequestCode.MOCA_GROUP_IM_READ, body);
    }

    /**
     * Sent over the custom relay, so it goes out raw with the appended terminator. The result is
     * discarded.
     */
    static void sendLowBandwidth(String sessionId, String from, String message) {
        StringBuffer body = new StringBuffer();

        body.append("<relay>").append(buildUserInfoXml(true));
        body.append("<sessionstate>").append("lowbandwidth").append("</sessionstate>");
        body.append("<callid>").append(sessionId).append("</callid>");
        body.append("<touser>").append(from).append("</touser>");
        body.append("<network>").append(message).append("</network>");
        body.append("</relay>");

        sendToServer(MocaRequestCode.MOCA_CUSTOM_RELAY, body);
    }

    static MOCA_STATUS_CODE listVisualVoicemail() {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());

        body.append("<c>").append("listofvisualvoicemail").append("</c>");

        String value = "<listofvisualvoicemail>";
        value += "<username>" + MocaImpl.session.getUserName() + "</username>";
        value += "</listofvisualvoicemail>";
        value += "\r\n\r\n";

        body.append("<c>").append(ValueParser.encode(value)).append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_GENERIC_MSG, body);
    }

    /**
     * Only the first check after a new install, while the new-user check is pending, uses the
     * new-user code. The pending flag is cleared and -1 is stored under the user name before
     * sending, so a failed send does not bring that path back.
     */
    static MOCA_STATUS_CODE checkUser(String deviceToken) {
        boolean keepId = false;

        if (MocaImpl.session.isNewInstall && MocaImpl.session.isNewUserCheckPending) {
            keepId = true;
            MocaImpl.session.isNewUserCheckPending = false;

            PreferenceStore.putLong(MocaImpl.session.getUserName(), -1L);
        }

        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append(deviceToken).append("</c>");
        body.append("</r>");

        return sendToServer(keepId ? MocaRequestCode.MOCA_CHECK_NEWUSER : MocaRequestCode.MOCA_CHECK_USER, body);
    }

    static MOCA_STATUS_CODE publishPresence(String availability, String status) {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append(availability).append("</c>");
        body.append("<c>").append(status).append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_PUBLISH_PRESENCE, body);
    }

    /**
     * name is written before contact, although the parameters list contact first.
     */
    static MOCA_STATUS_CODE sendUiFeature(String contact, String name, String data) {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append("uifeature").append("</c>");
        body.append("<c>").append(name).append("</c>");
        body.append("<c>").append(contact).append("</c>");
        body.append("<c>").append(data).append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_RELAY_GENERIC_MSG, body);
    }

    /**
     * action chooses the inner element: "joinwb" uses groupId, "im" and "wb" use userId and the
     * raw message. Any other action still sends an empty mcugeneric document. A null action throws
     * NullPointerException in the string switch.
     */
    static MOCA_STATUS_CODE sendImOrWbMessage(String action, String groupId, String userId, String message) {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append(groupId).append("</c>");
        body.append("<e></e>");

        StringBuilder mcuBody = new StringBuilder();
        mcuBody.append("<mcugeneric>");

        switch (action) {
            case "joinwb":
                mcuBody.append("<joinwb>");
                mcuBody.append("<id>").append(groupId).append("</id>");
                mcuBody.append("</joinwb>");
                break;

            case "im":
                mcuBody.append("<im>");
                mcuBody.append("<id>").append(userId).append("</id>");
                mcuBody.append("<msg>").append(message).append("</msg>");
                mcuBody.append("</im>");
                break;

            case "wb":
                mcuBody.append("<wbim>");
                mcuBody.append("<id>").append(userId).append("</id>");
                mcuBody.append("<msg>").append(message).append("</msg>");
                mcuBody.append("</wbim>");
                break;
        }

        mcuBody.append("</mcugeneric>");
        mcuBody.append("\r\n\r\n");

        body.append("<c>").append(ValueParser.encode(mcuBody.toString())).append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_MCU_GENERIC_MSG, body);
    }

    static MOCA_STATUS_CODE muteGroupOrContact(String groupId, String selectionId, boolean isMuted) {
        StringBuffer body = new StringBuffer();
        MocaRequestCode code;

        // A non-empty groupId takes precedence, and selectionId is then ignored. isMuted picks
        // between the mute and unmute codes for the chosen kind.
        if (!TextUtils.isEmpty(groupId)) {
            code = isMuted ? MocaRequestCode.MOCA_MUTE_GROUP : MocaRequestCode.MOCA_UNMUTE_GROUP;
            body.append("<r>").append(buildUserHeader());
            body.append("<c>").append(groupId).append("</c>");
            body.append("</r>");
        } else {
            code = isMuted ? MocaRequestCode.MOCA_MUTE_CONTACT : MocaRequestCode.MOCA_UNMUTE_CONTACT;
            body.append("<r>").append(buildUserHeader());
            body.append("<c>").append(selectionId).append("</c>");
            body.append("</r>");
        }

        return sendToServer(code, body);
    }

    static MOCA_STATUS_CODE getGroupPicture(String groupId, boolean shouldSendRequest) {
        if (!shouldSendRequest) {
            // Same short path as getCustomPicture, with true marking a group picture.
            MocaImpl.callback.handleCustomPicture(true, groupId);
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }

        StringBuffer body = new StringBuffer();
        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append(groupId).append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_GET_GROUP_PICTURE, body);
    }

    static MOCA_STATUS_CODE updateVoicemailGreeting(boolean isCustom) {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());

        body.append("<c>").append("updatevoicemailgreeting").append("</c>");

        StringBuilder builder = new StringBuilder();
        builder.append("<updatevoicemailgreeting>");
        builder.append("<username>").append(MocaImpl.session.getUserName()).append("</username>");
        // The greeting type is sent as "customize" or "default".
        builder.append("<type>").append(isCustom ? "customize" : "default").append("</type>");
        builder.append("</updatevoicemailgreeting>");

        body.append("<c>").append(ValueParser.encode(builder.toString(), true)).append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_GENERIC_MSG, body);
    }

    static MOCA_STATUS_CODE listSpecialDialplan() {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());

        body.append("<c>").append("listofspecialdialplan").append("</c>");

        String value = "<listofspecialdialplan>";
        value += "<username>" + MocaImpl.session.getUserName() + "</username>";
        value += "</listofspecialdialplan>";
        value += "\r\n\r\n";

        body.append("<c>").append(ValueParser.encode(value)).append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_GENERIC_MSG, body);
    }

    static MOCA_STATUS_CODE deleteRecording(String recordingId) {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());

        body.append("<c>").append("deleterecording").append("</c>");

        String value = "<deleterecording>";
        // The recording id comes before the login id in this document.
        value += "<recordingid>" + recordingId + "</recordingid>";
        value += "<loginid>" + MocaImpl.session.getUserName() + "</loginid>";
        value += "</deleterecording>";
        value += "\r\n\r\n";

        body.append("<c>").append(ValueParser.encode(value)).append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_GENERIC_MSG, body);
    }

    static MOCA_STATUS_CODE inviteFriend(String invitee, String via, String mobileNumber) {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append(invitee).append("</c>");
        body.append("<c>").append(via).append("</c>");
        body.append("<c>").append(mobileNumber).append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_INVITE_FRIEND, body);
    }

    /**
     * layout is upper-cased first, so "grid" and "Grid" both match. A null layout throws
     * NullPointerException, and unknown layouts fail without sending. GRID, VAD and SLIDE map to
     * the labels "Grid", "Single Video" and "Slide Panel".
     */
    static MOCA_STATUS_CODE changeMeetingLayout(String confId, String meetingId, String layout, String vadMode) {
        String text;

        switch (layout.toUpperCase()) {
            case "GRID":
                text = "Grid";
                break;

            case "VAD":
                text = "Single Video";
                break;

            case "SLIDE":
                text = "Slide Panel";
                break;

            default:
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;
        }

        StringBuffer body = new StringBuffer();
        body.append("<r>").append(buildUserHeader());

        body.append("<c>").append(confId).append("</c>");
        // The command field is built from the meeting id, so id "m1" gives "gm1meeting:all".
        body.append("<c>").append("g" + meetingId + "meeting:all").append("</c>");
        // This <c> stays open while the nested document is built. The encoded text and its closing
        // tag are appended together after the terminator.
        body.append("<c>");
        StringBuilder builder = new StringBuilder();
        builder.append("<mcugeneric>");
        builder.append("<changelayout>");
        builder.append("<layout>").append(text).append("</layout>");

        // With no vadMode, every layout except Grid gets an active-speaker main video ("Grid"
        // matches "GRID" ignoring case). With a vadMode, only the transition element is added, for
        // any layout.
        if (TextUtils.isEmpty(vadMode)) {
            if (!text.equalsIgnoreCase("GRID")) {
                builder.append("<mainvideo>").append("ACTIVE SPEAKER").append("</mainvideo>");
            }
        } else {
            builder.append("<transition>").append(vadMode).append("</transition>");
        }

        builder.append("</changelayout>");
        builder.append("</mcugeneric>");
        builder.append("\r\n\r\n");

        body.append(ValueParser.encode(builder.toString())).append("</c>");

        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_MCU_GENERIC_MSG, body);
    }

    static MOCA_STATUS_CODE sendLikeIm(String messageKey, String type, boolean isLike) {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append(messageKey).append("</c>");
        body.append("<c>").append(isLike ? "true" : "false").append("</c>");
        body.append("<c>").append(type).append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_LIKE_IM, body);
    }

    static MOCA_STATUS_CODE blockContact(String userId, boolean isBlock) {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append(userId).append("</c>");
        body.append("</r>");

        // The same body is used for both directions, and only the request code differs.
        return sendToServer(isBlock ? MocaRequestCode.MOCA_BLOCK_CONTACT : MocaRequestCode.MOCA_UNBLOCK_CONTACT, body);
    }

    /**
     * true gives named <udid> and <username> elements for relay-style bodies. false gives the same
     * two values as positional <c> fields for <r> bodies. Both read the session each time they are
     * called.
     */
    private static String buildUserInfoXml(boolean isExternal) {
        StringBuilder builder = new StringBuilder();

        if (isExternal) {
            builder.append("<udid>").append(MocaImpl.session.udid).append("</udid>");
            builder.append("<username>").append(MocaImpl.session.getUserName()).append("</username>");
        } else {
            builder.append("<c>").append(MocaImpl.session.udid).append("</c>");
            builder.append("<c>").append(MocaImpl.session.getUserName()).append("</c>");
        }

        return builder.toString();
    }

    static void setGroupPicture(String groupId, String picPath) {
        // The picture path is encoded with the two-argument form, and the send status is
        // discarded.
        String contents = ValueParser.encode(picPath, true);

        StringBuffer body = new StringBuffer();
        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append(groupId).append("</c>");
        body.append("<c>").append(contents).append("</c>");
        body.append("</r>");

        sendToServer(MocaRequestCode.MOCA_SET_GROUP_PICTURE, body);
    }

    static MOCA_STATUS_CODE getContactLocation() {
        StringBuffer body = new StringBuffer();
        body.append("<r>").append(buildUserHeader()).append("</r>");

        return sendToServer(MocaRequestCode.MOCA_GETCONTACT_LOCATION, body);
    }

    static MOCA_STATUS_CODE getContactPresence(String userId) {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append(userId).append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_GET_CONTACT_PRESENCE, body);
    }

    static MOCA_STATUS_CODE sendFeccReset(String type, String userId) {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append(type).append("</c>");
        body.append("<c>").append(userId).append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_SEND_FECC_RESET_TO_USER, body);
    }

    /**
     * The body carries only the message key and type, and enableRecall is not written.
     */
    static MOCA_STATUS_CODE recallMessage(String enableRecall, String messageKey, String type) {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append(messageKey).append("</c>");
        body.append("<c>").append(type).append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_RECALL_MESSAGE, body);
    }

    static MOCA_STATUS_CODE changeConferenceRole(String groupId, String userId, boolean isModerator) {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());

        body.append("<c>").append(groupId).append("</c>");

        // Role changes use the fixed command "grolemeeting:all". The moderator flag is written as
        // "true" or "false".
        body.append("<c>").append("grolemeeting:all").append("</c>");

        String mcu = "<mcugeneric>";
        mcu += "<changerole><moderator>" + isModerator + "</moderator>";
        mcu += "<userid>" + userId + "</userid>";
        mcu += "</changerole></mcugeneric>";
        mcu += "\r\n\r\n";
        body.append("<c>").append(ValueParser.encode(mcu)).append("</c>");

        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_MCU_GENERIC_MSG, body);
    }

    static MOCA_STATUS_CODE sendTyping(String userId, boolean isTyping) {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append(userId).append("</c>");
        body.append("<c>").append(isTyping ? "true" : "false").append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_SEND_IM_TYPING, body);
    }

    /**
     * An empty body is sent on the templated path. The request code alone identifies the request.
     */
    static MOCA_STATUS_CODE getAllRecordings() {
        StringBuffer body = new StringBuffer("");

        return sendToServer(MocaRequestCode.MOCA_GET_ALL_RECORDINGS, body);
    }

    static MOCA_STATUS_CODE getMyStatusUpdate(String to) {
        StringBuffer body = new StringBuffer();
        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append(to).append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_MYSTATUS_GET_UPDATE, body);
    }

    /**
     * Same limit as sendAddGroup: the encoded name must be shorter than 128 characters, or nothing
     * is sent.
     */
    static MOCA_STATUS_CODE renameGroup(String groupId, String name) {
        name = ValueParser.encode(name);

        if (name.length() >= 128)
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append(groupId).append("</c>");
        body.append("<c>").append(name).append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_RENAME_GROUP, body);
    }

    static MOCA_STATUS_CODE conferenceAction(String confId, String callId, String action) {
        StringBuffer body = new StringBuffer();
        body.append("<r>").append(buildUserHeader());

        body.append("<c>").append(confId).append("</c>");
        body.append("<c>").append(callId).append("</c>");
        body.append("<c>").append(action).append("</c>");

        // Three trailing empty slots follow the confId, callId and action fields.
        body.append("<e></e>");
        body.append("<e></e>");
        body.append("<e></e>");

        boolean isAddOrDrop = false;
        // Only the exact actions "addas" and "dropas" use the add-as code. A null action throws
        // NullPointerException.
        if (action.equals("addas") || action.equals("dropas"))
            isAddOrDrop = true;

        body.append("</r>");

        return sendToServer(isAddOrDrop ? MocaRequestCode.MOCA_CONFENERENCE_ADDAS : MocaRequestCode.MOCA_CONFENERENCE_ACTION, body);
    }

    static MOCA_STATUS_CODE leaveOrEndConference(String confId, String meetingId, boolean toLeave) {
        StringBuffer body = new StringBuffer();
        body.append("<r>").append(buildUserHeader());

        body.append("<c>").append(confId).append("</c>");
        body.append("<c>").append(meetingId).append("</c>");

        body.append("</r>");

        // toLeave selects leave, and false ends the conference.
        MocaRequestCode code = toLeave ? MocaRequestCode.MOCA_LEAVE_CONFERENCE : MocaRequestCode.MOCA_END_CONFERENCE;

        return sendToServer(code, body);
    }

    static MOCA_STATUS_CODE deleteImContact(String userId, boolean isClear) {
        long timestamp = ValueParser.normalizeGmt(System.currentTimeMillis());

        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append(userId).append("</c>");
        // The second field joins the verb and the normalised timestamp, for example "delete_12345"
        // or "clear_12345".
        body.append("<c>").append((isClear ? "clear" : "delete") + "_" + timestamp).append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_DELETE_IM_CONTACT, body);
    }

    static MOCA_STATUS_CODE getAllCallLogs() {
        StringBuffer body = new StringBuffer("");

        return sendToServer(MocaRequestCode.MOCA_GET_ALL_CALL_LOGS, body);
    }

    static MOCA_STATUS_CODE deleteMyStatus(String to) {
        StringBuffer body = new StringBuffer();
        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append(to).append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_MYSTATUS_DELETE, body);
    }

    static MOCA_STATUS_CODE deleteImByGroup(String groupId, boolean isClear) {
        long timestamp = ValueParser.normalizeGmt(System.currentTimeMillis());

        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append(groupId).append("</c>");
        // Same verb-and-timestamp format as deleteImContact, applied to a group.
        body.append("<c>").append((isClear ? "clear" : "delete") + "_" + timestamp).append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_DELETE_IM_BYGROUP, body);
    }

    static void removeGroupRelay(String name, String groupId) {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append(groupId).append("</c>");
        // The group comes first, then name, then the session's own user name. The send status is
        // discarded.
        body.append("<c>").append(name).append("</c>");
        body.append("<c>").append(MocaImpl.session.getUserName()).append("</c>");
        body.append("</r>");

        sendToServer(MocaRequestCode.MOCA_RELAY_REMOVE_GROUP, body);
    }

    static MOCA_STATUS_CODE getContactsPresence() {
        StringBuffer body = new StringBuffer();
        body.append("<r>").append(buildUserHeader()).append("</r>");

        return sendToServer(MocaRequestCode.MOCA_GET_CONTACTS_PRESENCE, body);
    }

    static MOCA_STATUS_CODE deleteContactFromGroup(String name, String groupId) {
        StringBuffer body = new StringBuffer();
        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append(name).append("</c>");
        body.append("<c>").append(groupId).append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_DELETE_CONTACT_FROM_GROUP, body);
    }

    static MOCA_STATUS_CODE enableGroup(String groupId, boolean enable) {
        StringBuffer body = new StringBuffer();
        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append(groupId).append("</c>");
        body.append("</r>");

        // One body serves both states, and enable picks between the enable and disable codes.
        return sendToServer(enable ? MocaRequestCode.MOCA_ENABLE_GROUP : MocaRequestCode.MOCA_DISABLE_GROUP, body);
    }

    static void setCustomPicture(String picPath) {
        String contents = ValueParser.encode(picPath, true);

        StringBuffer body = new StringBuffer();
        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append(contents).append("</c>");
        body.append("</r>");

        sendToServer(MocaRequestCode.MOCA_SET_CUSTOM_PICTURE, body);
    }

    static MOCA_STATUS_CODE deleteCustomPicture() {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader()).append("</r>");

        return sendToServer(MocaRequestCode.MOCA_DELETE_CUSTOM_PICTURE, body);
    }

    static MOCA_STATUS_CODE deleteGroupPicture(String groupId) {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append(groupId).append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_DELETE_GROUP_PICTURE, body);
    }

    static MOCA_STATUS_CODE relayGroupImDelete(String action, String groupId) {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());
        // The literal command name leads, followed by the group, the action and the session user.
        body.append("<c>").append("groupimdelete").append("</c>");
        body.append("<c>").append(groupId).append("</c>");
        body.append("<c>").append(action).append("</c>");
        body.append("<c>").append(MocaImpl.session.getUserName()).append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_RELAY_GROUP_IM_DELETE, body);
    }

    static MOCA_STATUS_CODE sendGroupTyping(String groupId, boolean isTyping) {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append(groupId).append("</c>");
        body.append("<c>").append(isTyping ? "true" : "false").append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_GROUP_IM_TYPING, body);
    }

    static MOCA_STATUS_CODE getPersonalContacts() {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());

        body.append("<c>").append("getpersonalcontacts").append("</c>");

        String value = "<getpersonalcontacts>";
        value += "<username>" + MocaImpl.session.getUserName() + "</username>";
        value += "</getpersonalcontacts>";

        body.append("<c>").append(ValueParser.encode(value, true)).append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_GENERIC_MSG, body);
    }

    static MOCA_STATUS_CODE exitGroup(String groupId) {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append(groupId).append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_EXIT_FROM_GROUP, body);
    }

    static MOCA_STATUS_CODE reviewMessage(String groupId, String messageKey) {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());
        // The message key comes before the group id, the reverse of the parameter order.
        body.append("<c>").append(messageKey).append("</c>");
        body.append("<c>").append(groupId).append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_REVIEW_MESSAGE, body);
    }

    static MOCA_STATUS_CODE setLectureMode(String action, boolean isOn) {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());
        // action fills both the outer first field and the inner confid, so it must be the
        // conference id.
        body.append("<c>").append(action).append("</c>");
        body.append("<c>").append("glecturemodemeeting:all").append("</c>");

        StringBuilder builder = new StringBuilder();
        builder.append("<mcugeneric>");
        builder.append("<conflecture>");
        builder.append("<confid>").append(action).append("</confid>");
        // Lecture mode is sent as "on" or "off" under the fixed command "glecturemodemeeting:all".
        builder.append("<lecturemode>").append(isOn ? "on" : "off").append("</lecturemode>");
        builder.append("</conflecture>");
        builder.append("</mcugeneric>");
        builder.append("\r\n\r\n");

        body.append("<c>").append(ValueParser.encode(builder.toString())).append("</c>");

        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_MCU_GENERIC_MSG, body);
    }

    static MOCA_STATUS_CODE deleteGroup(String groupId) {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append(groupId).append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_DELETE_GROUP, body);
    }

    /**
     * action serves as the conference id in both the outer field and the inner confid. groupId
     * goes into the uri element. Protocol "sip" and media "av" are fixed, and domain and tenant
     * are empty.
     */
    static MOCA_STATUS_CODE addPartiesToMeeting(String action, String groupId) {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append(action).append("</c>");
        body.append("<c>").append("gaddpartiesmeeting").append("</c>");

        String value = "<mcugeneric>";
        value += "<callparty>";
        value += "<confid>" + action + "</confid>";
        value += "<protocol>sip</protocol>";
        value += "<domain></domain>";
        value += "<uri>" + groupId + "</uri>";
        value += "<media>av</media>";
        value += "<tenant></tenant>";
        value += "</callparty>";
        value += "</mcugeneric>";

        value += "\r\n\r\n";
        body.append("<c>").append(ValueParser.encode(value)).append("</c>");

        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_MCU_GENERIC_MSG, body);
    }

    /**
     * Produces the positional udid and user name pair that starts most <r> bodies.
     */
    private static String buildUserHeader() {
        return buildUserInfoXml(false);
    }

    static MOCA_STATUS_CODE deleteContact(String userId) {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append(userId).append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_DELETE_CONTACT, body);
    }

    static MOCA_STATUS_CODE changePassword(String oldPassword, String newPassword) {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());

        body.append("<c>").append("changepassword").append("</c>");

        String value = "<changepassword>";
        value += "<username>" + MocaImpl.session.getUserName() + "</username>";
        // Both passwords are placed raw in the inner document. Only the whole document is then
        // encoded with the two-argument form.
        value += "<oldpassword>" + oldPassword + "</oldpassword>";
        value += "<newpassword>" + newPassword + "</newpassword>";
        value += "</changepassword>";

        body.append("<c>").append(ValueParser.encode(value, true)).append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_GENERIC_MSG, body);
    }

    static MOCA_STATUS_CODE getImLikes(String userId) {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append(userId).append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_GET_IMILIKE_TO_USER, body);
    }

    static MOCA_STATUS_CODE joinScheduledMeeting(String meetingId, String userId) {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());
        body.append("<c>").append("scheduledmeeting").append("</c>");
        body.append("<c>").append(meetingId).append("</c>");
        body.append("<c>").append(userId).append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_RELAY_SMEETING_JOIN, body);
    }

    /**
     * With both coordinates present, a geo body is sent with no user header. If either is null or
     * empty, the fixed "<getturndetails/>" body goes out with the plain code.
     */
    static MOCA_STATUS_CODE getTurnDetails(String latitude, String longitude) {
        if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
            StringBuffer body = new StringBuffer();

            body.append("<r>");
            body.append("<c>").append(latitude).append("</c>");
            body.append("<c>").append(longitude).append("</c>");
            body.append("</r>");

            return sendToServer(MocaRequestCode.MOCA_GET_TURN_DETAILS_BY_GEO, body);
        }

        return sendToServer(MocaRequestCode.MOCA_GET_TURN_DETAILS, new StringBuffer("<getturndetails/>"));
    }

    static void getGroupIm(String groupId) {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());
        // The first field is always an empty <c></c>, and only the group id varies. The send
        // status is discarded.
        body.append("<c></c>");
        body.append("<c>").append(groupId).append("</c>");
        body.append("</r>");

        sendToServer(MocaRequestCode.MOCA_GETGROUPIM, body);
    }

    static MOCA_STATUS_CODE getMeetingInfo(String meetingId) {
        StringBuffer body = new StringBuffer();

        body.append("<r>").append(buildUserHeader());

        body.append("<c>").append("meetinginfo").append("</c>");

        String value = "<meetinginfo>";
        value += "<meetingid>" + meetingId + "</meetingid>";
        value += "</meetinginfo>";

        body.append("<c>").append(ValueParser.encode(value, true)).append("</c>");
        body.append("</r>");

        return sendToServer(MocaRequestCode.MOCA_GENERIC_MSG, body);
    }

    /**
     * Maps each request kind to the numeric code that sendToServer passes to the templated send.
     * Several codes are not used by the methods in this class. The two negative codes only choose
     * the direct send path, and their numbers are never sent.
     */
    private enum MocaRequestCode {
        MOCA_FIND_GATEWAY(1001),
        MOCA_REGISTER(1002),
        MOCA_CHANGE_NUMBER(1003),
        MOCA_AUTHORIZE(1004),
        MOCA_AUTHORIZE_NEW_NUMBER(1005),
        MOCA_RESEND_VERIFICATION_CODE(1006),
        MOCA_UNREGISTER(1008),
        MOCA_ADD_MOCA_CONTACT(1010),
        MOCA_GETGROUPIM(1011),
        MOCA_ADD_CONTACT_GROUP(1012),
        MOCA_INVITE_FRIEND(1013),
        MOCA_DELETE_CONTACT(1014),
        MOCA_DELETE_CONTACT_FROM_GROUP(1015),
        MOCA_ADD_GROUP(1016),
        MOCA_GROUP_HISTORY(1017),
        MOCA_DELETE_GROUP(1018),
        MOCA_CHANGE_ROLE_OF_GROUP(1019),
        MOCA_EXIT_FROM_GROUP(1020),
        MOCA_BLOCK_CONTACT(1021),
        MOCA_UNBLOCK_CONTACT(1022),
        MOCA_SYNC_CONTACTS(1023),
        MOCA_GETALL_CONTACTS(1024),
        MOCA_RENAME_GROUP(1025),
        MOCA_SET_CUSTOM_PICTURE(1026),
        MOCA_SET_GROUP_PICTURE(1027),
        MOCA_DELETE_CUSTOM_PICTURE(1028),
        MOCA_DELETE_GROUP_PICTURE(1029),
        MOCA_GET_CUSTOM_PICTURE(1030),
        MOCA_GET_GROUP_PICTURE(1031),
        MOCA_PUBLISH_PRESENCE(1032),
        MOCA_PUBLISH_LOCATION(1033),
        MOCA_GETCONTACT_LOCATION(1034),
        MOCA_SEND_IM_TO_USER(1035),
        MOCA_EDIT_IM_TO_USER(1036),
        MOCA_SEND_IM_TYPING(1038),
        MOCA_GROUP_IM_TYPING(1039),
        MOCA_STARRED_MESSAGE(1040),
        MOCA_REVIEW_MESSAGE(1041),
        MOCA_RECALL_MESSAGE(1042),
        MOCA_REMOVE_STARRED_MESSAGE(1043),
        MOCA_SEND_CALL_TO_USER(1044),
        MOCA_SEND_CALL_FCM_ACCEPT(1045),
        MOCA_SEND_CALL_FOR_TX(1046),
        MOCA_SEND_CALLTX_TO_USER(1047),
        MOCA_SEND_SWITCHDEVICE(1048),
        MOCA_SEND_RELAY_MESSAGE(1049),
        MOCA_END_DOCSHARE(1050),
        MOCA_JOIN_DOCSHARE(1051),
        MOCA_MOVE_TO_SLIDE(1052),
        MOCA_GRANT_CONTROL(1053),
        MOCA_REVOKE_CONTROL(1054),
        MOCA_NOTIFY_PRESENTER(1055),
        MOCA_SEND_SHEDULED_MEETING(1056),
        MOCA_SEND_NOTIFY_TOHOST(1057),
        MOCA_DELTEGROUPIM_RELAY(1058),
        MOCA_MEETING_INFO(1059),
        MOCA_SEND_FECC_TO_USER(1060),
        MOCA_SEND_MUTE_TO_USER(1061),
        MOCA_SEND_UNMUTE_TO_USER(1062),
        MOCA_SEND_HOLD_TO_USER(1063),
        MOCA_SEND_UNHOLD_TO_USER(1064),
        MOCA_SEND_PAUSE_TO_USER(1065),
        MOCA_SEND_RESUME_TO_USER(1066),
        MOCA_SEND_CONFERENCE_TO_USER(1067),
        MOCA_SEND_CONFERENCE_INVITE(1068),
        MOCA_JOIN_TO_CONFERENCE(1069),
        MOCA_JOIN_SCHEDULED_CONFERENCE(1070),
        MOCA_JOIN_HOST_SCHEDULED_CONF(1071),
        MOCA_END_CONFERENCE(1072),
        MOCA_LEAVE_CONFERENCE(1073),
        MOCA_ROLE_GRANT_CONFERENCE(1074),
        MOCA_ROLE_REVOKE_CONFERENCE(1075),
        MOCA_REMOVE_PARTY_CONFERENCE(1076),
        MOCA_CONFENERENCE_ACTION(1077),
        MOCA_CONFENERENCE_ADDAS(1078),
        MOCA_GET_CONTACT_PRESENCE(1079),
        MOCA_GET_CONTACTS_PRESENCE(1080),
        MOCA_CHECK_USER(1081),
        MOCA_CHECK_NEWUSER(1082),
        MOCA_DELETE_IM(1083),
        MOCA_DELETE_IM_CONTACT(1084),
        MOCA_DELETE_IM_BYGROUP(1085),
        MOCA_LIKE_IM(1086),
        MOCA_GET_IMILIKE_TO_USER(1087),
        MOCA_UPDATE_CONTACT(1088),
        MOCA_SEND_IM_TO_GROUP(1089),
        MOCA_IM_READ(1090),
        MOCA_GROUP_IM_READ(1091),
        MOCA_MEDIA_READ(1092),
        MOCA_GROUP_MEDIA_READ(1093),
        MOCA_IM_STATUS_REPORT(1094),
        MOCA_GET_KEY_FORMEDIA(1095),
        MOCA_GET_KEY_FORMEDIA_DOCS(1096),
        MOCA_UPLOAD_FILE(1097),
        MOCA_UPLOAD_DOCS(1098),
        MOCA_UPLOAD_FILE_INGROUP(1099),
        MOCA_UPLOAD_PIC_INGROUP(1100),
        MOCA_UPLOAD_DOCS_INGROUP(1101),
        MOCA_SEND_SDP_TO_USER(1102),
        MOCA_SEND_ICE_TO_USER(1103),
        MOCA_SETDEVICE_TOKEN(1104),
        MOCA_DELETE_DEVICE_TOKEN(1105),
        MOCA_SEND_KEEPALIVE(1106),
        MOCA_MUTE_GROUP(1107),
        MOCA_UNMUTE_GROUP(1108),
        MOCA_MUTE_CONTACT(1109),
        MOCA_UNMUTE_CONTACT(1110),
        MOCA_SEND_FINAL_CANDIDATES_TO_USER(1111),
        MOCA_SET_QRCODE(1112),
        MOCA_SET_WEBACCESS(1113),
        MOCA_SET_SUBSCRIBE(1114),
        MOCA_SELECTIVE_CALLFORWARD(1115),
        MOCA_SEND_WBIM_TO_USER(1116),
        MOCA_SEND_GROUPWBIM(1117),
        MOCA_ENABLE_GROUP(1118),
        MOCA_DISABLE_GROUP(1119),
        MOCA_RELAY_GROUP(1120),
        MOCA_MYSTATUS(1121),
        MOCA_MYSTATUS_MARK_LIKES(1122),
        MOCA_MYSTATUS_GET_LIKES(1123),
        MOCA_MYSTATUS_GET_UPDATE(1124),
        MOCA_SET_PRIVACY(1125),
        MOCA_CALLFORWARD_SETTING(1126),
        MOCA_GET_TURN_DETAILS(1127),
        MOCA_GET_TURN_DETAILS_BY_GEO(1128),

        MOCA_MYSTATUS_DELETE(1151),
        MOCA_MYSTATUS_VIEWED_DETAILS(1152),
        MOCA_MYSTATUS_PRIVACY(1153),

        MOCA_SEND_FECC_RESET_TO_USER(2101),

        MOCA_CALL_TRANSFER_EXTRA(2201),

        MOCA_RELAY_GROUP_IM_DELETE(2301),
        MOCA_RELAY_REMOVE_GROUP(2302),

        MOCA_RELAY_SMEETING_JOIN(2351),
        MOCA_GET_ALL_RECORDINGS(2353),
        MOCA_GET_ALL_CALL_LOGS(2354),

        MOCA_RELAY_GENERIC_MSG(2371),
        MOCA_GENERIC_MSG(2372),
        MOCA_MCU_GENERIC_MSG(2373),

        MOCA_GET_MY_DISPLAY_NAME(11011),

        //misc
        MOCA_NIRVANA_REGISTER(20010),


        //custom moca codes
        MOCA_CUSTOM_RELAY(-2001),
        /**
         * These two constants are matched in sendToServer to route bodies to the raw send. Adding
         * a code here without listing it there sends it through the template path.
         */
        MOCA_CUSTOM_INCUCC(-2002);

        /**
         * The wire value read by sendToServer on the templated path.
         */
        private final int code;

        MocaRequestCode(int code) {
            this.code = code;
        }
    }
}
