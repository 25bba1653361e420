/*
 * Holds one push notification for a chat message or call. It is filled from an XML string by
 * parseXml or field by field through the setters. parseXml maps each known child tag of the root
 * to a field. type and sessionStatus then drive the classifiers such as isImType, isAudioCall and
 * isEndedCall, and isRinging combines those with the answered flag, the status and the message
 * age. The group flag is raised by groupid, by a type containing group, or by setGroupId and
 * setType; only the isgroup element or reset lowers it.
 */
package com.pelvino.triton.fcm;

import android.text.TextUtils;

import com.pelvino.triton.ChatData;
import com.pelvino.triton.XmlUtils;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.MessageUtils;
import com.pelvino.triton.apputils.ValueParser;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ChatMessage implements Serializable
{
    private static final String TAG = "a";

    /**
     * from, to and the display names start null, while callId, type and tags start empty;
     * TextUtils.isEmpty treats both alike in the checks below.
     */
    private String
            callId = "",
            from = null,
            fromDisplay = null,
            fromGroupDisplay = null,
            to = null,
            type = "",
            sessionStatus = "",
            groupId = null,
            tags = "",
            message, reason = "";

    private boolean
            group = false,
            answered = false,
            silent = false,
            notify = false;

    private String payload = null;
    private int priority = -1;
    private long timestamp = -1;
    private String status = "";
    public String rejectUrl = "";

    private long expiresAt = -1;
    private int pendingCount = 0;

    /**
     * Reads text such as yyyy-MM-dd HH:mm:ss as a UTC wall time and returns epoch milliseconds;
     * empty or unparsable text yields defaultValue because the exception is swallowed.
     */
    private static long parseUtcTime(String utcTime, long defaultValue) {
        long time = defaultValue;
        try {
            if (!TextUtils.isEmpty(utcTime)) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                dateFormat.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
                time = dateFormat.parse(utcTime).getTime();
            }
        } catch (Exception err) {
        }
        return time;
    }

    public boolean isAnswered() {
        return answered;
    }

    public boolean isMissed() {
        return status != null && status.equals("missed");
    }

    /**
     * Ringing means not missed, not an ended call, not answered and stamped less than 45 seconds
     * ago. A timestamp 30000 ms old gives true, while 50000 ms or -1 gives false. A future
     * timestamp makes the age negative and so also counts as ringing.
     */
    public boolean isRinging() {
        if (status != null && status.equals("missed")) return false;
        if (isEndedCall()) return false;
        if (isAnswered()) return false;

        long currentTime = System.currentTimeMillis();
        if (this.timestamp > 0 && currentTime - this.timestamp < 45 * 1000) {
            return true;
        }
        return false;
    }

    public String getReason() {
        return reason;
    }

    public int getPendingCount() {
        return pendingCount;
    }

    public String getTags() {
        return tags;
    }

    /**
     * Searches for the substring that parseXml appends for each pstncall element; a value from
     * setTags is searched the same way.
     */
    public boolean isPstnCall() {
        return tags.contains("pstncall");
    }

    public boolean isAvCall() {
        return isAudioCall() || isVideoCall();
    }

    /**
     * Strings are set to empty rather than null; message, reason, status, answered, rejectUrl,
     * expiresAt and pendingCount keep their values.
     */
    public void reset() {
        callId = "";
        type = "";
        to = "";
        fromDisplay = "";
        from = "";
        fromGroupDisplay = "";
        sessionStatus = "";
        groupId = "";
        group = false;
        silent = false;
        notify = false;
        tags = "";
        payload = null;
        priority = -1;
        timestamp = -1;
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String value) {
        this.callId = value;
    }

    public void setAnswered(boolean value) {
        answered = value;
    }

    public void setPriority(int value) {
        this.priority = value;
    }

    public void setTimestamp(long value) {
        this.timestamp = value;
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String value) {
        status = value;
    }

    public void setNotify(boolean value) {
        notify = value;
    }

    public void setPendingCount(int value) {
        pendingCount = value;
    }

    public void setExpiresAt(long value) {
        expiresAt = value;
    }

    public String getTo() {
        return to;
    }

    public void setFrom(String value) {
        this.from = value;
    }

    public String getGroupId() {
        return groupId;
    }

    /**
     * An empty or null value is ignored, leaving groupId and group as they were; a non-empty one
     * sets group, which this method never clears.
     */
    public void setGroupId(String value) {
        if (!TextUtils.isEmpty(value))
        {
            group = true;
            groupId = value;
        }
    }

    public String getFrom() {
        return from;
    }

    /**
     * Only the exact strings groupvideo and groupaudio raise group here, while parseXml raises it
     * for any lower-cased type containing group.
     */
    public void setType(String value) {
        type = value;
        if (!TextUtils.isEmpty(value) && (value.equals("groupvideo") || value.equals("groupaudio"))) {
            group = true;
        }
    }

    public String getType() {
        return type;
    }

    /**
     * Returns false when the text yields no document or root, or when reading throws; fields set
     * before the exception keep their new values. Children are handled in document order, so a
     * later time or timestamp element wins, and isgroup overwrites whatever groupid or type set
     * before it.
     */
    public boolean parseXml(final String xml) {

        try {
            Document doc = XmlUtils.parseXml(xml);
            if (doc == null) return false;

            Element element = doc.getDocumentElement();
            if (element == null) return false;

            NodeList nodes = element.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                String nodeName = node.getNodeName();

                if (nodeName.equals("from")) {
                    from = XmlUtils.getNodeText(node);
                } else if (nodeName.equals("fromdisp")) {
                    fromDisplay = XmlUtils.getNodeText(node);
                } else if (nodeName.equals("to")) {
                    to = XmlUtils.getNodeText(node);
                } else if (nodeName.equals("groupid")) {
                    groupId = XmlUtils.getNodeText(node);

                    if (!TextUtils.isEmpty(groupId)) {
                        group = true;
                    }

                } else if (nodeName.equals("fromgroupdisp")) {
                    fromGroupDisplay = XmlUtils.getNodeText(node);
                    fromGroupDisplay = AppUtils.base64Decode(fromGroupDisplay);
                } else if (nodeName.equals("isgroup")) {
                    group = ValueParser.parseBoolean(XmlUtils.getNodeText(node), false);
                } else if (nodeName.equals("type")) {
                    type = XmlUtils.getNodeText(node);
                    type = type.toLowerCase();
                    // The type is lower-cased first, so GroupIM becomes groupim and marks the
                    // message as a group.
                    if (group == false && type.contains("group")) {
                        group = true;
                    }
                } else if (nodeName.equals("payload")) {
                    payload = XmlUtils.getNodeText(node);
                } else if (nodeName.equals("callid")) {
                    callId = XmlUtils.getNodeText(node);
                } else if (nodeName.equals("msg")) {
                    message = XmlUtils.getNodeText(node);

                    if (!TextUtils.isEmpty(message)) {
                        message = message.trim();
                    }

                    // For quotes and replies, the raw msg content is cut again from the whole XML
                    // string with ValueParser.extractTagValue and handed to the MessageUtils
                    // parsers.
                    if (MessageUtils.isQuote(message)) {
                        String msg = ValueParser.extractTagValue(xml, "msg");
                        ChatData.ShareInfo shareInfo = MessageUtils.parseQuote(msg);
                        if (shareInfo != null) {
                            message = (TextUtils.isEmpty(shareInfo.text) ? "Quote msg" : shareInfo.text);
                        }
                    } else if (MessageUtils.isReply(message) || MessageUtils.isMyStatusReply(message)) {
                        String msg = ValueParser.extractTagValue(xml, "msg");
                        ChatData.ReplyInfo replyInfo = MessageUtils.parseReply(msg);
                        // A quote with empty text shows the fixed label Quote msg, but a reply
                        // with empty text keeps the trimmed original.
                        if (replyInfo != null && !TextUtils.isEmpty(replyInfo.text)) {
                            message = replyInfo.text;
                        }
                    }
                } else if (nodeName.equals("sessionstatus")) {
                    sessionStatus = XmlUtils.getNodeText(node);
                } else if (nodeName.equals("silent")) {
                    // The element only has to be present; its text is not read.
                    silent = true;
                } else if (nodeName.equals("pstncall")) {
                    // Appends without a separator, so two pstncall elements give pstncallpstncall,
                    // which isPstnCall still matches.
                    tags += "pstncall";
                } else if (nodeName.equals("time")) {
                    // The time element holds whole seconds: 120 becomes 120000 ms before
                    // AppUtils.toLocalTimestamp. Unparsable text leaves -1 and skips the
                    // conversion.
                    timestamp = ValueParser.parseLong(XmlUtils.getNodeText(node), -1L);
                    if (timestamp != -1) {
                        timestamp = AppUtils.toLocalTimestamp(timestamp * 1000);
                    }
                } else if (nodeName.equals("timestamp")) {
                    // A failed parse here sets -1 even if an earlier time element had set a value.
                    timestamp = parseUtcTime(XmlUtils.getNodeText(node), -1);
                } else if (nodeName.equals("rejecturl")) {
                    rejectUrl = XmlUtils.getNodeText(node);
                    rejectUrl = AppUtils.base64Decode(rejectUrl);
                }
            }
        } catch (Exception err) {
            return false;
        }

        return true;
    }

    public void setSessionStatus(String value) {
        sessionStatus = value;
    }

    /**
     * Whenever type is non-empty, notify is recomputed from it on every call, so a value from
     * setNotify only survives while type is empty; groupnotify gives true.
     */
    public boolean isNotify() {

        if (!TextUtils.isEmpty(type)) {
            notify = type.contains("notify");
        }

        return notify;
    }

    public void setReason(String value) {
        reason = value;
    }

    public boolean isGroup() {
        return group;
    }

    public void setTags(String value) {
        tags = value;
    }

    public boolean isSilent() {
        return silent;
    }

    /**
     * A repeated push for a session already stored: the stored entry is updated, but no new alert
     * is raised for it.
     */
    public void markDuplicate() {
        silent = true;
    }

    public String getDisplayName() {
        if (TextUtils.isEmpty(fromDisplay)) {
            return from;
        } else {
            String[] displayName = fromDisplay.split("@");
            if (!TextUtils.isEmpty(displayName[0])) {
                return displayName[0];
            } else {
                return fromDisplay;
            }
        }
    }

    /**
     * Concatenating with an empty string turns a null groupId into the text null when no group
     * display name is set.
     */
    public String getGroupDisplayName() {
        if (TextUtils.isEmpty(fromGroupDisplay)) {
            return "" + groupId;
        } else {
            return "" + fromGroupDisplay;
        }
    }

    public String getPayload() {
        return payload;
    }

    public String getMessage() {
        return message;
    }

    public int getPriority() {
        return priority;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean hasFromAndTo() {
        if (TextUtils.isEmpty(to)) {
            return false;
        }

        if (TextUtils.isEmpty(from)) {
            return false;
        }

        return true;
    }

    /**
     * Blank only when to, from and payload are all empty.
     */
    public boolean isBlank() {
        if (TextUtils.isEmpty(to) && TextUtils.isEmpty(from) && TextUtils.isEmpty(payload)) {
            return true;
        }

        return false;
    }

    /**
     * Case is ignored, so IM and GroupFile match too; edits count as IM.
     */
    public boolean isImType() {
        if (type.equalsIgnoreCase("im")
                || type.equalsIgnoreCase("groupim")
                || type.equalsIgnoreCase("file")
                || type.equalsIgnoreCase("groupfile"))
            return true;

        if (type.equalsIgnoreCase("imedit")) return true;

        return false;
    }

    public boolean isWhiteboardType() {
        return type.equalsIgnoreCase("wbim")
                || type.equalsIgnoreCase("groupwbim");
    }

    public boolean isRecallType() {
        return type.equalsIgnoreCase("deleteim")
                || type.equalsIgnoreCase("recallim")
                || type.equalsIgnoreCase("imread");
    }

    @Override
    public String toString() {
        return "";
    }

    public boolean isMessageEdit() {
        return type.equalsIgnoreCase("imedit");
    }

    /**
     * call, audio and groupaudio are audio, so isAvCall covers these plus the two video types.
     */
    public boolean isAudioCall() {

        return (type.equalsIgnoreCase("call")
                || type.equalsIgnoreCase("audio")
                || type.equalsIgnoreCase("groupaudio"));
    }

    public boolean isVideoCall() {
        return (type.equalsIgnoreCase("video")
                || type.equalsIgnoreCase("groupvideo"));
    }

    /**
     * Only audio or video types can be ended, by end, reject or conferencereject in any case; a
     * null status never ends a call.
     */
    public boolean isEndedCall() {
        if (isAudioCall() || isVideoCall()) {
            if (sessionStatus != null) {
                if (sessionStatus.equalsIgnoreCase("end")) {
                    return true;
                } else if (sessionStatus.equalsIgnoreCase("reject")) {
                    return true;
                } else if (sessionStatus.equalsIgnoreCase("conferencereject")) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isAcceptedElsewhere() {
        if (isAudioCall() || isVideoCall()) {
            if (sessionStatus != null) {
                if (sessionStatus.equalsIgnoreCase("CallAcceptedOnOtherDevice")) {
                    return true;
                }

                if (sessionStatus.equalsIgnoreCase("ConferenceAcceptedOnOtherDevice")) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getSessionStatus() {
        return sessionStatus;
    }

}
