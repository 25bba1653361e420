/*
 * Holds one scheduled meeting and converts it to and from the server's format. loadFromMap fills
 * the fields from a parsed key/value map, and buildRequestXml serializes them into a create,
 * update or delete request. The copy constructor duplicates an instance with its own participant
 * lists, and isValid and hasStartTime check the loaded state. Request building also reads the
 * shared session's guest-client flag and tenant name, so its output depends on that global state
 * at call time.
 */
package com.pelvino.tritonsdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MOCA_SCHEDULE_MEETING {

	public String id = "";
	public String title = "";
	public String host = "";
	public List<String> participants = new ArrayList<String>();
	public List<String> guestParticipants = new ArrayList<String>();

	public long createdTime;
	public long startTime;
	public long endTime;

	public String durationType = "";
	public String recurrenceType = "";
	public boolean waitForLobby;
	public boolean isBroadcast;
	public boolean isRecordEnabled;
	public String description = "";
	public String tenantId = "";
	public String hostPin = "";
	public String participantPin = "";
	public String meetingPwd = "";

	public boolean isDialIn;

	public boolean isPersonal;
	public boolean isDeleted;
	public boolean isLive;

	private static String TAG = "MOCA_SCHEDULE_MEETING";

	public MOCA_SCHEDULE_MEETING() {
	}

	/**
	 * Copies all fields except isDeleted and isLive. The two lists are fresh lists filled with the
	 * other's elements, so adding to or removing from one instance's lists leaves the other
	 * unchanged.
	 */
	public MOCA_SCHEDULE_MEETING(MOCA_SCHEDULE_MEETING other) {
		this.id = other.id;
		this.title = other.title;
		this.host = other.host;
		this.participants.addAll(other.participants);
		this.guestParticipants.addAll(other.guestParticipants);

		this.createdTime = other.createdTime;
		this.startTime = other.startTime;
		this.endTime = other.endTime;

		this.durationType = other.durationType;
		this.recurrenceType = other.recurrenceType;
		this.waitForLobby = other.waitForLobby;
		this.isBroadcast = other.isBroadcast;
		this.description = other.description;
		this.tenantId = other.tenantId;
		this.hostPin = other.hostPin;
		this.participantPin = other.participantPin;
		this.isRecordEnabled = other.isRecordEnabled;

		this.isDialIn = other.isDialIn;

		this.isPersonal = other.isPersonal;
		this.meetingPwd = other.meetingPwd;
	}

	@Override
	public String toString() {
		return "";
	}

	/**
	 * The command picks the wrapping element: "create", "update" and "delete" each get their own
	 * open and close tag. Any other string gets no wrapper but still receives the full field body,
	 * and a null command throws at the switch.
	 */
	protected String buildRequestXml(String command) {
		StringBuffer xml = new StringBuffer();

		switch (command) {
		case "create":
			xml.append("<createmeeting>");
			break;
		case "update":
			xml.append("<updatemeeting>");
			break;
		case "delete":
			xml.append("<deletemeeting>");
			break;
		}

		xml.append("<meetingid>");
		xml.append(id);
		xml.append("</meetingid>");

		xml.append("<username>");
		xml.append(host);
		xml.append("</username>");

		// A delete carries only id and host, plus a tenant name when the guest client is on. The
		// meeting's own tenantId wins, and the session's tenantName is used when tenantId is
		// empty.
		if (command.equals("delete")) {
			if (MocaImpl.session.guestClient.isOn) {
				if (TextUtils.isEmpty(this.tenantId)) {
					xml.append("<tenantname>");
					xml.append(MocaImpl.session.guestClient.tenantName);
					xml.append("</tenantname>");
				} else {
					xml.append("<tenantname>");
					xml.append(this.tenantId);
					xml.append("</tenantname>");
				}
			}
		} else {
			xml.append("<title>");
			xml.append(ValueParser.escape(title));
			xml.append("</title>");

			// startTime is normalized through ValueParser and then formatted with its default date
			// format, so the sent text is not the raw epoch number.
			long timestamp = ValueParser.normalizeGmt(startTime);

			String escapedTimestamp = ValueParser.defaultFormat.format(new Date(
					timestamp));

			xml.append("<starttime>");
			xml.append(escapedTimestamp);
			xml.append("</starttime>");

			xml.append("<duration>");
			xml.append(durationType);
			xml.append("</duration>");

			xml.append("<recurrence>");
			xml.append(recurrenceType);
			xml.append("</recurrence>");

			// Lists are sent comma-joined, so ["a","b"] becomes a,b and an empty list gives an
			// empty element.
			String participantList = TextUtils.join(",", participants);

			xml.append("<participants>");
			xml.append(participantList);
			xml.append("</participants>");

			String guestList = TextUtils.join(",", guestParticipants);

			xml.append("<guest>");
			xml.append(guestList);
			xml.append("</guest>");

			xml.append("<meetingpassword>");
			xml.append(meetingPwd);
			xml.append("</meetingpassword>");

			// Lobby waiting is sent as 1 or 0, while the other flags use yes or no.
			int wait = 0;
			if (waitForLobby)
				wait = 1;

			xml.append("<waitforlobby>");
			xml.append(wait);
			xml.append("</waitforlobby>");

			// The same isBroadcast value goes under lecturemode for the guest client and under
			// isbroadcast otherwise; loadFromMap reads either key back.
			if (MocaImpl.session.guestClient.isOn) {
				xml.append("<lecturemode>");
				xml.append((isBroadcast ? "yes" : "no"));
				xml.append("</lecturemode>");
			} else {
				xml.append("<isbroadcast>");
				xml.append((isBroadcast ? "yes" : "no"));
				xml.append("</isbroadcast>");
			}

			xml.append("<recordmeeting>");
			xml.append((isRecordEnabled ? "yes" : "no"));
			xml.append("</recordmeeting>");

			xml.append("<description>");
			xml.append(ValueParser.escape(description));
			xml.append("</description>");

			// In this branch only create and update pass, so any other command omits dial-in, PINs
			// and tenant.
			if (command.equals("create") || command.equals("update")) {
				xml.append("<dialin>");
				xml.append((isDialIn ? "yes" : "no"));
				xml.append("</dialin>");

				if (MocaImpl.session.guestClient.isOn) {
					xml.append("<ownerpin>");
					xml.append(ValueParser.orDefault(hostPin, ""));
					xml.append("</ownerpin>");

					xml.append("<participantpin>");
					xml.append(ValueParser.orDefault(participantPin, ""));
					xml.append("</participantpin>");

					if (TextUtils.isEmpty(this.tenantId)) {

						xml.append("<tenantname>");
						xml.append(MocaImpl.session.guestClient.tenantName);
						xml.append("</tenantname>");
					} else {
						xml.append("<tenantname>");
						xml.append(this.tenantId);
						xml.append("</tenantname>");
					}
				}
			}
		}

		switch (command) {
		case "create":
			xml.append("</createmeeting>");
			break;
		case "update":
			xml.append("</updatemeeting>");
			break;
		case "delete":
			xml.append("</deletemeeting>");
			break;
		}

		// The assembled text, tags included, goes through ValueParser.escape once more, on top of
		// the escaping already applied to title and description.
		return ValueParser.escape(xml.toString());
	}

	/**
	 * Missing keys leave String fields null rather than their empty defaults, because HashMap.get
	 * returns null. Numeric fields pass -1 as the fallback and booleans pass false.
	 */
	protected void loadFromMap(HashMap<String, String> map) {

		this.id = map.get("id");
		this.title = ValueParser.decodeText(map.get("meetingname"));
		this.host = map.get("owner");
		this.recurrenceType = map.get("RecurrenceTime");
		this.description = ValueParser.decodeText(map.get("notes"));
		this.startTime = ValueParser.parseLong(map.get("starttime"), -1);
		this.endTime = ValueParser.parseLong(map.get("endtime"), -1);
		this.createdTime = ValueParser.parseLong(map.get("createdtime"), -1);

		this.participants = ValueParser.splitList(map.get("participants"), true);
		this.guestParticipants = ValueParser.splitList(map.get("guestlist"),
				true);

		this.waitForLobby = ValueParser.parseBoolean(
				map.get("waittillownerjoin"), false);

		// isbroadcast wins when both keys are present; with neither key, the flag is reset to
		// false rather than kept.
		if (map.containsKey("isbroadcast"))
			this.isBroadcast = ValueParser.parseBoolean(map.get("isbroadcast"),
					false);
		else if (map.containsKey("islecturemode"))
			this.isBroadcast = ValueParser.parseBoolean(
					map.get("islecturemode"), false);
		else
			this.isBroadcast = false;

		this.isRecordEnabled = ValueParser.parseBoolean(
				map.get("recordmeeting"), false);

		this.tenantId = map.get("tenantid");

		this.hostPin = map.get("HostPin");
		this.participantPin = map.get("ParticipantPin");
		this.meetingPwd = map.get("meetingpassword");

		this.isDialIn = ValueParser.parseBoolean(map.get("dialin"), false);
	}

	/**
	 * Guest participants don't count toward the required participant.
	 */
	protected boolean isValid() {

		if (TextUtils.isEmpty(id))
			return false;

		if (TextUtils.isEmpty(title))
			return false;

		if (TextUtils.isEmpty(host))
			return false;

		if (participants.size() == 0)
			return false;

		return true;
	}

	/**
	 * Both zero and the -1 fallback used by loadFromMap count as no start time.
	 */
	protected boolean hasStartTime() {
		return (startTime > 0);
	}
}
