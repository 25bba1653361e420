/*
 * Builds and parses the text payloads the chat app exchanges. Reply, status-reply and copy/quote
 * messages are strings that start with a tag marking their kind, followed by a small XML built by
 * appending tags. Call, recording, logout and play-tone control messages use the same kind of XML,
 * passed through AppUtils.base64Encode. Each builder has a matching test or parser that reads the
 * tags back with ValueParser.extractTagValue, so a tag renamed on one side must be renamed on the
 * other. The class also converts between the app's *, _ and ~ markup and b/i/u HTML. It holds
 * file-size limits that applyProfileLimits overwrites from profile settings.
 */
package com.pelvino.triton.apputils;

import android.text.TextUtils;

import com.pelvino.triton.AppConfig;
import com.pelvino.triton.ChatData;
import com.pelvino.triton.ChatManager;
import com.pelvino.triton.MainActivity;
import com.pelvino.tritonsdk.MocaSettings;
import com.mursal.R;

import java.util.HashMap;

public class MessageUtils
{
	private static final String TAG = "i"; 
	

	/**
	 * max file transfer sizes in bytes and MB
	 */
	public static int maxFileSize = 1024 * 1024 * 15; // 15 mb
	/**
	 * Derived once at class load from maxFileSize (15728640 / 1048576 = 15); applyProfileLimits
	 * recomputes both so they stay in step.
	 */
	public static int maxFileSizeMb = maxFileSize / (1024 * 1024);
	

	/**
	 * The prefix tags are built once, when the class loads, from MainActivity.getString2(1).
	 * isQuote, isReply and isMyStatusReply test them with startsWith, and the parsers strip them
	 * with replace, so builder and parser must see the same value.
	 */
	private final static String quoteTag = "[" + MainActivity.getString2(1) + "_app_copy_quote]";
	public static final String myStatusReplyTag = "[" + MainActivity.getString2(1) + "_app_mystatus_reply]";
	public static final String replyTag = "[" + MainActivity.getString2(1) + "_app_reply]";

	/**
	 * A non-null status wins and message is then ignored; with both null the result is null. A
	 * status reply puts replyText after </reply>, while a chat reply puts it inside <rmsg>, and
	 * parseReply reads both layouts.
	 */
	public static String buildReplyXml(ChatData.MyStatus status, ChatData.ChatMessage message, String replyText) {
		String replyMsgFilePath = null;
		String replyMsgText = null;
		
		long replyMsgTime;
		String replyMsgGroupId;
		
		String replyMsgFromId;
		String replyMsgFromName;
		String replyMsgToId;
		String replyMsgToName;
		String replyMsgFileType;
		
		String replyGroupName = "";
		StringBuffer chatReplyXml = new StringBuffer();
		
		if(status != null)
		{
			// A media status keeps its file path. A text status carries its text base64-encoded in
			// a msg tag inside mediaPath, and that text is decoded here.
			if(status.isMediaType())
			{
				replyMsgFilePath = status.mediaPath;
			}
			else
			{
				String encodedReplyMsgText = ValueParser.extractTagValue(status.mediaPath, "msg"); 
				replyMsgText = AppUtils.base64Decode(encodedReplyMsgText);
			}
			
			// create status reply xml
			chatReplyXml.append("<reply>");
			
			chatReplyXml.append("<id>").append(status.id).append("</id>");
			chatReplyXml.append("<ftype>").append(status.type.name()).append("</ftype>");
			chatReplyXml.append("<type>").append(ChatData.ReplyType.MyStatus.name()).append("</type>");
			
			// Only one of fp and txt has content; the other is written as an empty tag.
			chatReplyXml.append("<fp>").append(replyMsgFilePath == null ? "" : replyMsgFilePath).append("</fp>");
			chatReplyXml.append("<txt>").append(replyMsgText == null ? "" : replyMsgText).append("</txt>");

			chatReplyXml.append("<mob>").append(status.name).append("</mob>");
			
			chatReplyXml.append("</reply>");
			
			// build final msg
			chatReplyXml.append(replyText);
			
			// parseReply takes everything after </reply> as the status reply's own text.
			return myStatusReplyTag + chatReplyXml.toString();
		}
		else if(message != null)
		{
			// Milliseconds are cut to whole seconds, e.g. 5999 becomes 5; parseReply stores this
			// value as timeSeconds.
			replyMsgTime = message.time / 1000L;
			
			
			// get msg file path
			if(message.isFileType()) {
				ChatManager.getInstance().getMessageFilePath(message);
				
			}

			// get group info
			if (message.isGroup) {
				// The group name comes from the stored group info and falls back to the message's
				// name when the group is unknown.
				replyMsgGroupId = message.gid;
				ChatData.GroupInfo replyGroup = ChatManager.getInstance().getGroupInfo(message.gid);
				if (replyGroup != null) {
					replyGroupName = replyGroup.groupName;
				} else {
					replyGroupName = message.name;
				}
			} else {
				replyMsgGroupId = "";
				replyGroupName = "";
			}

			// get chat fromID, fromName and toId, toName
			if(message.isMine)
			{
				// Sender and recipient follow the direction: an own message goes from the session
				// user to the peer, and a received one goes the other way.
				replyMsgFromId = MainActivity.session.mobileNo;
				replyMsgFromName = MainActivity.session.displayName;
				
				replyMsgToId = message.number;
				replyMsgToName = message.name;
			}
			else
			{
				replyMsgFromId = message.number;
				replyMsgFromName = message.name;
				
				replyMsgToId = MainActivity.session.mobileNo;
				replyMsgToName = MainActivity.session.displayName;
			}
			
			
			// create reply xml
			chatReplyXml.append("<reply>");
			chatReplyXml.append("<id>").append(message.id).append("</id>");
			
			replyMsgFileType = message.type.name();
			chatReplyXml.append("<ftype>").append(replyMsgFileType).append("</ftype>");

			// fileInfo.name is written for every message type, so fileInfo must be non-null here.
			chatReplyXml.append("<fname>").append(message.fileInfo.name).append("</fname>");
			chatReplyXml.append("<time>").append(replyMsgTime).append("</time>");
			
			chatReplyXml.append("<type>").append(ChatData.ReplyType.Reply.name()).append("</type>");
			chatReplyXml.append("<gid>").append(replyMsgGroupId).append("</gid>");
			
			chatReplyXml.append("<gname>").append(replyGroupName).append("</gname>");
			chatReplyXml.append("<fromid>").append(replyMsgFromId).append("</fromid>");
			
			chatReplyXml.append("<fromname>").append(replyMsgFromName).append("</fromname>");
			chatReplyXml.append("<toid>").append(replyMsgToId).append("</toid>");
			
			chatReplyXml.append("<toname>").append(replyMsgToName).append("</toname>");
			chatReplyXml.append("<rmsg>").append(replyText).append("</rmsg>");
			
			chatReplyXml.append("</reply>");
			
			
			return replyTag + chatReplyXml.toString();
		}

		return null;
	}

	
	/**
	 * generate html for a quoted message
	 * @param message
	 * @return
	 */
	public static String quoteToHtml(final ChatData.ShareInfo message)
	{
		// Produces three lines joined by <br/>: the encoded text, the encoded sender name and the
		// formatted time. A null text or sender is appended by StringBuilder as "null".
		StringBuilder sb = new StringBuilder();
		sb.append(encodeHtmlText(message.text));
		sb.append("<br/>");
		sb.append(encodeHtmlText(message.senderName));
		sb.append("<br/>");
		sb.append(AppUtils.formatDateTime(message.timeMillis));
		return sb.toString();
	}

	private static String encodeHtmlText(final String text) {
		// Passes null through unencoded instead of calling htmlEncode on it.
		return text == null ? null : TextUtils.htmlEncode(text);
	}

	
	/**
	 * The p2pconvert root with callid and confid children is what the parseCallIds methods read
	 * back after decoding.
	 */
	public static String encodeP2pConvert(final String callId, final String confId) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<p2pconvert>");
		buffer.append("<callid>").append(callId).append("</callid>");
		buffer.append("<confid>").append(confId).append("</confid>");
		buffer.append("</p2pconvert>");

		return AppUtils.base64Encode(buffer.toString(), true);

	}
	
	/**
	 * Start and stop payloads differ only in their root tag; both carry the call id and the
	 * conference id.
	 */
	public static String encodeP2pRecord(final String callId, final String confId, final boolean isStart) {
		StringBuffer sb = new StringBuffer();
		if (isStart) {
			sb.append("<p2precordstart>");
			sb.append("<callid>").append(callId).append("</callid>");
			sb.append("<confid>").append(confId).append("</confid>");
			sb.append("</p2precordstart>");
		} else {
			sb.append("<p2precordstop>");
			sb.append("<callid>").append(callId).append("</callid>");
			sb.append("<confid>").append(confId).append("</confid>");
			sb.append("</p2precordstop>");
		}

		return AppUtils.base64Encode(sb.toString(), true);

	}

	
	/**
	 * Tags open in the order b, u, i and close in reverse, so they nest properly; e.g. "hi" with
	 * bold and italic gives <b><i>hi</i></b>.
	 */
	public static String applyStyles(String text, boolean isBold, boolean isUnderLine, boolean isItalic)
	{
		StringBuffer sbHeader = new StringBuffer();
		if (isBold) {
			sbHeader.append("<b>"); // bold
		}
		if (isUnderLine) {
			sbHeader.append("<u>"); // underline
		}
		if (isItalic) {
			sbHeader.append("<i>"); // italic
		}

		StringBuffer sb = new StringBuffer(sbHeader.toString());

		sb.append(text);

		if (isItalic) {
			sb.append("</i>");
		}
		if (isUnderLine) {
			sb.append("</u>");
		}
		if (isBold) {
			sb.append("</b>");
		}
		
		String html = sb.toString();
		// This runs after the tags are added, so bold "a\nb" becomes <b>a<br/>b</b>. The \r\n
		// alternative comes first so a CRLF pair yields one <br/>, not two.
		html = html.replaceAll("(\r\n|\n)", "<br/>");
		
		return html;
	}
	
	
	
	
	/**
	 * Arguments are read as key, value pairs: strings[i++] takes the key and moves i to its value,
	 * and the loop's i++ moves to the next key. So toMap("a","1","b","2") maps a to 1 and b to 2,
	 * and a repeated key keeps its last value.
	 */
	public static HashMap<String, String> toMap(String...strings) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < strings.length; i++) {
			map.put(strings[i++], strings[i]);
		}
		return map;
	}
	
	/**
	 * Apply limits received in the profile details
	 * @param profile
	 */
	public static void applyProfileLimits(MocaSettings.ProfileDetail profile)
	{
		// The megabyte limit becomes bytes, e.g. 20 gives 20971520, and maxFileSizeMb is derived
		// back from it (20).
		maxFileSize = profile.maxFtSizeInMb * 1024 * 1024;
		maxFileSizeMb = maxFileSize / (1048576);
		AppConfig.listLimit = profile.maxFtPerSelect;
	}

	
	/**
	 * return true if the message is related to CALL.<br>
	 * For example, "p2pconvert" or "mergecalls".
	 * @param message
	 * @return
	 */
	public static boolean isCallMessage(String message)
	{
		// Null is not a call message; otherwise the match is on the start of the text only.
		if(message == null) return false;
		return  message.startsWith("p2pconvert") ||
				message.startsWith("mergecalls");
	}


	/**
	 * Build the Copy/Quote message xml.
	 * 
	 * @return
	 */
	public static String buildQuoteMessage(final ChatData.ShareInfo selectedInfo) {
		// Writes the qmsg/uname layout, which is the first one parseQuote tries; timeMillis is
		// written as given and read back into timeMillis.
		StringBuffer sb = new StringBuffer();
		sb.append("<quote>");
			sb.append("<gid>").append(selectedInfo.groupId).append("</gid>");
			sb.append("<gname>").append(selectedInfo.groupName).append("</gname>");
			sb.append("<uid>").append(selectedInfo.senderNumber).append("</uid>");
			sb.append("<uname>").append(selectedInfo.senderName).append("</uname>");
			sb.append("<qmsg>").append(selectedInfo.text).append("</qmsg>");
			sb.append("<time>").append(selectedInfo.timeMillis).append("</time>");
			sb.append("<rmsg>").append(selectedInfo.previewText).append("</rmsg>");
		sb.append("</quote>");
		
		return quoteTag + sb.toString();
	}

	/**
	 * Input text is html encoded and converted to html formatted text.
	 * Markups are converted as follows:
	 * "*hello*" => <b>hello</b>
	 * "[_]hello[_]" => <i>hello</i>
	 * "[~]hello[~]" => <u>hello</u>
	 * 
	 * Line breaks (\r\n|\n) are replaced by <br/>
	 * 
	 * @param input
	 * @return
	 */
	public static String formatMarkup(final String input) {
		StringBuffer sb = new StringBuffer();

		// The input is HTML-encoded before scanning, so typed tags come out as text and only the
		// markers below produce tags. The markers *, _ and ~ pass through the encoding unchanged.
		String tempInput = TextUtils.htmlEncode(input);
		
		int counter = 0;
		// number of closed markups; each one adds 5 characters to the output
		int tagCount = 0;
		String c;
		// bold
		int counterLastHeader1 = -1;
		// For each marker, counterLastHeaderN is the output index in sb of the still-open marker
		// (-1 when none), and isExpObetweenHeaderN says whether one is open. Together these pairs
		// are the scanner's whole state.
		boolean isExpObetweenHeader1 = false;

		// italic
		int counterLastHeader2 = -1;
		boolean isExpObetweenHeader2 = false;

		// underline
		int counterLastHeader3 = -1;
		boolean isExpObetweenHeader3 = false;
		try {
			// One input character is handled per pass. An opening marker is appended as itself and
			// its place is recorded; the matching closer replaces it with the tag and appends the
			// end tag. e.g. "*hi*" goes "*", "*h", "*hi", then index 0 becomes <b> and </b> is
			// appended, giving <b>hi</b>.
			while (counter < tempInput.length()) {
				c = String.valueOf(tempInput.charAt(counter));
				if (c.equals("*")) { // bold
					if (isExpObetweenHeader1) {
						// </b>
						if (String.valueOf(tempInput.charAt(counter)).equals(
								String.valueOf(tempInput.charAt(counter - 1)))) {
							// While a marker is open, the same marker can only directly follow the
							// opener itself, as in "**". It is then kept as a literal, the open
							// marker is cancelled, and both characters stay in the text.
							sb.append(c);
						} else {
							if (tagCount != 0 && counterLastHeader1 != 0) {
								// Other markers opened inside the span being closed are dropped
								// and stay as literal characters, so tags never overlap; in
								// "*a_b*" the _ remains text, giving <b>a_b</b>.
								if (counterLastHeader2 > 0 && counterLastHeader2 > counterLastHeader1) {
									counterLastHeader2 = -1;
									isExpObetweenHeader2 = false;
								}

								if (counterLastHeader3 > 0 && counterLastHeader3 > counterLastHeader1) {
									counterLastHeader3 = -1;
									isExpObetweenHeader3 = false;

								}

								sb.replace(counterLastHeader1, counterLastHeader1 + 1, "<b>");
								sb.append("</b>");

								if (counterLastHeader2 > counterLastHeader1) {
									counterLastHeader2 += 5;
								}

								if (counterLastHeader3 > counterLastHeader1) {
									counterLastHeader3 += 5;
								}
							} else {
								if (counterLastHeader2 > 0 && counterLastHeader2 > counterLastHeader1) {
									counterLastHeader2 = -1;
									isExpObetweenHeader2 = false;
								}

								if (counterLastHeader3 > 0 && counterLastHeader3 > counterLastHeader1) {
									counterLastHeader3 = -1;
									isExpObetweenHeader3 = false;
								}

								sb.replace(counterLastHeader1, counterLastHeader1 + 1, "<b>");
								sb.append("</b>");

								if (counterLastHeader2 > counterLastHeader1) {
									counterLastHeader2 += 5;
								}

								if (counterLastHeader3 > counterLastHeader1) {
									counterLastHeader3 += 5;
								}
							}
							tagCount++;
						}
						isExpObetweenHeader1 = false;
						counterLastHeader1 = -1;
					} else {
						sb.append(c);
						// The input index plus 5 per closed markup gives the marker's place in sb,
						// because closing turns one character into <b> (+2) and drops one for </b>
						// (+3). e.g. in "*a* *b*" the second * is at input 4 and output 4 + 5 = 9.
						counterLastHeader1 = tagCount * 5 + counter;
						isExpObetweenHeader1 = true;
					}
				} else if (c.equals("_")) { // italic
					if (isExpObetweenHeader2) {
						// </i>
						if (String.valueOf(tempInput.charAt(counter)).equals(
								String.valueOf(tempInput.charAt(counter - 1)))) {
							sb.append(c);
						} else {
							// An outer marker opened before the inner one keeps a valid index,
							// because insertions happen after it; "_*a*_" gives <i><b>a</b></i>.
							if (tagCount != 0 && counterLastHeader2 != 0) {
								if (counterLastHeader1 > 0 && counterLastHeader1 > counterLastHeader2) {
									counterLastHeader1 = -1;
									isExpObetweenHeader1 = false;
								}

								if (counterLastHeader3 > 0
										&& counterLastHeader3 > counterLastHeader2) {
									counterLastHeader3 = -1;
									isExpObetweenHeader3 = false;
								}

								sb.replace(counterLastHeader2, counterLastHeader2 + 1, "<i>");
								sb.append("</i>");

								if (counterLastHeader1 > counterLastHeader2) {
									counterLastHeader1 += 5;
								}

								if (counterLastHeader3 > counterLastHeader2) {
									counterLastHeader3 += 5;
								}

							} else {
								if (counterLastHeader1 > 0
										&& counterLastHeader1 > counterLastHeader2) {
									counterLastHeader1 = -1;
									isExpObetweenHeader1 = false;
								}

								if (counterLastHeader3 > 0
										&& counterLastHeader3 > counterLastHeader2) {
									counterLastHeader3 = -1;
									isExpObetweenHeader3 = false;
								}

								sb.replace(counterLastHeader2, counterLastHeader2 + 1, "<i>");
								sb.append("</i>");

								if (counterLastHeader1 > counterLastHeader2) {
									counterLastHeader1 += 5;
								}

								if (counterLastHeader3 > counterLastHeader2) {
									counterLastHeader3 += 5;
								}
							}
							tagCount++;
						}
						isExpObetweenHeader2 = false;
						counterLastHeader2 = -1;
					} else {
						sb.append(c);
						counterLastHeader2 = tagCount * 5 + counter;
						isExpObetweenHeader2 = true;
					}
				} else if (c.equals("~")) { // underline
					if (isExpObetweenHeader3) {
						// </u>
						if (String.valueOf(tempInput.charAt(counter)).equals(
								String.valueOf(tempInput.charAt(counter - 1)))) {
							sb.append(c);
						} else {
							if (tagCount != 0 && counterLastHeader3 != 0) {
								if (counterLastHeader1 > 0 && counterLastHeader1 > counterLastHeader3) {
									counterLastHeader1 = -1;
									isExpObetweenHeader1 = false;
								}

								if (counterLastHeader2 > 0 && counterLastHeader2 > counterLastHeader3) {
									counterLastHeader2 = -1;
									isExpObetweenHeader2 = false;
								}

								sb.replace(counterLastHeader3, counterLastHeader3 + 1, "<u>");
								sb.append("</u>");

								if (counterLastHeader1 > counterLastHeader3) {
									counterLastHeader1 += 5;
								}

								if (counterLastHeader2 > counterLastHeader3) {
									counterLastHeader2 += 5;
								}
							} else {
								if (counterLastHeader1 > 0 && counterLastHeader1 > counterLastHeader3) {
									counterLastHeader1 = -1;
									isExpObetweenHeader1 = false;
								}

								if (counterLastHeader2 > 0 && counterLastHeader2 > counterLastHeader3) {
									counterLastHeader2 = -1;
									isExpObetweenHeader2 = false;
								}

								sb.replace(counterLastHeader3, counterLastHeader3 + 1, "<u>");
								sb.append("</u>");

								if (counterLastHeader1 > counterLastHeader3) {
									counterLastHeader1 += 5;
								}

								if (counterLastHeader2 > counterLastHeader3) {
									counterLastHeader2 += 5;
								}
							}
							tagCount++;
						}
						isExpObetweenHeader3 = false;
						counterLastHeader3 = -1;
					} else {
						sb.append(c);
						counterLastHeader3 = tagCount * 5 + counter;
						isExpObetweenHeader3 = true;
					}
				} else {
					sb.append(c);
				}

				counter++;
			}
		} catch (Exception e) {
			// On any exception all formatting is dropped and the encoded input comes back without
			// even the <br/> conversion.
			return tempInput;
		}

		String html = sb.toString();
		// Newlines become <br/> only after all markup is resolved, so they never shift the
		// recorded marker indices.
		html = html.replaceAll("(\r\n|\n)", "<br/>");
		return html;
	}

	
	/**
	 * Same callid/confid layout as encodeP2pConvert under a mergecalls root, read back by the
	 * parseCallIds methods.
	 */
	public static String encodeMergeCalls(final String callId, final String confId) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<mergecalls>");
		buffer.append("<callid>").append(callId).append("</callid>");
		buffer.append("<confid>").append(confId).append("</confid>");
		buffer.append("</mergecalls>");

		return AppUtils.base64Encode(buffer.toString(), true);
	}

	/**
	 * Escapes the angle brackets of the input text and applies the styles.
	 * 
	 * @param text
	 * @param isBold
	 * @param isUnderLine
	 * @param isItalic 
	 * @return
	 */
	public static String applyEscapedStyles(String text, boolean isBold, boolean isUnderLine, boolean isItalic) {
		// Angle brackets become numeric character references before styling, so the text itself
		// cannot add tags; e.g. "a<b" becomes "a&#60;b".
		String html = text.replace("<", "&#60;");
		html = html.replace(">", "&#62;");

		return applyStyles(html, isBold, isUnderLine, isItalic);
	}
	

	
	/**
	 * Converts html string to text with markup
	 * @param html
	 * @return
	 */
	public static String htmlToMarkup(final String html) {
		// This reverses formatMarkup: open and close tags map to the same marker. &amp; is decoded
		// last so that an encoded "&amp;lt;" ends as "&lt;" and not "<".
		String strText = html.replaceAll("<b>", "*");
		strText = strText.replaceAll("</b>", "*");
		strText = strText.replaceAll("<i>", "_");
		strText = strText.replaceAll("</i>", "_");
		strText = strText.replaceAll("<u>", "~");
		strText = strText.replaceAll("</u>", "~");

		strText = strText.replaceAll("&quot;", "\"");

		strText = strText.replaceAll("&#39;", "'");
		strText = strText.replaceAll("&gt;", ">");
		strText = strText.replaceAll("&lt;", "<");
		strText = strText.replaceAll("&amp;", "&");

		return strText;
	}

	/**
	 * Builds the base64 encoded logout message for a device.
	 * @param deviceId
	 * @param msg
	 * @return
	 */
	public static String encodeLogout(final String deviceId, final String msg) {
		// The deviceid and whom tags are read back by parseDeviceAndWhom, and deviceid alone by
		// parseDeviceId.
		StringBuffer buffer = new StringBuffer();
		buffer.append("<logout>");
		buffer.append("<deviceid>").append(deviceId).append("</deviceid>");
		buffer.append("<whom>").append(msg).append("</whom>");
		buffer.append("</logout>");

		return AppUtils.base64Encode(buffer.toString(), true);
	}

	/**
	 * Returns true if the message is one of the special messages like<br>
	 * <li>mobile dial plan, shared contacts or shared location message<br>
	 * <li> Copy/Quote
	 * @param message
	 * @return
	 */
	public static boolean isSpecialMessage(final String message) {
		// The checks run in order and return at the first match; isQuote, the last one, needs a
		// non-null message.
		if (ChatManager.getInstance().isMobileDialPlan(message)) {
			return true;
		}

		if (ShareContact.isContactMessage(message)) {
			return true;
		}

		if (ShareLocation.isLocationMessage(message)) {
			return true;
		}

		if (isQuote(message)) {
			return true;
		}

		return false;
	}

	/**
	 * Decodes the payload and reads the callid and confid tags written by encodeP2pConvert,
	 * encodeP2pRecord and encodeMergeCalls. Index 0 holds the call id and index 1 the conference
	 * id. Any exception yields null instead of an array.
	 */
	public static String[] parseCallIds(String message) {
		try {
			String decodedMsg = AppUtils.base64Decode(message);
			String[] values = new String[2];
			values[0] = ValueParser.extractTagValue(decodedMsg, "callid");
			values[1] = ValueParser.extractTagValue(decodedMsg, "confid");

			return values;

		} catch (Exception e) {
		}
		return null;
	}

	
	/**
	 * this returns string[] callid and conferenceid
	 * 
	 * @param payLoad
	 * @return
	 */
	public static String[] parseCallIdsFromPayload(String payLoad) {
		// Same steps and result as parseCallIds: call id at index 0, conference id at index 1,
		// null on any exception.
		try {
			String decodedMsg = AppUtils.base64Decode(payLoad);
			String[] values = new String[2];
			values[0] = ValueParser.extractTagValue(decodedMsg, "callid");
			values[1] = ValueParser.extractTagValue(decodedMsg, "confid");

			return values;

		} catch (Exception e) {
		}
		return null;
	}

	
	/**
	 * this returns string[] callid and conferenceid
	 *
	 * @param payLoad
	 * @return
	 */
	public static String[] parseCallIdsFromBody(String payLoad) {
		// Same steps and result as parseCallIds.
		try {
			String decodedMsg = AppUtils.base64Decode(payLoad);
			String[] values = new String[2];
			values[0] = ValueParser.extractTagValue(decodedMsg, "callid");
			values[1] = ValueParser.extractTagValue(decodedMsg, "confid");

			return values;

		} catch (Exception e) {
		}

		return null;
	}


	/**
	 * Carries only the conference id, with no callid tag.
	 */
	public static String encodeP2pRecordEnd(final String confId) {
		final StringBuffer sb = new StringBuffer();
		sb.append("<p2precordend>");
		sb.append("<confid>").append(confId).append("</confid>");
		sb.append("</p2precordend>");

		return AppUtils.base64Encode(sb.toString(), true);
	}

	/**
	 * This function will parse base64 payload and return the device id and
	 * the "whom" value
	 * 
	 * @param payLoad
	 * @return
	 */
	public static String[] parseDeviceAndWhom(String payLoad) {
		// Reads back what encodeLogout writes: index 0 holds the device id and index 1 the whom
		// value. Unlike the call-id parsers it has no try block, so a decoding exception reaches
		// the caller.
		String decodedMsg = AppUtils.base64Decode(payLoad);

		String[] values = new String[2];
		values[0] = ValueParser.extractTagValue(decodedMsg, "deviceid");
		values[1] = ValueParser.extractTagValue(decodedMsg, "whom");

		return values;
	}

	
	/**
	 * The deviceid tag is what parseDeviceId reads after decoding.
	 */
	public static String encodePlayTone(final String deviceId) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<playtone>");
		buffer.append("<deviceid>").append(deviceId).append("</deviceid>");
		buffer.append("</playtone>");

		return AppUtils.base64Encode(buffer.toString(), true);
	}


	/**
	 * parse the payload to get device id
	 * 
	 * @param payLoad
	 * @return
	 */
	public static String parseDeviceId(String payLoad) {
		String decodedMsg = AppUtils.base64Decode(payLoad);
		String deviceId = ValueParser.extractTagValue(decodedMsg, "deviceid");
		return deviceId;
	}
	
	

	public static boolean isQuote(final String msg) {
		// startsWith on a null msg throws NullPointerException, so callers must pass a non-null
		// message.
		return msg.startsWith(quoteTag);
	}


	public static boolean isMyStatusReply(final String message)
	{
		return message.startsWith(myStatusReplyTag);
	}
	public static boolean isReply(final String message)
	{
		return message.startsWith(replyTag);
	}

	/**
	 * Always returns a ReplyInfo: an empty one when the message starts with neither tag.
	 * Exceptions are swallowed, so a failure in the chat-reply branch leaves a partly filled
	 * object.
	 */
	public static ChatData.ReplyInfo parseReply(final String message)
	{
		ChatData.ReplyInfo replyInfo = new ChatData.ReplyInfo();
		
		try
		{
			// check if it is a normal reply
			if (message.startsWith(replyTag)) {
				// replace removes every occurrence of the tag, not only the prefix.
				String replyInfoXml = message.replace(replyTag, "");
				
				String replyXml = ValueParser.extractTagValue(replyInfoXml, "reply");
			
				replyInfo.messageId = ValueParser.extractTagValue(replyXml, "id");
				replyInfo.type = ValueParser.extractTagValue(replyXml, "ftype");
				replyInfo.replyType = ChatData.ReplyType.fromString(ValueParser.extractTagValue(replyXml, "type"));
				replyInfo.timeSeconds = ValueParser.parseLong(ValueParser.extractTagValue(replyXml, "time"), -1L);
				replyInfo.fileName = ValueParser.extractTagValue(replyXml, "fname");
				
				// A reply carrying both uid and uname is read from those tags. Otherwise the
				// fromid/fromname/toid/toname layout that buildReplyXml writes is used.
				if((!TextUtils.isEmpty(ValueParser.extractTagValue(replyXml, "uid"))) && 
					(!TextUtils.isEmpty(ValueParser.extractTagValue(replyXml, "uname"))))
				{
					replyInfo.number = ValueParser.extractTagValue(replyXml, "uid");
					replyInfo.name = ValueParser.extractTagValue(replyXml, "uname");
				}
				else{
					replyInfo.number = ValueParser.extractTagValue(replyXml, "fromid");
					replyInfo.name = ValueParser.extractTagValue(replyXml, "fromname");
					replyInfo.recipientNumber = ValueParser.extractTagValue(replyXml, "toid");
					replyInfo.recipientName = ValueParser.extractTagValue(replyXml, "toname");
					
				}
				
				
				replyInfo.groupId = ValueParser.extractTagValue(replyXml, "gid");
				replyInfo.groupName = ValueParser.extractTagValue(replyXml, "gname");
				
				// A chat reply keeps its text in rmsg. The other layout has the text after
				// </reply>, and 8 is the length of "</reply>".
				if (!TextUtils.isEmpty(ValueParser.extractTagValue(replyXml, "rmsg"))) 
				{
					replyInfo.text = ValueParser.extractTagValue(replyXml, "rmsg");
				}
				else
				{
					replyInfo.text = replyInfoXml.substring(replyInfoXml.indexOf("</reply>") + 8);
				}
				
				replyInfo.isMine = MainActivity.isOwnAddress(replyInfo.number);

				// For an own message the conversation is found by the other party, so the
				// recipient number is used for the lookup when it is present.
				String senderId = replyInfo.number;
				if(replyInfo.isMine && !TextUtils.isEmpty(replyInfo.recipientNumber))
				{
					senderId = replyInfo.recipientNumber;
				}

				// get msg file path
				ChatData.ChatMessage replyItem = ChatManager.getInstance().findMessage(senderId, replyInfo.groupId, replyInfo.messageId);
				if(replyItem != null)
				{
					// A quoted message whose send or receive failed gets no file path.
					if((replyItem.messageStatus != ChatData.MessageStatus.ReceiveFailed) && 
							(replyItem.messageStatus != ChatData.MessageStatus.SendFailed))
					{
						replyInfo.filePath = ChatManager.getInstance().getMessageFilePath(replyItem);						
					}
				}

				if (!TextUtils.isEmpty(replyInfo.name)) 
				{
					// The color is picked from the name's hash; e.g. a hash of 7 with 5 colors
					// selects index 2, so the same name always gets the same color.
					int hash = Math.abs(replyInfo.name.hashCode());
					replyInfo.colorRes = AppUtils.colorResIds[hash % AppUtils.colorResIds.length];
				} 
				else 
				{
					replyInfo.colorRes = R.color.black;
				}
				
				// The office type comes from the file name's extension, which is set only in this
				// branch.
				replyInfo.docType = MediaStorage.getOfficeType(MediaStorage.getExtension(replyInfo.fileName));
			}
			
			
			else if(message.startsWith(myStatusReplyTag))
			{
				String myStatusReplyInfo = message.replace(myStatusReplyTag, "");

				String chatReplyXml = ValueParser.extractTagValue(myStatusReplyInfo, "reply");

				String replyMsgId = ValueParser.extractTagValue(chatReplyXml, "id");
				String replyMsgFileType = ValueParser.extractTagValue(chatReplyXml, "ftype");
				String replyMsgType = ValueParser.extractTagValue(chatReplyXml, "type");

				String replyMsgFilePath = ValueParser.extractTagValue(chatReplyXml, "fp");
				String replyMsgText = ValueParser.extractTagValue(chatReplyXml, "txt");

				String mobile = ValueParser.extractTagValue(chatReplyXml, "mob");

				// The status reply's own text follows </reply>, the layout buildReplyXml writes
				// for a status.
				String status = myStatusReplyInfo.substring(myStatusReplyInfo.indexOf("</reply>") + 8);
				
				// This replaces the instance created at the top, so a status reply's fields come
				// only from these constructor arguments.
				replyInfo = new ChatData.ReplyInfo(status, replyMsgFileType, null, replyMsgFilePath, replyMsgText, mobile, null, replyMsgId, ChatData.ReplyType.fromString(replyMsgType), 0L);
			}
		}
		catch(Exception e)
		{
		}
		return replyInfo;
	}

	/**
	 * Checks if the input message is a scheduled meeting notification.<br>
	 * Example: <br>
	 * ----- SCHEDULED MEETING ---------- <br>
	 * Title:[title]<br>
	 * Host: [admin name] <br>
	 * [MEETING TIME] <br>
	 * Start Time: [start time for starting the meeting] <br>
	 * End Time: [end time for ending the meeting]<br>
	 * ---------------------------<br>
	 * [base64 meeting xml]<br>
	 * ----------<br>
	 * 
	 * @param message
	 * @return
	 */
	public static boolean isScheduledMeeting(final String message) {
		// All four markers must be present; the header line includes MainActivity.getString2(2).
		String str = "----- " + MainActivity.getString2(2) + " SCHEDULED MEETING -----";
		if (message.contains(str) && message.contains("Title:") && message.contains("Host:")) {
			return message.contains("Start Time:");
		}

		return false;
	}
	
	/**
	 * Returns the "Meeting", which is decoded from the input message
	 * @param message
	 * @return
	 */
	public static ChatData.Meeting parseScheduledMeeting(final String message) {
		// split the message
		String[] splitMsg = message.split("----------");
		// The message is split on runs of ten dashes and must yield exactly two pieces. e.g.
		// "X----------Y" gives X and Y, and Y is base64-decoded into the meeting XML. String.split
		// drops trailing empty pieces, so a trailing separator does not count.
		if (splitMsg.length != 2) {
			return null;
		}

		String base64 = splitMsg[1];
		// decode base64 message
		String xml = AppUtils.base64Decode(base64);

		return ChatData.Meeting.fromXml(xml);
	}
	
	/**
	 * Parses the copy/quote message xml.
	 * 
	 * @param message
	 * @return
	 */
	public static ChatData.ShareInfo parseQuote(final String message) {
		try
		{
			// Three layouts are accepted in turn: the qmsg tags buildQuoteMessage writes, tags
			// spelled qMsg/user/rMsg, and a plain body.
			if(message.startsWith(quoteTag))
			{
				String tmpMsg = message.replace(quoteTag, "");
				
				ChatData.ShareInfo fwMsg = new ChatData.ShareInfo();
				String quoteXml = ValueParser.extractTagValue(tmpMsg, "quote");
				if(!TextUtils.isEmpty(quoteXml))
				{
					if(!TextUtils.isEmpty(ValueParser.extractTagValue(quoteXml, "qmsg")))
					{
						fwMsg.text = ValueParser.extractTagValue(quoteXml, "qmsg");
						// The sender name is taken from a user tag when present and otherwise from
						// uname.
						if(!TextUtils.isEmpty(ValueParser.extractTagValue(quoteXml, "user")))
						{
							fwMsg.senderName = ValueParser.extractTagValue(quoteXml, "user"); 
						}
						else
						{
							fwMsg.senderName = ValueParser.extractTagValue(quoteXml, "uname");
						}
						fwMsg.groupName = ValueParser.extractTagValue(quoteXml, "gname");
						fwMsg.groupId = ValueParser.extractTagValue(quoteXml, "gid");
						fwMsg.senderNumber = ValueParser.extractTagValue(quoteXml, "uid");
						fwMsg.timeMillis = ValueParser.parseLong(ValueParser.extractTagValue(quoteXml, "time"), -1L);
						fwMsg.previewText = ValueParser.extractTagValue(quoteXml, "rmsg");
					}
					else if(!TextUtils.isEmpty(ValueParser.extractTagValue(quoteXml, "qMsg")))
					{
						// This layout reads no group or sender number, so those fields stay unset.
						fwMsg.text = ValueParser.extractTagValue(quoteXml, "qMsg");
						fwMsg.senderName = ValueParser.extractTagValue(quoteXml, "user");
						fwMsg.timeMillis = ValueParser.parseLong(ValueParser.extractTagValue(quoteXml, "time"), -1L);
						fwMsg.previewText = ValueParser.extractTagValue(quoteXml, "rMsg");
					}
					else
					{
						// In the plain layout the last ten characters are the time and the rest
						// holds the text and sender on separate lines. e.g. "hello\nBob1234567890"
						// gives time 1234567890, text "hello" and sender "Bob". A body with no
						// newline throws, and the catch then returns null.
						String fwdMsgTmp = quoteXml.substring(quoteXml.length() - 10);
						fwMsg.timeMillis = ValueParser.parseLong(fwdMsgTmp, -1L);
						
						String fwdMsg = quoteXml.substring(0, quoteXml.length() - 10);
						String[] splitMsg = fwdMsg.split("\n");
						
						fwMsg.text = splitMsg[0];
						fwMsg.senderName = splitMsg[1];
						
						String rMessage = tmpMsg.substring(tmpMsg.indexOf("</quote>") + 8);
						fwMsg.previewText = rMessage;
					}
					// The html form is built from the parsed fields, so it always matches them.
					fwMsg.html = quoteToHtml(fwMsg);
					
					return fwMsg;
				}
			}
			
		}
		catch(Exception e)
		{
		}
		
		// Null is returned when the tag is missing, the quote body is empty, or parsing throws.
		return null;
	}
}
