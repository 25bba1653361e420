package com.pelvino.triton;

import android.graphics.Bitmap;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.MediaStorage;
import com.pelvino.triton.apputils.MessageUtils;
import com.pelvino.triton.apputils.ShareContact;
import com.pelvino.triton.apputils.ShareLocation;
import com.pelvino.triton.apputils.ValueParser;
import com.pelvino.triton.mystatus.MyStatusHelper;
import com.pelvino.tritonsdk.MOCA_CONTACT;
import com.pelvino.tritonsdk.MOCA_DIRECTION_STATUS;
import com.pelvino.tritonsdk.MOCA_FILE_INFO;
import com.pelvino.tritonsdk.MOCA_GROUP_CONTACT;
import com.pelvino.tritonsdk.MOCA_GROUP_ROLE;
import com.pelvino.tritonsdk.MOCA_IM;
import com.pelvino.tritonsdk.MOCA_LOGIN_USER;
import com.pelvino.tritonsdk.MOCA_SCHEDULE_MEETING;
import com.pelvino.tritonsdk.MOCA_USER_PRESENCE;
import com.pelvino.tritonsdk.Moca;
import com.pelvino.tritonsdk.MocaCommon;
import com.pelvino.tritonsdk.MocaSettings;
import com.mursal.R;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ChatData {
	public static SettingsRow selectedSetting;
	public static String selectedChatId;
	private static final String LOG_TAG = "e";
	/**
	 * Computed once, when the class is first loaded, from MainActivity.getSessionId(); a later
	 * change of that value does not reach this constant.
	 */
	public static final String defaultStatus = MainActivity.getSessionId();
	public static Parcelable pendingParcel = null;
	/**
	 * These selection and search fields are static, so there is one copy per process: every screen
	 * that reads or changes the selected contacts, groups, index, mode or search text sees the
	 * others' changes, and the values stay until some code resets them.
	 */
	public static List<String> selectedContacts = new ArrayList<String>();
	public static List<String> selectedGroups = new ArrayList<String>();
	public static int selectedIndex = -1;
	public static boolean isSelectionMode = false;
	public static String searchText = "";
	public static MOCA_USER_PRESENCE presence = null;
	/**
	 * Read by ChatMessage.deleteFiles: while true, clearing a message deletes its file and
	 * thumbnail even when force is false.
	 */
	public static boolean deleteFilesOnClear = false;
	/**
	 * The character count of the label, 14.
	 */
	private static final int COMPRESSED_LABEL_LENGTH = "compressed ms:".length();
	/**
	 * One static list per process, shared by every caller.
	 */
	public static ArrayList<String> pendingDeletions = new ArrayList<String>();

	/**
	 * A person, group or special list row (section headline, blast row, conference contact, number
	 * typed by the user). The MOCA constructors copy SDK records, and normalizeFields has to run
	 * before highlightedName, statusText, normalizedType or lastSeenText are shown, since those
	 * start empty.
	 */
	public static class Contact implements Serializable {
		// the number line with its role tags ("[You]", "[Admin]") in member lists
		public String label = "";
		// the second line shown under the name in contact lists
		public String subtitle = "";
		/**
		 * Only headline is set; mobileNo, displayName and the rest keep their defaults, so a
		 * headline row must not be treated as a contact to call or chat with.
		 */
		public static Contact createHeadline(String title) {
			Contact c = new Contact();
			c.headline = title;
			return c;
		}
		// a section title row in a contact list (not a contact): see createHeadline
		public String headline = "";
		// kept with a widget's saved contact: still active, or deleted since
		public boolean isActive = true;
		public boolean isDeleted = false;
		// the name comes from the user (address book or profile), not the bare number
		public boolean hasName = false;
		// size of the downloaded photo, read by loadPhotoInfo (-1 while unknown)
		public int imageWidth = -1;
		public int imageHeight = -1;
		/**
		 * With inJustDecodeBounds set, BitmapFactory reads just the image header, so no pixel data
		 * is loaded. When downloadPath does not name a decodable image, the platform reports -1
		 * for both sizes, which matches the "unknown" value the fields start with.
		 */
		public void loadPhotoInfo() {
			android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			android.graphics.BitmapFactory.decodeFile(downloadPath, options);
			imageWidth = options.outWidth;
			imageHeight = options.outHeight;
		}
		// the contact does not share when it was last seen
		public boolean hideLastSeen = false;
		// created by ChatManager for an unknown number (isTransient: only to show a chat)
		public boolean autoCreated = false;
		public boolean isTransient = false;
		// the temporary group id a group contact was created under, until the group exists
		public String provisionalId = "";
		// a message id the chat page scrolls to and highlights once when it opens
		public String pendingScrollId = "";
		// what a reply opened from elsewhere answers, e.g. "replyftid::<message id>"
		public String replyTarget = "";
		// what the chat screen should start with when opened: "filetransfer", "docshare" or ""
		public String pendingAction = "";
		// a whiteboard was opened with this contact from a call
		public boolean wbOpened = false;
		// a number dialled on the phone network
		public String network = "";
		public boolean pstn = false;
		// the contact made for a live conference (ChatManager.getContactForSession)
		public boolean isConference = false;
		// a bundled picture to show instead of the photo; -1 for none
		public int iconRes = -1;
		public String groupId = "";
		public boolean isGroup = false;
		// the group chat MainActivity.openChat opened this contact's chat for (null for a one-to-one chat)
		public String chatKey = null;

		public Contact() {}

		/**
		 * Copies an SDK contact. isCallable needs both the Registered state and a contact that is
		 * not disabled; a contact that blocked us (iAmBlocked) keeps downloadPath empty, so no
		 * downloaded photo of it is shown.
		 */
		public Contact(MOCA_CONTACT mocaContact) {
			displayName = mocaContact.displayName;
			mobileNo = mocaContact.mobileNo;
			did = mocaContact.did;
			extn = mocaContact.extn;
			email = mocaContact.email;

			// Expects mobileNo in user@domain form: asArr[1] is the domain part. The contact
			// counts as external when that domain differs from the session's, e.g. "1001@a" with
			// session domain "b" gives isExternal true.
			String asArr[] = mocaContact.mobileNo.split("@");
			isExternal = !MainActivity.session.domain.equals(asArr[1]);

			type = mocaContact.type;
			if(!mocaContact.iAmBlocked) {
				downloadPath = mocaContact.downloadPath;
			}
			photoUri = mocaContact.photoUri;
			contactDisabled = mocaContact.isDisabled;
			isCallable = mocaContact.state == MocaCommon.RegistrationState.Registered && !mocaContact.isDisabled;
			isAbContact = mocaContact.isAbContact;
			isBlocked = mocaContact.isBlocked;
			presence = mocaContact.presence;
			statusMsg = mocaContact.statusMsg;
			lastSeenAt = mocaContact.lastSeenAt;
			iAmBlocked = mocaContact.iAmBlocked;
		}

		/**
		 * Copies an SDK group record: the group name becomes displayName, its picture becomes
		 * downloadPath, and groupDisabled is the inverse of the SDK's isEnabled.
		 */
		public Contact(MOCA_GROUP_CONTACT mocaGroupContact) {
			displayName = mocaGroupContact.groupName;
			mobileNo = mocaGroupContact.mobileNo;
			downloadPath = mocaGroupContact.picturePath;
			historyOn = mocaGroupContact.historyOn;
			groupDisabled = !mocaGroupContact.isEnabled;
			role = mocaGroupContact.role;
		}

		/**
		 * Builds a contact for the logged-in user: the number is the full login id and presence is
		 * the session presence turned into text. The flag chooses between the session display name
		 * and the translated word "You".
		 */
		public static Contact self(boolean useLoginUserDisplayName) {
			Contact c = new Contact();
			c.mobileNo = MainActivity.session.getLoginId();
			c.displayName = useLoginUserDisplayName ? MainActivity.session.displayName :
					LanguageUtils.passThrough("V394", "You");
			c.presence = ""+MainActivity.session.presence;
			return c;
		}

		/**
		 * Puts the same key into searchKey, mobileNo and displayName, so the row shows and matches
		 * by that raw key until real data replaces it.
		 */
		public static Contact forKey(String key) {
			Contact c = new Contact();
			c.searchKey = key;
			c.mobileNo = key;
			c.displayName = key;
			return c;
		}

		/**
		 * Fills exactly what isBlastContact tests: the own login id as number, isBlastFlag set and
		 * the exact name "Blast message". highlightedName is set too because normalizeFields may
		 * not run for this row.
		 */
		public static Contact blastContact() {
			Contact c = new Contact();
			c.mobileNo = MainActivity.session.getLoginId();
			c.displayName = "Blast message";
			c.highlightedName = "Blast message";
			c.isBlastFlag = true;
			return c;
		}

		@Override
		public String toString() {
			return "";
		}

		public String lookupKey;
		public String lookupValue;
		public long lastSync = -1;
		public String displayName = "";
		public String mobileNo = "";
		public String sortKey = "";
		public String type = "";
		private String category = "";
		public String photoUri ="";
		public String downloadPath = "";
		public int sortIndex = -1;
		public String email = "";
		public String did = "";
		public String extn = "";
		public boolean isSelf = false;
		public boolean isFavorite = false;
		public boolean historyOn = false;
		public String note = "";
		public String presence = "";
		public String statusMsg = "";
		public long lastSeenAt;
		public String lastSeenText= "";
		public boolean isAbContact;
		public boolean isBlocked;
		public boolean iAmBlocked;
		public MOCA_GROUP_ROLE role = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT;

		public String alias = "";
		public String searchKey = "";
		public String highlightedName = "";
		public String statusText = "";
		public String normalizedType = "";
		public String groupLabel = "";
		public boolean isVisible = true;
		public boolean groupDisabled = false;
		public boolean contactDisabled = false;
		public boolean isHiddenFlag = false;
		public boolean isBlastFlag = false;
		public boolean isExternal = false;
		public boolean isCallable = false;
		public int rank = -1;

		/**
		 * The numbers of the contact with their types, as PhoneEntry pairs copied from the SDK.
		 */
		public List<PhoneEntry> phones = new ArrayList<>();

		/**
		 * Prepares the display fields in one pass: an empty name falls back to the number,
		 * highlightedName is reset to the plain name (dropping any earlier search highlight), the
		 * status message is copied, the type is lower-cased, and the last-seen time is formatted.
		 */
		public void normalizeFields() {
			if(TextUtils.isEmpty(displayName)) {
				displayName = mobileNo;
			}
			highlightedName = displayName;
			statusText = !TextUtils.isEmpty(statusMsg) ? statusMsg : "";

			String t;
			if(!TextUtils.isEmpty(type)) {
				t = type.toLowerCase();
			} else {
				// An empty type gets the translated word "mobile", which is written back into type
				// as well as normalizedType.
				t = LanguageUtils.passThrough("V181", "mobile");
				type = t;
			}
			normalizedType = t;

			// The SDK can deliver the text "null"; turning it into a real null keeps code that
			// tests photoUri for null from loading a file called "null".
			if(photoUri != null && photoUri.equals("null")) {
				photoUri = null;
			}

			// Formatted from lastSeenAt on each call, so it goes stale until this method runs
			// again.
			lastSeenText = AppUtils.formatRelativeTime(lastSeenAt);
		}

		/**
		 * A null presence counts as changed when s is not null; otherwise the result is plain
		 * string inequality.
		 */
		public boolean isStatusChanged(String s) {
			if(presence == null && s != null) {
				return true;
			}
			return !presence.equals(s);
		}

		/**
		 * Search test for contact lists. A null, empty or blank query never matches. The number is
		 * tested first as a case-sensitive substring and leaves highlightedName untouched; the
		 * name is lower-cased before the test but the query is not, so callers must pass it
		 * lower-cased. When updateDisplayName is true, a name match also rewrites highlightedName.
		 */
		public boolean matches(String query, boolean updateDisplayName) {
			if(query == null || query.trim().length() == 0) {
				return false;
			}

			if(mobileNo != null && mobileNo.contains(query)) {
				return true;
			}

			if(displayName != null) {
				if(displayName.toLowerCase().contains(query)) {
					if(updateDisplayName) {
						highlightedName = AppUtils.highlight(displayName, query);
					}
					return true;
				}

				String[] tokens = displayName.toLowerCase().split(" ");
				for(String s : tokens) {
					if(s.startsWith(query)) {
						if(updateDisplayName) {
							highlightedName = AppUtils.highlight(displayName, query);
						}
						return true;
					}

				}

			}
			return false;
		}

		/**
		 * Address-book contacts are shown whatever their flags; any other contact is hidden when
		 * it is the blast row or flagged hidden.
		 */
		public boolean isContactVisible() {
			if(isAbContact) {
				return true;
			}
			return !(isBlastFlag || isHiddenFlag);
		}

		/**
		 * Sort key for presence, lower for more available; Locale.ROOT folds case the same way on
		 * every device, so "Online" and "ONLINE" both give 1 and anything unknown gives 4.
		 */
		public int getPresenceRank() {
			// online > busy > away > default: others
			switch(presence.toLowerCase(Locale.ROOT)) {
				case "online":
					return 1;

				case "busy":
					return 2;

				case "away":
					return 3;
			}
			return 4;
		}

		public void setCategory(String cat) {
			category = cat;
		}

		/**
		 * Recognises the row built by blastContact: the number must be an own address, the blast
		 * flag set and the name exactly "Blast message". Any other contact gives false.
		 */
		public boolean isBlastContact() {
			if(MainActivity.isOwnAddress(mobileNo) && displayName != null) {
				return isBlastFlag && displayName.equals("Blast message");
			}
			return false;
		}

		/**
		 * category is private and only changed through setCategory; both tests need an exact,
		 * case-sensitive match and give false while it is empty.
		 */
		public boolean isPersonalDevice() {
			return !TextUtils.isEmpty(category) && category.equals("personal");
		}

		public boolean isDeviceContact() {
			return !TextUtils.isEmpty(category) && category.equals("device");
		}

		/**
		 * An immutable type and number pair copied from the SDK's PhoneInfo.
		 */
		public static class PhoneEntry implements Serializable {

			public PhoneEntry(MocaSettings.PhoneInfo info) {
				type = info.type;
				number = info.number;
			}

			public final String type;
			public final String number;
		}
	}

	/**
	 * One media item in a gallery grid or shared-item viewer, pointing back to its ChatMessage and
	 * holding both a local and a remote path for the same content.
	 */
	public static class AttachmentItem {
		// a scribble is stored for it, so it is drawn by the scribble pad
		public boolean local = false;
		// the text shown with the item: the month header in the gallery grid, or the message text
		public String caption;
		// the cell's place in its gallery row since the last month header
		public int rowIndex = 0;
		// when the message carrying it was sent, in milliseconds
		public long timestamp;
		public boolean starred = false;
		public int position = -1;
		public ChatMessage message;
		public AttachmentType type = AttachmentType.None;
		public boolean loaded = false;
		public ImageView thumbView;
		public boolean selected = false;
		public String id;
		public String name;
		public String thumbPath;
		public String remotePath;
		public String localPath;
		public String mime;
		public long size;

		/**
		 * Prefers the local copy while it is still a readable file, and otherwise falls back to
		 * the remote path, which may itself be null.
		 */
		public String pickPath() {
			return MediaStorage.isReadableFile(localPath) ? localPath : remotePath;
		}

		@Override
		public String toString() {
			return "";
		}
	}

	public enum AttachmentType {
		None,
		All,
		Image,
		Audio,
		Video,
		DocShare,
		Other
	}

	public enum ReplyType {
		None,
		MyStatus,
		Reply,
		Quote;

		/**
		 * Matches the exact constant name, case-sensitive: "Quote" gives Quote, "quote" or an
		 * empty or null string gives None.
		 */
		public static ReplyType fromString(String str) {
			if(!TextUtils.isEmpty(str)) {
				for(ReplyType r : values()) {
					if(r.toString().equals(str)) {
						return r;
					}
				}
			}
			return None;
		}
	}

	/**
	 * An immutable pair of two values of any types.
	 */
	public static class Pair2<F, S> {
		public final F first;
		public final S second;

		public Pair2(F a, S b) {
			this.first = a;
			this.second = b;
		}

		@Override
		public String toString() {
			return "";
		}
	}

	/**
	 * What a reply points at: the quoted message's text, file and sender, the reply kind, and a
	 * colour for the sender's name. senderLabel and timeText stay unset until
	 * ChatMessage.refreshDisplay fills them.
	 */
	public static class ReplyInfo {
		public String type = "";
		public String text = "";
		public String filePath = "";
		public String fileName = "";
		public String gid = "";
		public String number = "";
		public String name = "";
		public String recipientNumber = "";
		public String recipientName = "";
		public String groupId = "";
		public String groupName = "";
		public boolean isMine = false;
		public String senderLabel;
		public String messageId = "";
		public String timeText;
		public long timeSeconds = 0;
		public int colorRes = R.color.black;
		public ReplyType replyType = ReplyType.None;
		public DocumentType docType = DocumentType.None;

		public ReplyInfo() {
		}

		/**
		 * Builds a reply to a chat message. It reads msg.fileInfo.name, so it expects a message
		 * that carries file info; the file path comes from ChatManager and the document type from
		 * the file's extension.
		 */
		public ReplyInfo(String replyText, ChatMessage msg, Contact group) {
			text = replyText;
			type = msg.type.toString();
			fileName = msg.fileInfo.name;
			filePath = ChatManager.getInstance().getMessageFilePath(msg);
			docType = MediaStorage.getOfficeType(MediaStorage.getExtension(fileName));
			gid = "";
			messageId = msg.id;
			replyType = ReplyType.Reply;
			groupId = msg.isGroup ? msg.gid : "";
			groupName = msg.isGroup ? group.displayName : "";

			isMine = msg.isMine;
			// name and number always hold the quoted message's sender: for our own message that is
			// the session user and the peer becomes the recipient; for a received message the two
			// are swapped.
			if(isMine) {
				name = MainActivity.session.displayName;
				number = MainActivity.session.mobileNo;
				recipientName = msg.name;
				recipientNumber = msg.number;
			} else {
				recipientName = MainActivity.session.displayName;
				recipientNumber = MainActivity.session.mobileNo;
				name = msg.name;
				number = msg.number;
			}
			// Stored in seconds; refreshDisplay multiplies by 1000 again before formatting.
			timeSeconds = msg.time / 1000;

			// The name's hash picks one colour from the palette, so the same name always gets the
			// same colour; e.g. a hash of 17 with 8 colours picks index 1.
			if(!TextUtils.isEmpty(name)) {
				int hash = Math.abs(name.hashCode());
				colorRes = AppUtils.colorResIds[hash % AppUtils.colorResIds.length];
			} else {
				colorRes = R.color.black;
			}
		}

		/**
		 * Builds a reply from fields already parsed out of a reply message. The sender's number
		 * serves as both name and number, group fields are cleared, and isMine is worked out from
		 * that number.
		 */
		public ReplyInfo(String replyTxt, String replyType, String replyFileName, String replyFilePath,
		                 String replyGid, String replyNumber, String replyDocType, String replyMessageId,
		                 ReplyType m, long time) {
			text = replyTxt;
			type = replyType;
			fileName = replyFileName;
			filePath = replyFilePath;
			gid = replyGid;
			messageId = replyMessageId;
			this.replyType = m;
			timeSeconds = time;

			// A My Status reply without a file path is pointed at the status image in the docs
			// folder: the thumbnail file when it can be read, otherwise the full image path, which
			// is not checked for existence.
			if(TextUtils.isEmpty(filePath) && m == ReplyType.MyStatus) {
				if(MediaStorage.isReadableFile(MediaStorage.getDocsDir() + "mystatus" + replyMessageId +
						"_thumbnail.jpg")) {
					filePath = MediaStorage.getDocsDir() + "mystatus" + replyMessageId + "_thumbnail.jpg";
				} else {
					filePath = MediaStorage.getDocsDir() + "mystatus" + replyMessageId + ".jpg";
				}
			}

			name = replyNumber;
			groupId = "";
			groupName = "";
			number = replyNumber;
			docType = MediaStorage.getOfficeType(MediaStorage.getExtension(fileName));
			isMine = MainActivity.isOwnAddress(replyNumber);

			// name equals replyNumber here, so hashing the number gives the same colour the first
			// constructor would give for that name.
			if(!TextUtils.isEmpty(name)) {
				int hash = Math.abs(replyNumber.hashCode());
				colorRes = AppUtils.colorResIds[hash % AppUtils.colorResIds.length];
			} else {
				colorRes = R.color.black;
			}
		}

		/**
		 * Delegates the parsing to MessageUtils.parseReply; the callers in this file check the
		 * result for null before using it.
		 */
		public static ReplyInfo fromMessage(String message) {
			return MessageUtils.parseReply(message);
		}

		@Override
		public String toString() {
			return "";
		}
	}

	/**
	 * A quote of another message kept with the message that quotes it; timeText and senderLabel
	 * are filled by ChatMessage.refreshDisplay.
	 */
	public static class ShareInfo {
		// the group the quoted message was sent in (empty for a 1:1 chat), and the quote as HTML
		public String groupId = "";
		public String groupName = "";
		public String html = "";
		public String messageId;
		public String senderId;
		public String senderNumber;
		public String senderName;
		public String text;
		public long timeMillis;
		public String previewText;
		public String fileName;
		public String timeText;
		public String senderLabel;

		@Override
		public String toString() {
			return "";
		}
	}

	/**
	 * A chat message as the chat screens show it. The SDK constructor maps types and statuses and
	 * marks recalled or stale failed files; refreshType then detects stickers, locations, shared
	 * contacts, quotes and replies in the text, and refreshDisplay fills the display strings.
	 * message is what is shown and may be replaced by notices or reply text, while rawMessage
	 * keeps the SDK's text.
	 */
	public static class ChatMessage implements Serializable {
		// whether the text holds a link: -1 not yet checked, 0 no, 1 yes
		public int linkState = -1;
		// the text is shown as HTML (e.g. a scheduled meeting invite)
		public boolean richText = false;
		public boolean meetingInvite = false;
		// text styles applied when the text is shown
		public boolean bold = false;
		public boolean italic = false;
		public boolean underline = false;
		// the users who liked or disliked the message
		public ArrayList<String> likes = new ArrayList<String>();
		public ArrayList<String> dislikes = new ArrayList<String>();
		// the name of the group a group message was sent in
		public String groupName = "";
		// the sender's status text, shown with starred messages
		public String senderStatus = "";
		// sent by a blocked contact
		public boolean blocked = false;
		public String id = "";
		public String name = "";
		public String number = "";
		public String gid = "";
		public boolean isGroup = false;
		public boolean isRead = false;
		public boolean edited = false;
		public boolean recalled = false;
		public boolean fileUnavailable = false;
		public boolean hidden = false;
		public String rawMessage = "";
		public String message = "";
		public com.pelvino.triton.ChatData.ShareInfo quote = null;
		private String statusKey = "";
		public Bitmap preview = null;
		public long time = -1;
		public ArrayList<ChatMessage> subMessages = new ArrayList<ChatMessage>();
		public ArrayList<String> deliveredTo = new ArrayList<String>();
		public ArrayList<String> readBy = new ArrayList<String>();
		public ArrayList<String> mentions = new ArrayList<String>();
		public boolean isMine = true;
		public boolean compressed = false;
		public MessageType type = MessageType.Msg;
		public MocaSettings.ReviewStatus reviewStatus = MocaSettings.ReviewStatus.None;
		public MessageStatus messageStatus = MessageStatus.None;
		public String ttl = "";
		public boolean starred = false;
		public String photoUri = "";
		public String basePath = "";
		public FileInfo fileInfo = null;
		public PresentationSession presentation = null;
		public com.pelvino.triton.drawing.Sticker sticker = null;
		public ShareLocation location = null;
		public ShareContact contact = null;
		public ReplyInfo reply = null;
		public boolean clubbed = false;
		public boolean pinned = false;
		public boolean flagged = false;
		public String displayName = "";
		public String previewText = "";
		public String timeText = "";
		public String searchBody = "";
		public boolean selected = false;
		public boolean highlighted = false;
		public int replyIndex = -1;
		public int viewIndex = -1;
		public String text;

		/**
		 * A date separator row: the text is the formatted date, the type is Info, and time keeps
		 * its default -1.
		 */
		public static ChatMessage systemNotice(long time) {
			ChatMessage m = new ChatMessage();
			m.message = AppUtils.formatChatDate(time, true);
			m.type = MessageType.Info;
			return m;
		}

		/**
		 * An Info row carrying the given time so that it sorts among the messages at that point.
		 */
		protected static ChatMessage encryptionNotice(long sortTime) {
			ChatMessage m = new ChatMessage();

			m.time = sortTime;
			m.type = MessageType.Info;
			m.message = LanguageUtils.passThrough("", "Messages to this chat and call are " +
					"secured with end-to-end encryption");
			return m;
		}

		public ChatMessage() { }
		/**
		 * Maps one SDK instant message. The order matters: the recall check picks the shown text,
		 * the type switch may then call refreshType on that text, the status switch is followed by
		 * the read and stale-file rules, and only file-like types get a FileInfo.
		 */
		public ChatMessage(MOCA_IM mocaIM) {
			id = mocaIM.imId;
			gid = mocaIM.gid;
			isGroup = !TextUtils.isEmpty(gid);
			number = mocaIM.mobileno;
			time = mocaIM.time;
			ttl = mocaIM.ttl;
			starred = mocaIM.isStarred;
			// The SDK marks received messages; everything else is treated as sent by this user.
			isMine = !mocaIM.isReceived;
			edited = mocaIM.isEdited;
			recalled = !TextUtils.isEmpty(mocaIM.recall);
			fileUnavailable = false;
			reviewStatus = mocaIM.reviewStatus;

			// A recalled message shows a translated notice worded for sender or receiver;
			// compressed is cleared because the notice is plain text and must not be passed to
			// decompress.
			if(recalled) {
				message = LanguageUtils.passThrough(isMine ? "V481" : "V480", isMine ?
						"You have deleted this message" : "This message has been deleted");
				compressed = false;

			} else {
				compressed = mocaIM.isCompressed;
				message = mocaIM.message;
			}

			// Kept unchanged even when message was replaced by the recall notice.
			rawMessage = mocaIM.message;

			switch(mocaIM.type) {
				case Text:
					// type is still the default Msg here, which is the only type refreshType
					// analyses, so text messages can become stickers, locations, shared contacts,
					// quotes or replies.
					refreshType(false);
					break;

				case Picture:
					type = MessageType.FtImage;
					break;

				case Audio:
					type = MessageType.FtAudio;
					break;

				case Video:
					type = MessageType.FtVideo;
					break;

				case DocShare:
					type = MessageType.DocShare;
					// The presentation's primary user is the login id for our own doc share and
					// the sender's number for a received one.
					presentation = new PresentationSession(id, gid, isMine ? MainActivity.session.getLoginId() :
							number);
					break;

				case File:
					type = MessageType.FtFile;
					break;

				case UiError:
					type = MessageType.Error;
					break;

				case UiInfo:
					type = MessageType.Info;
					break;

				default:
					type = MessageType.None;
					break;
			}

			switch(mocaIM.status) {
				case Queued:
					messageStatus = MessageStatus.Queued;
					break;

				case Sending:
					messageStatus = MessageStatus.Sending;
					break;

				case Sent:
					messageStatus = MessageStatus.Sent;
					break;

				case Delivered:
					messageStatus = MessageStatus.Delivered;
					break;

				case Received:
					messageStatus = MessageStatus.Received;
					break;

				case Read:
					messageStatus = MessageStatus.Read;
					break;

				case UiFailed:
					messageStatus = MessageStatus.SendFailed;
					break;

				case UiCancelled:
					// A cancelled transfer counts as a failed send for our own message and as a
					// failed receive for one from a peer.
					messageStatus = isMine ? MessageStatus.SendFailed :
							MessageStatus.ReceiveFailed;
					break;

				default:
					messageStatus = MessageStatus.None;
					break;
			}

			// Received messages already read on this device show as read
			if(!isMine && mocaIM.localStatus == MOCA_DIRECTION_STATUS.Read) {
				messageStatus = MessageStatus.Read;
			}

			// Files that failed to send are marked unavailable after 3 days
			if(isFileType() && messageStatus == MessageStatus.SendFailed) {
				if(AppUtils.daysBetween(time, System.currentTimeMillis()) > 3) {
					message = LanguageUtils.passThrough("", "File is not available");
					fileUnavailable = true;
					compressed = false;
				}
			}

			// Only file-like types get a FileInfo, even when the SDK supplies one; a missing
			// thumbnail path is filled from MediaStorage's default for this type and message id.
			if(mocaIM.fileInfo != null) {
				switch(type) {
					case FtImage:
					case FtAudio:
					case FtVideo:
					case FtFile:
					case DocShare:
						fileInfo = new FileInfo(mocaIM.fileInfo);
						if(TextUtils.isEmpty(fileInfo.thumbnailPath)) {
							fileInfo.thumbnailPath = MediaStorage.getThumbnailPath(type, id);
						}
						break;
				}
			}
		}

		/**
		 * Copies another message field by field. Reference fields (quote, reply, fileInfo,
		 * presentation, sticker, location, contact) are shared with the original, not cloned,
		 * while the lists such as deliveredTo, readBy, likes and mentions and the display strings
		 * start empty in the copy.
		 */
		public ChatMessage(ChatMessage other) {
			id = other.id;
			gid = other.gid;
			isGroup = other.isGroup;
			name = other.name;
			number = other.number;
			compressed = other.compressed;
			message = other.message;
			rawMessage = other.rawMessage;
			quote = other.quote;
			reply = other.reply;
			time = other.time;
			isMine = other.isMine;
			edited = other.edited;
			type = other.type;
			messageStatus = other.messageStatus;
			reviewStatus = other.reviewStatus;
			recalled = other.recalled;
			fileUnavailable = other.fileUnavailable;
			ttl = other.ttl;
			fileInfo = other.fileInfo;
			presentation = other.presentation;
			sticker = other.sticker;
			location = other.location;
			contact = other.contact;
			starred = other.starred;
			statusKey = other.statusKey;
			replyIndex = other.replyIndex;
			text = other.text;
			clubbed = other.clubbed;
			flagged = other.flagged;
			pinned = other.pinned;

			// A plain text copy parses a quote or reply the original had not parsed yet; a parsed
			// reply replaces message with just the reply text.
			if(type == com.pelvino.triton.ChatData.MessageType.Msg) {
				if(MessageUtils.isQuote(message) && quote == null) {
					quote = MessageUtils.parseQuote(message);
				} else if((MessageUtils.isReply(message) || MessageUtils.isMyStatusReply(message)) && reply == null) {
					reply = ReplyInfo.fromMessage(message);
					if(reply != null) {
						message = reply.text;
					}
				}
			}
		}

		/**
		 * Fills the strings a chat row shows. An empty name falls back to the number; time text is
		 * formatted only when there is message text, so an empty message leaves both preview and
		 * time empty.
		 */
		public void refreshDisplay() {
			if(TextUtils.isEmpty(name)) {
				name = number;
			}
			displayName = name;
			if(!TextUtils.isEmpty(message)) {
				previewText = message;
				timeText = AppUtils.formatChatDate(time, false);
			} else {
				previewText = "";
				timeText = "";
			}

			if(quote != null) {
				quote.timeText = AppUtils.formatDateTime(quote.timeMillis);
				// Our own quoted messages are labelled "You"; others show the quoted sender's
				// name.
				quote.senderLabel = !TextUtils.isEmpty(quote.senderNumber) && MainActivity.isOwnAddress(
						quote.senderNumber) ? "You" : quote.senderName;
			}

			if(reply != null) {
				// Only a reply with a known time gets its time text and sender label; reply times
				// are stored in seconds.
				if(reply.timeSeconds != 0) {
					reply.timeText = AppUtils.formatDateTime(reply.timeSeconds * 1000);
					reply.senderLabel = !TextUtils.isEmpty(reply.number) && MainActivity.isOwnAddress(reply.number) ? "You" : reply.name;
				}
			}

			// A message with a time-to-live gets " *" after its time, e.g. "10:42" becomes "10:42
			// *".
			if(!TextUtils.isEmpty(ttl)) {
				timeText += " *";
			}

			if(fileInfo != null) {
				// A size below 1 is read from the file on disk each time this runs.
				if(fileInfo.size < 1) {
					fileInfo.size = MediaStorage.getFileSize(fileInfo.path);
				}
			}
		}

		/**
		 * A null contact leaves the message unchanged; otherwise the number, name, photo and
		 * download folder all come from the contact.
		 */
		public void applyContact(ChatData.Contact contact) {
			if(contact != null) {
				number = contact.mobileNo;
				name = contact.displayName;
				photoUri = contact.photoUri;
				basePath = contact.downloadPath;
			}
		}

		public void setStatus(String key) {
			statusKey = key;
		}

		/**
		 * Replaces both receipt lists with copies of the given lists; an empty input list leaves
		 * the matching list empty. Both lists must be non-null.
		 */
		public void setReceipts(List<String> deliveredList, List<String> readList) {
			if (deliveredTo.size() != 0) {
				deliveredTo.clear();
			}
			if (readBy.size() != 0) {
				readBy.clear();
			}
			if (deliveredTo.size() == 0) {
				if (deliveredTo.size() != deliveredList.size()) {
					deliveredTo.addAll(deliveredList);
				}
			}
			if (readBy.size() == 0) {
				if (readBy.size() != readList.size()) {
					readBy.addAll(readList);
				}
			}
		}

		/**
		 * Detects what a Msg-type text really holds. initial true returns at once without any
		 * change. The parsers run in a fixed order (sticker path, location, shared contact, then
		 * quote or reply), and the first non-null result sets the type, so a text two parsers
		 * would accept becomes the earlier kind.
		 */
		public void refreshType(boolean initial) {
			if(initial) {
				return;
			}

			switch(type) {
				case Msg:
					sticker = com.pelvino.triton.drawing.Sticker.fromPath(message);
					if(sticker != null) {
						type = MessageType.Sticker;
					} else {
						location = ShareLocation.fromMessage(message);
						if(location != null) {
							type = MessageType.ShareLocation;
						} else {
							contact = ShareContact.fromMessage(message);
							if(contact != null) {
								type = MessageType.ShareContact;
							} else {

								type = MessageType.Msg;
								if(MessageUtils.isQuote(message)) {
									this.quote = MessageUtils.parseQuote(message);
								} else if(MessageUtils.isReply(message) || MessageUtils.isMyStatusReply(message)) {
									// A reply is parsed only once; after parsing, message holds
									// just the reply text, which would not parse as a reply a
									// second time.
									if(reply == null) {
										reply = ReplyInfo.fromMessage(message);
										if(reply != null) {
											message = reply.text;
										}
									}
								}
							}
						}
					}
					break;
			}

			// Files that failed to send are marked unavailable after 7 days
			if(isFileType() && messageStatus == MessageStatus.SendFailed) {
				if(AppUtils.daysBetween(time, System.currentTimeMillis()) > 7) {
					message = LanguageUtils.passThrough("", "File is not available");
					fileUnavailable = true;
				}
			}
		}

		/**
		 * Search test for message search. Empty queries, hidden, recalled, info and file messages
		 * and sticker paths never match. The body test reads the lower-cased searchBody, which
		 * starts empty and must be filled by the caller; the number is tested as a prefix; the
		 * name is tested word by word. The query is not lower-cased here, so callers pass it
		 * lower-cased.
		 */
		public boolean matchesQuery(String query, boolean updateDisplay) {
			if(query == null || query.trim().length() == 0 || hidden || recalled ||
					isInfoType() || isFileType() || com.pelvino.triton.drawing.Sticker.isStickerPath(message)) {
				return false;
			}

			if(message != null && searchBody.toLowerCase().contains(query)) {
				if(updateDisplay) {
					previewText = AppUtils.highlight(searchBody, query);
				}
				return true;
			}

			if(number != null && number.toLowerCase().startsWith(query)) {
				return true;
			}

			if(name != null) {
				String[] tokens = name.toLowerCase().split(" ");
				for(String s : tokens) {
					if(s.startsWith(query)) {
						if(updateDisplay) {
							displayName = AppUtils.highlight(name, query);
						}
						return true;
					}

				}
			}

			return false;
		}

		/**
		 * Like matchesQuery, but Info and Error rows may match, and the highlight is always
		 * rewritten with highlightMatches instead of depending on a flag.
		 */
		public boolean matchesFilter(String query) {
			if(query == null || query.trim().length() == 0 || hidden || recalled ||
					isFileType() || com.pelvino.triton.drawing.Sticker.isStickerPath(message)) {
				return false;
			}

			if(message != null && searchBody.toLowerCase().contains(query)) {
				previewText = AppUtils.highlightMatches(searchBody, query, false);
				return true;
			}

			if(number != null && number.toLowerCase().startsWith(query)) {
				return true;
			}

			if(name != null) {
				String[] tokens = name.toLowerCase().split(" ");
				for(String s : tokens) {
					if(s.startsWith(query)) {
						displayName = AppUtils.highlightMatches(name, query, false);
						return true;
					}

				}
			}

			return false;
		}

		@Override
		public String toString() {
			return "";
		}

		/**
		 * Puts the recall notice in place of the text, or "File is not available" for a file that
		 * failed to send more than 3 days earlier. compressed is cleared only when the text was
		 * replaced; every other case returns before that step and leaves the message as it is.
		 */
		protected void hideDeletedNote() {
			if(recalled) {
				message = LanguageUtils.passThrough(isMine ? "V481" : "V480", isMine ? "You have deleted this message" :
						"This message has been deleted");
			} else if(isFileType() && messageStatus == MessageStatus.SendFailed) {
				if (AppUtils.daysBetween(time, System.currentTimeMillis()) > 3) {
					message = LanguageUtils.passThrough("", "File is not available");
					fileUnavailable = true;
				} else {
					return;
				}
			} else {
				return;
			}

			compressed = false;
		}

		/**
		 * True for user content from a peer whose status is still Received, i.e. not yet marked
		 * Read; our own messages, notices and any other status give false.
		 */
		public boolean isReceivedOnly() {
			if(isMine) {
				return false;
			}

			switch(type) {
				case Msg:
				case FtImage:
				case FtAudio:
				case FtVideo:
				case FtFile:
				case Sticker:
				case ShareLocation:
				case ShareContact:
				case DocShare:
					switch(messageStatus) {
						case Received:
							return true;
					}
					break;
			}

			return false;
		}

		public boolean isDocShare() {
			return type == MessageType.DocShare;
		}

		/**
		 * A notice received in a group whose flag is set in AppPrefs; own messages and any
		 * non-Info type give false.
		 */
		public boolean isGroupNotice() {
			if(!isMine && type == MessageType.Info) {
				return AppPrefs.isGroupFlagged(gid);
			}
			return false;
		}

		/**
		 * Compares the key stored by setStatus with uname; a null uname gives false.
		 */
		public boolean isOwnMessage(String uname) {
			if(uname != null) {
				return statusKey.equals(uname);
			}
			return false;
		}

		/**
		 * For the full file (thumbOnly false): any non-DocShare upload counts, otherwise the
		 * transfer must be complete. For the thumbnail: true only when a non-DocShare thumbnail
		 * file can be read. A message without file info gives false.
		 */
		public boolean hasDownloadable(boolean thumbOnly) {
			if(fileInfo != null) {
				if(!thumbOnly) {
					if(type != MessageType.DocShare) {
						if (fileInfo.upload) {
							return true;
						}
					}
					return fileInfo.complete;
				} else {
					if(type != MessageType.DocShare) {
						return MediaStorage.isReadableFile(fileInfo.thumbnailPath);
					}
				}
			}
			return false;
		}

		/**
		 * Runs at most once per message, because the flag is cleared first. File messages only
		 * lose the flag, since their text is not compressed content; text goes through the SDK's
		 * decompressText with the given key and this message's id.
		 */
		public void decompress(String key) {
			if(!compressed) {
				return;
			}

			if(isFileType()) {
				compressed = false;
				return;
			}

			compressed = false;
			message = Moca.instance().decompressText(key, id, message);
		}

		/**
		 * Deletes the file and its thumbnail when forced or when the static deleteFilesOnClear is
		 * on; empty paths are skipped.
		 */
		public void deleteFiles(boolean force) {
			if(force || deleteFilesOnClear) {
				if(fileInfo != null) {
					if(!TextUtils.isEmpty(fileInfo.path)) {
						MediaStorage.deleteFile(fileInfo.path);
					}
					if(!TextUtils.isEmpty(fileInfo.thumbnailPath)) {
						MediaStorage.deleteFile(fileInfo.thumbnailPath);
					}
				}
			}
		}

		/**
		 * User content types, the clubbed file row included; None, Error and Info give false.
		 */
		public boolean isStandardType() {
			switch(type) {
				case Msg:
				case FtImage:
				case FtAudio:
				case FtVideo:
				case FtFile:
				case DocShare:
				case Sticker:
				case ShareLocation:
				case ShareContact:
				case ClubbedFt:
					return true;
			}
			return false;
		}

		/**
		 * The five types that carry a FileInfo; used by the search, failure and decompression
		 * rules above.
		 */
		public boolean isFileType() {
			switch(type) {
				case FtImage:
				case FtAudio:
				case FtVideo:
				case FtFile:
				case DocShare:
					return true;
			}
			return false;
		}

		public boolean isInfoType() {
			switch(type) {
				case Error:
				case Info:
					return true;
			}
			return false;
		}

		/**
		 * Picks the list preview in a fixed priority: recalled or hidden text, then a file's type
		 * label (e.g. "Image"), sticker label, location, shared contact, quote preview, an earlier
		 * preview, and finally the text itself. The result is cached in previewText, so a preview
		 * set once is returned again unless a higher-priority case applies.
		 */
		public String getPreviewText() {
			if(recalled || hidden) {
				previewText = message;
			} else if(fileInfo != null) {
				previewText = type.getLabel();
			} else if(sticker != null) {
				previewText = sticker.label;
			} else if(location != null) {
				previewText = "Location shared";
			} else if(contact != null) {
				previewText = "Contact shared";
			} else if(quote != null) {
				if(!TextUtils.isEmpty(quote.previewText)) {
					previewText = quote.previewText;
				} else {
					previewText = message;
				}
			} else if(!TextUtils.isEmpty(previewText)) {
				return previewText;
			} else {
				previewText = message;
			}

			return previewText;
		}

		/**
		 * Deletes the slide images named basePath + "slide" + i + ".png" for i from 0 to
		 * slideCount - 1; with slideCount at -1 nothing is deleted.
		 */
		public void deleteSlides() {
			if(type == MessageType.DocShare && fileInfo != null) {
				for(int i=0; i<fileInfo.slideCount; i++) {
					MediaStorage.deleteFile(basePath + "slide" + i + ".png");
				}
			}
		}

		public boolean isReviewSubmitted() {
			return reviewStatus == MocaSettings.ReviewStatus.Submitted;
		}

		public boolean isQueued() {
			return messageStatus == MessageStatus.Queued;
		}
	}

	/**
	 * A document presentation (doc share) tied to a message or call: the primary and joining
	 * users, the requesters in order, and whether this user or the primary user has been seen
	 * presenting.
	 */
	public static class PresentationSession {
		// participants asking the presenter for control, oldest first
		public List<String> requesterIds = new ArrayList<String>();
		// the slide shown, counted from 1
		public int currentSlide = 1;
		public String id;
		public String name;
		public String primaryId;
		private String joinUser = "";
		public List<String> presentedIds = new ArrayList<String>();
		public List<String> presentedBy = new ArrayList<String>();
		public int type = 1;
		public byte[] snapshot = null;
		private boolean matchedOwn = false;
		private boolean matchedOther = false;
		public boolean presented = false;
		public boolean isOwnJoin;

		/**
		 * id holds the first argument and name the second; joinUser starts equal to the primary
		 * id, and isOwnJoin follows it.
		 */
		public PresentationSession(String sessionId, String callId, String joinPrimary) {
			id = sessionId;
			name = callId;
			primaryId = joinPrimary;
			joinUser = joinPrimary;
			isOwnJoin = MainActivity.isOwnAddress(joinUser);
		}

		/**
		 * Sends the join request to the SDK once; later calls do nothing because presented is
		 * already set.
		 */
		public void presentNow() {
			if(!presented) {
				presented = true;
				Moca.instance().presentationJoin(id);
			}
		}

		/**
		 * Keeps isOwnJoin in step with joinUser; set both through here rather than separately.
		 */
		public void setJoinUser(String pid) {
			joinUser = pid;
			isOwnJoin = MainActivity.isOwnAddress(pid);
		}

		/**
		 * Records who has been seen: an own address sets matchedOwn on every call; the primary id
		 * sets matchedOther only when startFlag is true, and then stays set. The return value
		 * reports only matchedOther.
		 */
		public boolean checkMatch(String id, boolean startFlag) {
			if(MainActivity.isOwnAddress(id)) {
				matchedOwn = true;
			} else if(!matchedOther && startFlag && primaryId.equals(id)) {
				matchedOther = true;
			}
			return matchedOther;
		}

		public String getJoinUser() {
			return joinUser;
		}

		/**
		 * True once either the own user or the primary user has been matched by checkMatch.
		 */
		public boolean isPresented() {
			return matchedOwn || matchedOther;
		}

		@Override
		public String toString() {
			return "";
		}
	}

	/**
	 * A transferred file's metadata: path, type, sizes and transfer state. A name containing
	 * "_thumbnail." is taken for a thumbnail, whose size goes into thumbnailSize while size stays
	 * -1.
	 */
	public static class FileInfo {
		// the play length of an audio file, as text
		public String duration = "";
		// a transfer of the file is under way (the SDK reports it "active")
		public boolean downloading = false;
		// the percentage done, shown while it transfers
		public String progressText = "";
		public String id;
		public String path;
		public boolean upload;
		public String mimeType = "";
		public String extension = "";
		public String thumbnailPath = null;
		public String name;
		public String note = "";
		public String extra = "";
		public String status = "";
		public long doneSize = -1;
		public boolean autoOpen = false;
		public boolean complete = false;
		public long size = -1;
		public long thumbnailSize = -1;
		public int slideCount = -1;
		public String sizeText = "";
		public DocumentType docType = DocumentType.None;

		/**
		 * Builds the info for a local file before a transfer. When the file exists its name and
		 * length are read; otherwise the whole path serves as the name and both sizes stay -1.
		 */
		public FileInfo(boolean isUpload, String filePath) {
			upload = isUpload;
			path = filePath;
			mimeType = MediaStorage.getMimeType(filePath, false);
			extension = MediaStorage.getExtension(filePath);
			docType = MediaStorage.getOfficeType(extension);
			File file = new File(filePath);
			if(file.exists()) {
				name = file.getName();
				if(name.contains("_thumbnail.")) {
					thumbnailSize = file.length();
				} else {
					size = file.length();
				}
			} else {
				name = filePath;
			}
		}

		/**
		 * Classifies by MIME substring in a fixed order, image, audio, video, and then any other
		 * non-empty MIME type counts as a plain file; an empty type gives None.
		 */
		public static MessageType typeFromMime(String path) {
			String mime = MediaStorage.getMimeType(path, false);
			if(mime.contains("image")) {
				return MessageType.FtImage;
			}
			if(mime.contains("audio")) {
				return MessageType.FtAudio;
			}
			if(mime.contains("video")) {
				return MessageType.FtVideo;
			}
			if(!TextUtils.isEmpty(mime)) {
				return MessageType.FtFile;
			}
			return MessageType.None;
		}

		/**
		 * Copies an SDK file record. The status is lower-cased once (a null status becomes ""),
		 * complete is set for "complete" and downloading for "active"; a complete file's done size
		 * equals its full size.
		 */
		public FileInfo(MOCA_FILE_INFO fileInfo) {
			id = fileInfo.id;
			upload = fileInfo.isUpload;
			path = fileInfo.path;
			status = fileInfo.status;
			if(status == null) {
				status = "";
			}

			status = status.toLowerCase();
			complete = status.equalsIgnoreCase("complete");
			downloading = status.equals("active");

			name = fileInfo.name;
			extension = MediaStorage.getExtension(name);
			docType = MediaStorage.getOfficeType(extension);
			if(name.contains("_thumbnail.")) {
				thumbnailSize = fileInfo.size;
			} else {
				size = fileInfo.size;
			}

			slideCount = fileInfo.slideCount;
			// Formatted from size, which is still -1 for a thumbnail record.
			sizeText = MediaStorage.formatFileSize(size);
			if(complete) {
				doneSize = size;
			}
		}

		@Override
		public String toString() {
			return "";
		}
	}

	/**
	 * One chat in the chat list (a peer or a group) with its loaded messages, the last message and
	 * the counters, flags and display strings its row shows. updateInfo fills the name and
	 * picture, and updateLastMessage fills the row's text and time.
	 */
	public static class GroupFlagHolder implements Serializable {
		/**
		 * Writes the chat id and unread count to the SDK logger, prefixed with the caller's name.
		 */
		public void logState(String caller) {
			com.pelvino.tritonsdk.AppLogger.logMessage(LOG_TAG, caller + " " + id + " unread:" + unread);
		}
		// messages of an older page, loaded ahead of messages
		public List<ChatMessage> olderMessages = new ArrayList<ChatMessage>();
		// user messages sent and received in this chat, counted by ChatManager
		public int ownMessageCount = 0;
		public int peerMessageCount = 0;
		public String subtitle = "";
		// the group of a conference call rather than a saved group
		public boolean isCallGroup = false;
		// the peer's status text
		public String statusMessage = "";
		// a locked chat offers no long-press menu
		public boolean locked = false;
		public boolean blocked = false;
		// marked unread by hand from the chat list ("mau" + id in the prefs)
		public boolean markedUnread = false;
		// marked favourite (CallManager.favoriteChat keeps the saved list)
		public boolean favorite = false;
		public String peerNumber;
		public String displayName;
		public String presence;
		public boolean isEnabled = false;
		public boolean muted = false;
		public boolean notify = true;
		public boolean isGroup = false;
		public String picturePath;
		public String lastText = "";
		public String lastTimeText = "";
		public int unread = 0;
		public boolean hasMore = false;
		public boolean isPinned = false;
		public boolean isExternal = false;
		public String title = "";
		public String avatarPath = "";
		public boolean typing = false;
		public boolean hidden = false;
		public int sortIndex = 0;
		public int unreadMentions = 0;
		public int unreadOther = 0;

		public long time;
		public String groupId = "";
		public String id;
		public List<ChatMessage> messages = new ArrayList<ChatMessage>();
		public ChatMessage lastMessage = null;
		public long lastTime = -1;
		public boolean isContactable = true;
		public List<ChatMessage> drafts = new ArrayList<ChatMessage>();
		public int position = 0;

		public GroupFlagHolder() {
		}

		/**
		 * The chat is external when the number's domain differs from the session domain; without
		 * "@" in the number, or without a session domain, it stays internal. A non-empty gid makes
		 * it a group chat.
		 */
		public GroupFlagHolder(String id, String number, String gid) {
			this.id = id;
			peerNumber = number;
			isExternal = false;

			if(number.contains("@")) {
				String tokens[] = number.split("@");
				if(!TextUtils.isEmpty(MainActivity.session.domain)) {
					isExternal = !MainActivity.session.domain.equals(tokens[1]);
				}
			}

			if(!TextUtils.isEmpty(gid)) {
				groupId = gid;
				isGroup = true;
			}
		}

		/**
		 * Copies the row fields of another holder; the messages list is shared with it, not
		 * copied, and lastMessage is a new copy of its last message. With no messages, the list,
		 * lastMessage and lastTime keep their defaults.
		 */
		public GroupFlagHolder(GroupFlagHolder other) {
			id = other.id;
			peerNumber = other.peerNumber;
			displayName = other.displayName;
			presence = other.presence;
			isEnabled = other.isEnabled;
			muted = other.muted;
			notify = other.notify;
			isGroup = other.isGroup;
			groupId = other.groupId;
			picturePath = other.picturePath;
			unread = other.unread;
			hasMore = other.hasMore;
			isPinned = other.isPinned;
			isExternal = other.isExternal;
			avatarPath = other.avatarPath;
			typing = other.typing;
			hidden = other.hidden;
			sortIndex = other.sortIndex;
			position = other.position;

			if(other.messages.size() != 0) {
				ChatMessage m = other.messages.get(other.messages.size() - 1);
				lastMessage = new ChatMessage(m);
				m.refreshType(true);
				lastTime = lastMessage.time;
				messages = other.messages;
			}
		}

		/**
		 * Resets, then asks CallManager for the current count and saves it in AppPrefs under the
		 * group id or the peer number. The msg argument is not used.
		 */
		public void refreshUnread(String msg) {
			unread = 0;
			unread = CallManager.getUnreadCount("updateUnreadCount", isGroup, groupId, peerNumber);
			AppPrefs.saveMessageCount(isGroup ? groupId : peerNumber, unread);
		}

		/**
		 * Groups take name, notify flag and picture from ChatManager's group info, when it exists.
		 * A one-to-one chat uses a non-empty displayName as given and updates nothing else;
		 * otherwise it copies name, photo, picture, presence and external state from the given
		 * contact or, when that is null, from a lookup by peer number.
		 */
		public void updateInfo(String displayName, ChatData.Contact contact) {
			if(isGroup) {
				final ChatData.GroupInfo groupInfo = ChatManager.getInstance().getGroupInfo(groupId);
				if(groupInfo != null) {
					this.displayName = groupInfo.groupName;
					notify = groupInfo.isEnabled;
					picturePath = groupInfo.picturePath;
				}
			} else {
				if(!TextUtils.isEmpty(displayName)) {
					this.displayName = displayName;
				} else {
					ChatData.Contact sourceContact = contact != null ? contact : ChatManager.getInstance().
							getContactByNumber(peerNumber);
					if(sourceContact != null) {
						this.displayName = sourceContact.displayName;
						avatarPath = sourceContact.photoUri;
						picturePath = sourceContact.downloadPath;
						presence = sourceContact.presence;
						isExternal = sourceContact.isExternal;
						isContactable = sourceContact.isContactVisible();
					}
				}
			}
		}

		/**
		 * True for a group chat holding any message that is not an Info row; a one-to-one chat
		 * always gives false.
		 */
		public boolean hasVisibleMessages() {
			if (isGroup) {
				for (ChatMessage m : messages) {
					if (m.type != ChatData.MessageType.Info) {
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Search test for the chat list, in order: the last message's text contains the query, the
		 * peer number starts with it, the name or one of its words starts with it. As elsewhere
		 * the query must already be lower case, and the highlights go into lastMessage.previewText
		 * or title only when updateDisplayName is true.
		 */
		public boolean matchesQuery(String query, boolean updateDisplayName) {
			if (query == null || query.trim().length() == 0) {
				return false;
			}

			if (lastMessage != null && lastMessage.message != null && lastMessage.message.toLowerCase().contains(query)) {
				if(updateDisplayName) {
					lastMessage.previewText = AppUtils.highlight(lastMessage.message, query);
				}
				return true;
			}

			if (peerNumber != null && peerNumber.toLowerCase().startsWith(query)) {
				return true;
			}

			if (displayName != null) {
				if (displayName.toLowerCase().startsWith(query)) {
					if(updateDisplayName) {
						title = AppUtils.highlight(displayName, query);
					}
					return true;
				}

				String[] tokens = displayName.toLowerCase().split(" ");
				for (String s : tokens) {
					if (s.startsWith(query)) {
						if(updateDisplayName) {
							title = AppUtils.highlight(displayName, query);
						}
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Returns the first text message, in list order, whose lower-cased text contains the
		 * query; files and sticker paths are skipped, and no match gives null.
		 */
		public ChatMessage findMessageContaining(String query) {
			for(ChatMessage m : messages) {
				if (!m.isFileType() && !com.pelvino.triton.drawing.Sticker.isStickerPath(m.message) &&
						m.message.toLowerCase().contains(query)) {
					return m;
				}
			}
			return null;
		}

		/**
		 * Fills the row's title, last text and time. The last message is decompressed and retyped
		 * first, so the text shown is its final form; with no usable last message the text is
		 * empty and the holder's own time is used.
		 */
		public void updateLastMessage() {
			if(TextUtils.isEmpty(displayName)) {
				displayName = peerNumber;
			}

			title = displayName;

			long sort;
			// A file message counts even with empty text, since its row still needs a time.
			if (lastMessage != null && (!TextUtils.isEmpty(lastMessage.message) || lastMessage.isFileType())) {
				lastMessage.decompress("Hn");
				lastMessage.refreshType(false);
				lastText = lastMessage.message;
				sort = lastMessage.time;
			} else {
				lastText = "";
				sort = time;
			}

			// A last message with a time-to-live gets " *" after the time, as chat bubbles do.
			lastTimeText = AppUtils.formatChatDate(sort, false);
			if(lastMessage != null && !TextUtils.isEmpty(lastMessage.ttl)) {
				lastTimeText += " *";
			}
		}

		/**
		 * Decompresses and retypes every loaded message, then refills the same list object in the
		 * same order, so code holding a reference to messages sees the processed messages.
		 */
		public void compactMessages() {
			long startTime = System.currentTimeMillis();
			List<ChatMessage> tempMessages = new ArrayList<ChatMessage>();
			for (int i = 0; i < messages.size(); i++) {
				ChatMessage m = messages.get(i);
				m.decompress("Hd");
				m.refreshType(false);
				tempMessages.add(m);
			}

			messages.clear();
			messages.addAll(tempMessages);
			long endTime = System.currentTimeMillis();
		}

		/**
		 * Collects the doc-share messages of this chat, in list order, into a new list.
		 */
		public List<ChatMessage> getUnsentMessages() {
			List<ChatMessage> msgs = new ArrayList<>();
			for(ChatMessage m : messages) {
				if(m.isDocShare()) {
					msgs.add(m);
				}
			}
			return msgs;
		}

		@Override
		public String toString() {
			return "";
		}
	}

	/**
	 * A visual voicemail item copied from the SDK; localPath and remoteUrl are filled by other
	 * code.
	 */
	public static class Voicemail implements Serializable {
		// the receive time as shown in the list
		public String formattedTime = "";
		public String extra;
		public String remoteUrl;
		public String localPath;
		public Contact owner;
		public String primaryId = "";
		public String messageId = "";
		public String fromUser = "";
		public String fromDisplayName = "";
		public String toDisplayName = "";
		public String toUser = "";
		public long time = -1;
		public int duration = 0;
		public boolean isRead = false;

		public Voicemail() {
		}

		public Voicemail(MocaSettings.VisualVoicemail vm) {
			primaryId = vm.primaryId;
			messageId = vm.messageId;
			fromUser = vm.fromUser;
			fromDisplayName = vm.fromDisplayName;
			toDisplayName = vm.toDisplayName;
			toUser = vm.toUser;
			time = vm.time;
			duration = vm.duration;
			isRead = vm.isRead;
		}

		/**
		 * The sender's display name, or the raw fromUser when that name is empty.
		 */
		public String getSenderName() {
			return TextUtils.isEmpty(fromDisplayName) ? fromUser : fromDisplayName;
		}

		/**
		 * Looks the contact up by the part of fromUser before the first dot, e.g. "1001.x" gives
		 * "1001"; without a dot null is passed to findContactByLabel.
		 */
		public ChatData.Contact findContact() {
			String p = fromUser.contains(".") ? fromUser.split("\\.")[0] : null;
			return ChatManager.getInstance().findContactByLabel(p);
		}

		@Override
		public String toString() {
			return "";
		}
	}

	public static enum GroupAction {
		None,
		CustomMsg,
		DisplayName,
		CreateGroup,
		RenameGroup,
		DeleteGroup,
		ViewContacts,
		ManageContacts,
		ChangeContactRole,
		InviteFriends,
		BlockedContacts,
		ChangePassword,
		ForgotPassword
	}

	/**
	 * The status updates of one person shown as one row in the status list, with helpers to find,
	 * test and order them.
	 */
	public static class MyStatusGroup implements Serializable {
		// the section title shown above this group in the list ("Recent Updates", ...), empty for the rest
		public String title = "";
		// the contact's status updates are muted (shown last, no alerts)
		public boolean isMuted = false;
		public String key;
		public long updatedAt;
		public List<MyStatus> statuses = new ArrayList<>();
		public String name;
		public String mobile;
		public String subtitle;
		public boolean hidden;
		public boolean isMine;

		/**
		 * The group's mobile is taken from the status's name field, and isMine is worked out from
		 * that value.
		 */
		public MyStatusGroup(MyStatus status) {
			name = status.name;
			mobile = status.name;
			subtitle = status.subtitle;
			hidden = status.hidden;
			isMine = MainActivity.isOwnAddress(mobile);
		}

		/**
		 * Linear search by id; an empty or null id, or no match, gives null.
		 */
		public MyStatus findStatus(String statusId) {
			if(!TextUtils.isEmpty(statusId)) {
				for(int i=0; i<statuses.size(); i++) {
					MyStatus status = statuses.get(i);
					if(status.id.equals(statusId)) {
						return status;
					}
				}
			}
			return null;
		}

		/**
		 * True when this user has viewed every status; an empty list also gives true.
		 */
		public boolean isAllViewed() {
			for(int i=0; i<statuses.size(); i++) {
				if(!statuses.get(i).hasOwnViewer) {
					return false;
				}
			}
			return true;
		}

		public boolean contains(MyStatus status) {
			for(MyStatus s : statuses) {
				if(s.id.equals(status.id)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Index of the first status this user has not viewed, where playback would start; when all
		 * are viewed, or the list is empty, it returns 0.
		 */
		public int firstUnviewedIndex() {
			for(int i=0; i<statuses.size(); i++) {
				if(!statuses.get(i).hasOwnViewer) {
					return i;
				}
			}
			return 0;
		}

		/**
		 * Returns a copy of the status with the greatest time, not the stored object; on equal
		 * times the first one wins. The start value has time -1, so statuses with time -1 or less
		 * are never picked, and an empty list gives null. E.g. times 5, 9, 7 give a copy of the
		 * one at 9.
		 */
		public MyStatus latest() {
			if(statuses.size() != 0) {
				MyStatus latest = new MyStatus(MocaSettings.MOCA_MYSTATUS_TYPE.None);
				for(MyStatus s : statuses) {
					if(s.time > latest.time) {
						latest = new MyStatus(MocaSettings.MOCA_MYSTATUS_TYPE.None);
						latest.copyFrom(s);
					}
				}
				return latest;
			}
			return null;
		}

		/**
		 * The ids in list order, in a new list.
		 */
		public List<String> getIds() {
			List<String> ids = new ArrayList<>();
			for(MyStatus s : statuses) {
				ids.add(s.id);
			}
			return ids;
		}
	}

	public enum WhiteboardEvent {
		RECEIVED_MSG,
		CHANGE_SESSION,
		START_SESSION,
		DRAW_MODE,
		SHAPES,
		LINE_WIDTH,
		FONT_NAME,
		FONT_STYLE,
		FONT_SIZE,
		LINE_COLOR,
		FILL_COLOR,
		FONT_COLOR,
		CHANGE_FILL_COLOR,
		ACTIVE_LIST,
		FONT_PICKER,
		ZOOM_IN_OUT,
		DELETE_SHAPES,
		END_SESSION,
		END_RECEIVED,
		GROUP_DISABLED,
		IMPORT_EXPORT,
		SHAPES_ALREADY_EXIST,
		SCROLLABLE,
		GROUP_DELETED
	}

	/**
	 * label is the text getLabel returns, which getPreviewText shows for file messages, e.g.
	 * "Image".
	 */
	public enum MessageType {
		None("None"),
		Msg("msg"),
		FtFile("File"),
		FtImage("Image"),
		FtAudio("Audio"),
		FtVideo("Video"),
		DocShare("DocShare"),
		Sticker("Sticker"),
		ShareLocation("ShareLocation"),
		ShareContact("ShareContact"),
		ClubbedFt("ClubbedFt"),
		Error("Error"),
		Info("Info");

		private final String label;

		MessageType(String labelvar) {
			label = labelvar;
		}

		public String getLabel() {
			return label;
		}
	}

	/**
	 * The office document kinds with their file extensions; None for anything else.
	 */
	public enum DocumentType {
		None("None"),
		PPT("ppt"),
		PDF("pdf"),
		XLS("xls");

		private final String extension;

		DocumentType(String ext) {
			extension = ext;
		}
	}

	public enum MessageStatus {
		None,
		Queued,
		Sending,
		Sent,
		Delivered,
		Received,
		Read,
		SendFailed,
		ReceiveFailed
	}

	public enum Screen {
		None,
		Registration,
		Conferences,
		Calls,
		Chats,
		Contacts,
		MyStatus,
		ContactMap,
		CallView,
		ChatView,
		StarMessages,
		MyStatusPlayer,
		MyStatusPreview,
		MyStatusCompose,
		MyStatusUpdate,
		MyStatusViewer,
		MyStatusCrop,
		ContactsPicker,
		ConfPartyList,
		CreateMeeting,
		Meetings,
		ProfileFullImage,
		Dialer,
		VisualVoiceMail,
		AddPersonalContact,
		Status,
		Settings,
		About,
		Profile,
		Input,
		BuddyProfile,
		GroupParticipants,
		ActiveSessions,
		Recordings,
		Gallery,
		ProfileGallery,
		MediaViewer,
		DocShare,
		GeoMapView,
		Whiteboard,
		DoNotDisturb,
		ScreenShare,
		PredefinedText,
		ClubbedImages,
		JoinMeeting
	}

	public enum RegistrationState {
		None,
		NewRegister,
		RequiredAuthCode,
		ChangeNumber,
		Registered,
		LoggedIn
	}

	/**
	 * A group's record as copied from the SDK, plus app-side flags for posting rights and
	 * conference groups.
	 */
	public static class GroupInfo {
		// only some members may post: readOnly groups allow it to those with canPost
		public boolean readOnly = false;
		public boolean canPost = true;
		public String subtitle = "";
		// the group of a conference call, kept only while the call lasts (isSaved false)
		public boolean isCallGroup = false;
		public boolean isSaved = true;
		public String groupId;
		public String groupName;
		public String mobileNo;
		public boolean isEnabled;
		public boolean isDeleted;
		public MOCA_GROUP_ROLE role;
		public String picturePath;
		public long createdAt;

		public GroupInfo() {
		}

		public GroupInfo(MOCA_GROUP_CONTACT groupContact) {
			groupId = groupContact.groupId;
			groupName = groupContact.groupName;
			mobileNo = groupContact.mobileNo;
			isEnabled = groupContact.isEnabled;
			isDeleted = groupContact.isDeleted;
			role = groupContact.role;
			picturePath = groupContact.picturePath;
			createdAt = groupContact.createdAt;
		}

		/**
		 * A group without a name shows its number instead.
		 */
		public void fillDefaultName() {
			if (TextUtils.isEmpty(groupName)) {
				groupName = mobileNo;
			}
		}

		/**
		 * Both tests compare the role exactly; a null role gives false for both.
		 */
		public boolean isOwner() {
			return role == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER;
		}

		public boolean isParticipant() {
			return role == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT;
		}

		@Override
		public String toString() {
			return "";
		}
	}

	/**
	 * A queued file send or forward, with the recipient and the UI flags of its row.
	 */
	public static class MessageDraft implements Serializable {
		// the draft of the last file of a forward
		public boolean isLast = false;
		// the copy succeeded
		public boolean copied = false;
		// forwarded from the contacts picker (sent by it once copied)
		public boolean forwarding = false;
		// recipient is a group id rather than a number
		public boolean isGroup = false;
		// the caption sent with the file
		public String text = "";
		// a file to send: copied from sourcePath to destinationPath, then sent to recipient
		public String sourcePath;
		public String destinationPath;
		public String sender;
		public String recipient;
		public String title = "";
		public String subtitle = "";
		public MessageType kind = MessageType.None;
		public boolean isSending = false;
		public boolean isRead = false;
		public boolean isDeleted = false;
		public boolean isLocked = false;

		@Override
		public String toString() {
			return null;
		}
	}

	/**
	 * Each constant's label is translated through its key; an empty key goes to passThrough like
	 * any other.
	 */
	public enum MediaType {
		Images("Images", "D23"),
		Audio("Audio", "D24"),
		Video("Video", "D25"),
		Documents("Documents", "D26"),
		All_Media("All media", ""),
		No_Media("No media", "");

		private String label;
		private String key;
		MediaType(String uiLabel, String langKey) {
			label = uiLabel;
			key = langKey;
		}

		public String getLabel() {
			return LanguageUtils.passThrough(key, label);
		}
	}

	public static class MediaFilter implements Serializable {
		// media downloaded automatically: images on mobile data, allMedia on Wi-Fi, noMedia when roaming
		public List<MediaType> images = new ArrayList<>();
		public List<MediaType> allMedia = new ArrayList<>();
		public List<MediaType> noMedia = new ArrayList<>();

		/**
		 * Starts each list with its one default entry.
		 */
		public MediaFilter() {
			images.add(MediaType.Images);
			allMedia.add(MediaType.All_Media);
			noMedia.add(MediaType.No_Media);
		}

		@Override
		public String toString() {
			return "";
		}
	}

	public enum VideoSize {
		Small("Small", "V118"),
		Medium("Medium", "V119"),
		Large("Large", "V120");

		private String label;
		private String key;

		VideoSize(String uiLabel, String langkey) {
			label = uiLabel;
			key = langkey;
		}

		public String getLabel() {
			return LanguageUtils.passThrough(key, label);
		}
	}

	/**
	 * The chats-and-calls settings saved with UserSettings.
	 */
	public static class MediaSettings implements Serializable {
		// resend failed messages and media (Moca.setChatAndMediaRetry)
		public boolean chatRetry = false;
		// hide the chat text in notifications
		public boolean previewOff = false;
		public boolean enabled = false;
		public VideoSize videoSize = VideoSize.Medium;
		public MediaFilter filter = new MediaFilter();
		public boolean showPreview = false;
		public boolean saveToGallery = false;
		public boolean autoPlay = false;
		public boolean sendOnEnter = true;
		public boolean mobileData = true;
		public CallForwardMode forwardMode = CallForwardMode.CF_TurnOff;

		@Override
		public String toString() {
			return "";
		}
	}

	public enum PopupMode {
		None("No popup", ""),
		OnlyWhenScreenOn("Only when screen \"on\"", "D242"),
		OnlyWhenScreenOff("Only when screen \"off\"", "D243"),
		AlwaysShowPopup("Always show popup", "D244");

		private String label;
		private String key;

		PopupMode(String l, String k) {
			label = l;
			key = k;
		}
	}

	/**
	 * value is a "#RRGGBB" colour string, empty for None.
	 */
	public enum PopupColor {
		None("", "None", ""),
		White("#FFFFFF", "White", "D245"),
		Red("#FF0000", "Red", "D246"),
		Yellow("#FFFF00", "Yellow", "D247"),
		Green("#00FF00", "Green", "D248"),
		Cyan("#00FFFF", "Cyan", "D249"),
		Blue("#0000FF", "Blue", "D250"),
		Purple("#800080", "Purple", "D251");

		private final String value;
		private final String label;
		private final String key;

		PopupColor(String v, String l, String k) {
			value = v;
			label = l;
			key = k;
		}
	}

	public enum VibrateMode {
		Off, Default, Short, Long
	}

	/**
	 * Do-not-disturb state: a manual switch, a schedule between startAt and endAt in milliseconds,
	 * weekdays and three exception flags.
	 */
	public static class DoNotDisturbSettings implements Serializable {

		public boolean isOn = false;
		public boolean isScheduledOn = false;
		public boolean notify = false;
		public boolean vibrate = false;
		public boolean exceptionZero;
		public boolean exceptionOne;
		public boolean exceptionTwo = false;

		/**
		 * Index 0 is Sunday and 6 Saturday, matching Calendar.DAY_OF_WEEK minus 1 in isActiveAt
		 * and the letters "SMTWTFS" in describeSchedule.
		 */
		public boolean[] days = new boolean[7];
		public boolean[] exceptions = new boolean[3];

		public long startAt = -1;
		public long durationMin = 60;
		public long endAt = -1;


		/**
		 * Both bounds are exclusive: exactly at startAt or endAt the schedule is not active.
		 */
		private boolean isActiveNow() {
			long now = System.currentTimeMillis();
			return now > startAt && now < endAt;
		}

		/**
		 * Clears every flag, day and exception and puts startAt, endAt and durationMin to -1.
		 */
		public void resetSchedule() {
			isOn = false;
			isScheduledOn = false;
			notify = false;
			vibrate = false;
			exceptionZero = false;
			exceptionOne = false;
			exceptionTwo = false;
			startAt = -1;
			durationMin = -1;
			endAt = -1;

			for(int i=0; i<days.length; i++) {
				days[i] = false;
			}

			for(int i=0; i<exceptions.length; i++) {
				exceptions[i] = false;
			}
		}

		/**
		 * With forWeekly, today's weekday must be ticked first; e.g. on a Monday DAY_OF_WEEK is 2,
		 * which matches days[1]. Then the window must be positive and hold the current time.
		 * durationMin is recomputed from the window as a side effect.
		 */
		public boolean isActiveAt(boolean forWeekly) {
			if(forWeekly) {
				boolean active = false;
				int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
				for(int i=0; i<days.length; i++) {
					if(days[i] && day == i+1) {
						active = true;
						break;
					}
				}

				if(!active) {
					return false;
				}
			}

			long duration = endAt - startAt;
			durationMin = getDurationMinutes();

			boolean activeNow = isActiveNow();
			return duration > 0 && activeNow;
		}

		/**
		 * True when at least one weekday is ticked; describeSchedule then lists days instead of a
		 * start time.
		 */
		public boolean hasAnyDay() {
			for(int i=0; i<days.length; i++) {
				if(days[i]) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Copies the exception array into the three named flags through a string of set indexes,
		 * e.g. {true, false, true} gives "02" and sets exceptionZero and exceptionTwo. With no
		 * exception set it returns false and leaves the flags unchanged.
		 */
		public boolean loadExceptions() {
			String e = "";
			for(int i=0; i<exceptions.length; i++) {
				if(exceptions[i]) {
					e += ""+i;
				}
			}

			if(TextUtils.isEmpty(e)) {
				return false;
			}

			exceptionZero = e.contains("0");
			exceptionOne = e.contains("1");
			exceptionTwo = e.contains("2");
			return true;
		}

		/**
		 * Truncates to whole minutes: a window of 5,400,000 ms gives 90, one of 59,999 ms gives 0.
		 */
		public long getDurationMinutes() {
			long durMillis = endAt - startAt;
			return TimeUnit.MILLISECONDS.toMinutes(durMillis);
		}

		/**
		 * Text for the settings row: "Off", "Activated", a start time, or the ticked days.
		 */
		public String describeSchedule() {
			String desc;
			if(isOn) {
				if(isScheduledOn) {
					if(hasAnyDay()) {
						desc = "Activate" + " for ";
						for(int i=0; i<days.length; i++) {
							// One letter per ticked day and "-" for the others, e.g. Monday and
							// Wednesday give "Activate for -M-W---".
							desc += days[i] ? "SMTWTFS".charAt(i) : "-";
						}
					} else {
						desc = "Activate at " + AppUtils.formatDate("hh:mm a", startAt);
					}
				} else {
					desc = "Activated";
				}
			} else {
				desc = "Off";
			}

			return desc;
		}

		/**
		 * A debug string: days and exceptions print 1 for set and "-" for unset.
		 */
		@Override
		public String toString() {
			final StringBuffer sb = new StringBuffer("DoNotDisturb{");
			sb.append("isOn:").append(isOn);
			sb.append("isScheduledOn:").append(isScheduledOn);

			sb.append(", at:").append(startAt);
			sb.append(", at:").append(AppUtils.formatDate(null, startAt));
			sb.append(", durationMin:").append(getDurationMinutes());
			sb.append(", notify:").append(notify);
			sb.append(", vibrate:").append(vibrate);

			sb.append(", weeks:");

			if(days == null) {
				sb.append("null");
			} else {
				sb.append('[');
				for (int i = 0; i < days.length; ++i) {
					sb.append(i == 0 ? "" : ", ").append(days[i] ? 1 : "-");
				}
				sb.append(']');
			}

			sb.append(", allowExcept:");
			if (days == null) {
				sb.append("null");
			} else {
				sb.append('[');
				for (int i = 0; i < exceptions.length; ++i) {
					sb.append(i == 0 ? "" : ", ").append(exceptions[i] ? 1 : "-");
				}
				sb.append(']');
			}
			sb.append('}');
			return sb.toString();
		}
	}

	/**
	 * Notification tones, vibration and popups, separately for messages, groups and calls, plus
	 * the do-not-disturb schedule.
	 */
	public static class NotificationSettings implements Serializable {
		public boolean showMessages = true;
		public boolean showCalls = true;
		public DoNotDisturbSettings doNotDisturb = new DoNotDisturbSettings();
		public String msgTone = null;
		public VibrateMode msgVibrate = VibrateMode.Default;
		public PopupMode msgPopup = PopupMode.None;
		public PopupColor msgPopupColor = PopupColor.White;

		public String groupTone = null;
		public VibrateMode groupVibrate = VibrateMode.Default;
		public PopupMode groupPopup = PopupMode.None;
		public PopupColor groupPopupColor = PopupColor.White;

		public String callTone = null;
		public VibrateMode callVibrate = VibrateMode.Default;

		/**
		 * Returns the tone, vibration and popup settings to their defaults and clears the
		 * do-not-disturb schedule.
		 */
		public void resetDefaults() {
			showMessages = true;
			doNotDisturb.resetSchedule();
			msgTone = null;
			msgVibrate = VibrateMode.Default;
			msgPopup = PopupMode.None;
			msgPopupColor = PopupColor.White;

			groupTone = null;
			groupVibrate = VibrateMode.Default;
			groupPopup = PopupMode.None;
			groupPopupColor = PopupColor.White;

			callTone = null;
			callVibrate = VibrateMode.Default;
		}
	}

	/**
	 * sortMode takes LanguageUtils.sortMode at the moment the object is built.
	 */
	public static class DisplayOptions implements Serializable {
		public boolean startWithChatView = false;
		// keep running in the background when the last page is closed
		public boolean backgroundMode = false;
		public boolean customized = false;
		public boolean enabled = true;
		public int sortMode = LanguageUtils.sortMode;

		@Override
		public String toString() {
			return "";
		}
	}

	/**
	 * The label is the number of seconds itself, passed through translation with an empty key.
	 */
	public enum ScreenTimeout {
		Second15("15", ""),
		Second30("30", ""),
		Second60("60", ""),
		Second120("120", ""),
		Second300("300", ""),
		Second900("900", "");

		private String value;
		private String key;

		ScreenTimeout(String v, String k) {
			value = v;
			key = k;
		}

		public String getLabel() {
			return LanguageUtils.passThrough(key, value);
		}
	}

	/**
	 * The label is the distance value itself, passed through translation with an empty key.
	 */
	public enum MaxDistance {
		Distance10("10", ""),
		Distance50("50", ""),
		Distance100("100", ""),
		Distance250("250", ""),
		Distance500("500", ""),
		Distance750("750", ""),
		Distance1000("1000", ""),
		Distance1500("1500", "");

		private String value;
		private String key;

		MaxDistance(String value, String key) {
			this.value = value;
			this.key = key;
		}

		public String getLabel() {
			return LanguageUtils.passThrough(key, value);
		}
	}

	public static class ViewOptions implements Serializable {
		// the network provider may be used besides GPS
		public boolean networkAllowed = true;
		// publish the own location to contacts
		public boolean broadcast = false;
		public boolean hideNames = false;
		public boolean hideContent = false;
		public ScreenTimeout timeout = ScreenTimeout.Second15;
		public MaxDistance maxDistance = MaxDistance.Distance10;

		@Override
		public String toString() {
			return "";
		}
	}

	/**
	 * A boolean wrapped in an object, so PrivacyOptions can hold it as a field.
	 */
	public static class Enabled implements Serializable {
		public boolean value = true;
	}

	public static class PrivacyOptions implements Serializable {
		public Enabled on = new Enabled();
	}

	/**
	 * Each mode carries a numeric code, a short mode string, a label and a translation key.
	 */
	public enum CallForwardMode {
		CF_TurnOff(0, "off", "Off", ""),
		CF_Unconditionally(1, "cfu", "Unconditionally", "V210"),
		CF_IfNotAnswer(2, "cfna", "If not answered", ""),
		CF_OnBusy(3, "cfb", "On Busy", "");

		private int code;
		private String mode;
		private String label;
		private String key;

		CallForwardMode(int code, String mode, String label, String langKey) {
			this.code = code;
			this.mode = mode;
			this.label = label;
			key = langKey;
		}

		public String getLabel() {
			return LanguageUtils.passThrough(key, label);
		}
	}

	public enum MuteDuration {
		Hours8("", "8 hours"),
		Weeks1("", "1 week"),
		Year1("", "1 year");

		private final String key;
		private final String label;

		MuteDuration(String k, String l) {
			key = k;
			label = l;
		}

		public String getLabel() {
			return LanguageUtils.passThrough(key, label);
		}
	}

	public enum BackgroundState {
		NONE,
		IDLE,
		ACTIVE,
		EXIT
	}

	/**
	 * All per-user settings saved together, with nested objects for media, notifications,
	 * location, display and privacy.
	 */
	public static class UserSettings implements Serializable {
		// meeting reminders: an alarm at the start, one 15 minutes before, a calendar reminder an hour before
		public boolean alarmAtStart = false;
		public boolean alarmBeforeStart = false;
		public boolean calendarReminder = false;
		// meetings put in the calendar: only those this user receives, or only those it sends
		public boolean incomingOnly = false;
		public boolean outgoingOnly = false;
		// "Default" or "Customize"
		public String voicemailGreeting = "Default";
		public boolean voicemailDeposit = false;
		// far-end camera zoom: 1 allow, 2 do not allow, 3 always ask
		public int feccMode = 0;
		public String forwardNumber;
		public PrivacyOptions privacy = new PrivacyOptions();
		// the chats and calls settings
		public MediaSettings media = new MediaSettings();
		public int forwardMode = 1;
		/**
		 * Stored as an ordinal of SettingsItem: inserting or reordering constants before the video
		 * quality items changes which item a saved index means.
		 */
		public int videoQualityIndex = SettingsItem.VideoQuality_240p_LowDef.ordinal();
		public NotificationSettings notifications = new NotificationSettings();
		// the location settings (on/off is locationEnabled): timeout is the check interval in
		// seconds, maxDistance the minimum move in metres
		public ViewOptions view = new ViewOptions();
		// the general settings (sortMode holds the chosen language type)
		public DisplayOptions display = new DisplayOptions();
		public String lastSeen = "";
		public boolean enabled = true;
		public int forwardType = 0;
		public List<String> forwardExceptions = new ArrayList<>();
		public boolean autoLogin = false;
		public String lastLoginName = "";
		public boolean locationEnabled = false;
		public boolean pushEnabled = false;
		public boolean readReceipts = true;
		public boolean typingIndicator = true;
		public boolean recordingEnabled = false;

		/**
		 * Text for the call-forward row from forwardType: 1 to 3 name the condition followed by
		 * the forward number, and 0 or any other value gives "Off".
		 */
		public String describeForward() {
			switch (forwardType) {
				case 0:
					return "Off";
				case 1:
					return "Unconditionally - " + forwardNumber;
				case 2:
					return "If not answered - " + forwardNumber;
				case 3:
					return "On Busy - " + forwardNumber;
				default:
					return "Off";
			}
		}

		/**
		 * A null argument keeps the stored index and just sends it again. Only the three quality
		 * items map to "240p", "480p" or "120p"; any other item, or an index outside the enum
		 * caught by the try, leaves the value empty. The SDK call runs in every case.
		 */
		public void setVideoQuality(SettingsItem newQuality) {
			String val = "";
			try {
				if(newQuality != null) {
					videoQualityIndex = newQuality.ordinal();
				}

				SettingsItem vq = SettingsItem.values()[videoQualityIndex];
				switch(vq) {
					case VideoQuality_240p_LowDef: val = "240p"; break;
					case VideoQuality_480p_StandardDef: val = "480p"; break;
					case VideoQuality_120p_LowDef: val = "120p"; break;
				}
			} catch (Exception e) {}

			Moca.instance().setVideoQuality(val);
		}

		public boolean isVideoQuality(SettingsItem v) {
			return videoQualityIndex == v.ordinal();
		}

		@Override
		public String toString() {
			return "";
		}
	}

	/**
	 * The logged-in user: the SDK's login record plus app-side flags and the presence and profile
	 * data.
	 */
	public static class LoginUser extends MOCA_LOGIN_USER {
		// copies of the settings "Start with Chat View" and "Broadcast my location"
		public boolean startWithChatView = false;
		public boolean broadcastLocation = false;
		// the account settings were changed in this session (e.g. read receipts)
		public boolean changed = false;
		// path of the own profile picture, fetched once with Moca.getProfilePicture
		public String profilePicture = "";
		public boolean visible = true;
		public boolean notifyOn = true;
		public boolean syncEnabled = true;
		public boolean isFirstLogin = false;
		public boolean hasCallAccess = false;
		public boolean hasChatAccess = false;
		public boolean isDisabled = false;
		public boolean isLocked = false;
		public MocaSettings.MOCA_SUBSCRIBE subscribe = new MocaSettings.MOCA_SUBSCRIBE();
		public MocaSettings.ProfileDetail profile = new MocaSettings.ProfileDetail();
		public String previousStatus = "";
		public MOCA_USER_PRESENCE userPresence = MOCA_USER_PRESENCE.Online;
		// the privacy setting as last synced from the prefs, and whether any chat is unread
		public boolean privacyValue = true;
		public boolean unreadChats = false;

		public LoginUser() {
		}

		/**
		 * Copies only the identity fields from the login response and resets the subscription
		 * state.
		 */
		public LoginUser(MOCA_LOGIN_USER loginResponse) {
			mobileNo = loginResponse.mobileNo;
			displayName = loginResponse.displayName;
			domain = loginResponse.domain;
			email = loginResponse.email;
			time = loginResponse.time;
			mapUrl = loginResponse.mapUrl;
			subscribe.reset();
		}

		/**
		 * A guest logs in with the bare number. Otherwise a number without "@" gets the session
		 * domain appended, e.g. "1001" with domain "d" gives "1001@d"; with no domain it stays
		 * bare.
		 */
		public String getLoginId() {
			if(guest.isOn) {
				return mobileNo;
			}

			if(!mobileNo.contains("@") && !TextUtils.isEmpty(domain)) {
				return mobileNo + "@" + domain;
			}

			return mobileNo;
		}

		/**
		 * The part before the first "@", e.g. "1001@d" gives "1001"; a number without "@" is
		 * returned whole.
		 */
		public String getLocalPart() {
			if(!mobileNo.contains("@")) {
				return mobileNo;
			}
			return mobileNo.substring(0, mobileNo.indexOf("@"));
		}

		/**
		 * An empty status message falls back to the translated default text.
		 */
		public String getStatusOrDefault() {
			if(TextUtils.isEmpty(statusMsg)) {
				return ChatData.getDefaultStatusMessage();
			}
			return statusMsg;
		}

		@Override
		public String toString() {
			return "";
		}
	}

	public static class Meeting implements Serializable {
		/**
		 * Reads a meeting sent as XML (the invite message), in the tags the meeting server uses: id,
		 * owner, meetingname, participants (comma separated), starttime and endtime (milliseconds).
		 * Returns null when there is no id.
		 */
		public static Meeting fromXml(String xml) {
			Meeting m = new Meeting();
			m.id = ValueParser.extractTagValue(xml, "id");
			if(TextUtils.isEmpty(m.id)) {
				return null;
			}
			m.host = ValueParser.extractTagValue(xml, "owner");
			m.title = ValueParser.extractTagValue(xml, "meetingname");
			String list = ValueParser.extractTagValue(xml, "participants");
			if(!TextUtils.isEmpty(list)) {
				Collections.addAll(m.participants, list.split(","));
			}
			m.startTime = ValueParser.parseLong(ValueParser.extractTagValue(xml, "starttime"), -1L);
			m.endTime = ValueParser.parseLong(ValueParser.extractTagValue(xml, "endtime"), -1L);
			return m;
		}
		// already on the server: saving updates it instead of creating it
		public boolean existing = false;
		// shown to be viewed or joined, not edited
		public boolean readOnly = false;
		public String roomId;
		public String timezone;
		public String dialInfo;
		public String password;
		public String meetingUrl;
		public List<String> participants = new ArrayList<>();
		public List<String> declined = new ArrayList<>();
		public List<String> tentative = new ArrayList<>();
		public long startTime = -1;
		public long endTime = -1;
		public boolean isRecurringEdit = false;
		public boolean isCancelled = false;
		public boolean lobby = false;
		// set when the meeting was opened from a link or an intent
		public boolean openedFromLink = false;
		public String id;
		public String title;
		public String host;
		public String durationType;
		public String recurrenceType;
		public long createdTime;

		public Meeting() { }

		/**
		 * Copies the scheduled meeting from the SDK; its participants are appended to the list,
		 * which starts empty.
		 */
		public Meeting(MOCA_SCHEDULE_MEETING meeting) {
			id = meeting.id;
			title = meeting.title;
			host = meeting.host;
			participants.addAll(meeting.participants);
			startTime = meeting.startTime;
			endTime = meeting.endTime;
			durationType = meeting.durationType;
			recurrenceType = meeting.recurrenceType;
			lobby = meeting.waitForLobby;
			createdTime = meeting.createdTime;
		}

		/**
		 * Reads only the id tag from the text; every other field keeps its default, and a missing
		 * tag leaves id as whatever extractTagValue returns.
		 */
		public static Meeting fromId(String mid) {
			Meeting m = new Meeting();
			m.id = ValueParser.extractTagValue(mid, "id");
			return m;
		}

		// In progress from three minutes before the start until the end
		public boolean isInProgress() {
			long now = System.currentTimeMillis();
			// 180000 ms is three minutes: a meeting starting at 10:00 counts as in progress from
			// 9:57 until its end time, inclusive at both ends.
			boolean currentTime = (startTime - 180000L) <= now && endTime >= now;
			return currentTime;
		}

		/**
		 * Participant ids joined by commas, the form fromXml splits again.
		 */
		public String participantIds() {
			return TextUtils.join(",", participants);
		}

		/**
		 * Display names from CallManager joined by ", ", in list order.
		 */
		public String participantNames() {
			StringBuilder sb = new StringBuilder();
			for(int i=0; i<participants.size(); i++) {
				if(i!=0) {
					sb.append(", ");
				}
				sb.append(CallManager.getDisplayName(participants.get(i)));
			}
			return sb.toString();
		}

		@Override
		public String toString() {
			return "";
		}

		public enum RecurrenceType {
			None("0", "Non recurring"),
			EveryDay("1", "Every day"),
			EveryWeek("2","Every week"),
			EveryTwoWeek("3", "Every two weeks"),
			EveryMonth("4", "Every month"),
			EveryQuarter("5", "Every quarter");

			public final String value;
			public final String label;

			RecurrenceType(String v, String l) {
				this.value = v;
				label = l;
			}

			/**
			 * Exact label to code, e.g. "Every week" gives "2"; an empty or unknown label gives
			 * "".
			 */
			public static String codeForLabel(String desc) {
				if(!TextUtils.isEmpty(desc)) {
					for(RecurrenceType t : RecurrenceType.values()) {
						if(t.label.equals(desc)) {
							return t.value;
						}
					}
				}
				return "";
			}

			/**
			 * Position of a code among the constants, e.g. "2" gives 2; empty or unknown codes
			 * give 0, which is None.
			 */
			public static int indexForCode(String code) {
				if(!TextUtils.isEmpty(code)) {
					for(int i=0; i<RecurrenceType.values().length; i++) {
						if(code.equals(RecurrenceType.values()[i].value)) {
							return i;
						}
					}
				}
				return 0;
			}
		}

		/**
		 * Codes mix units: "30" means thirty minutes, while "1" to "12" count hours.
		 */
		public enum MeetingDuration {
			Open("0", "Open"),
			Min30("30", "30 minutes"),
			Hr1("1", "1 hour"),
			Hr2("2", "2 hours"),
			Hr3("3", "3 hours"),
			Hr4("4", "4 hours"),
			Hr5("5", "5 hours"),
			Hr6("6", "6 hours"),
			Hr8("8", "8 hours"),
			Hr10("10", "10 hours"),
			Hr12("12", "12 hours");

			public final String code;
			public final String label;

			MeetingDuration(String n, String c) {
				code = n;
				label = c;
			}

			/**
			 * Finds a constant by code or by label and returns its position, e.g. code "8" gives 8
			 * (Hr8); no match, and a null source caught by the try, give 0, which is Open.
			 */
			public static int indexOf(String source, boolean code) {
				try{
					for(int i=0; i<values().length; i++) {
						if(code ? source.equals(values()[i].code) : source.equals(values()[i].label)) {
							return i;
						}
					}
				} catch(Exception e) {}

				return 0;
			}

			/**
			 * Exact label to code, e.g. "2 hours" gives "2"; empty or unknown labels give "".
			 */
			public static String codeForLabel(String desc) {
				if(!TextUtils.isEmpty(desc)) {
					for(MeetingDuration t : MeetingDuration.values()) {
						if(t.label.equals(desc)) {
							return t.code;
						}
					}
				}
				return "";
			}
		}
	}

	/**
	 * A call recording as the SDK lists it, with the start time also parsed into milliseconds for
	 * sorting and display.
	 */
	public static class CallRecording implements Serializable {
		// the start time as shown in the list
		public String displayDate = "";
		public String label;
		public String id;
		public String primaryId;
		public String type;
		public final String callId;
		public String recordedBy;
		public String recordedByName;
		public long duration;
		public String url;
		public String startTime;
		public long startTimeMillis;
		public String endTime;
		public String guid;
		public String avType;
		public String tag;
		public String lastModified;
		public String tenantId;

		CallRecording(MocaSettings.MOCA_RECORDING recording) {
			id = recording.id;
			primaryId = recording.primaryId;
			type = recording.type;
			callId = recording.callId;
			recordedBy = recording.recordedBy;
			recordedByName = recording.recordedByDisplayName;
			duration = recording.duration;
			url = recording.url;
			startTime = recording.startTime;
			// The start time is parsed with the pattern "yyyy-MM-dd HH:mm:ss"; text in another
			// form gives whatever AppUtils.parseDate returns for it.
			startTimeMillis = AppUtils.parseDate("yyyy-MM-dd HH:mm:ss", recording.startTime);
			endTime = recording.endTime;
			guid = recording.guid;
			avType = recording.av;
			tag = recording.tag;
			lastModified = recording.lastModified;
			tenantId = recording.tenantId;
		}

		/**
		 * chatId must not be null; a null primaryId simply gives false.
		 */
		public boolean matchesPrimaryId(String chatId) {
			return chatId.equals(primaryId);
		}

		@Override
		public String toString() {
			return "";
		}
	}

	/**
	 * One person who viewed, replied to or reacted to a status, with the time of it.
	 */
	public static class MyStatusViewerInfo {
		public String displayName = "";
		public long when = -1;
		public String title = "";
		public String uiWhen = "";
		public String mobile;

		public MyStatusViewerInfo(String number) {
			mobile = number;
		}

		/**
		 * An empty name falls back to the number, and the time is formatted by MyStatusHelper; run
		 * it before showing the row.
		 */
		public void prepareDisplay() {
			if(TextUtils.isEmpty(displayName)) {
				displayName = mobile;
			}

			uiWhen = MyStatusHelper.formatStatusTime(when);
		}

		@Override
		public String toString() {
			final StringBuffer sb = new StringBuffer("MyStatusViewerInfo{");
			sb.append("mobile='").append(mobile).append('\'');
			sb.append(", displayName='").append(displayName).append('\'');
			sb.append(", when=").append(when);
			sb.append(", uiWhen=").append(uiWhen);
			sb.append('}');
			return sb.toString();
		}
	}

	/**
	 * One status update, its own or a contact's: media paths, send state, and three maps of the
	 * people who viewed, replied or reacted, keyed by their mobile number so that the same person
	 * is stored once per map.
	 */
	public static class MyStatus implements Serializable {
		// its media is being fetched from the server
		public boolean downloading = false;
		public boolean isDownloading() {
			return downloading;
		}
		// kept in the local status list once it is sent
		public boolean save = false;
		// a scribble is being drawn over this pending status in the preview
		public boolean scribbling = false;
		// the caption typed for a picture or video status, sent along with it
		public String caption = "";
		public String id = "";
		public String name = "";
		public String subtitle = "";
		public String thumbPath = "";
		public String mimeType = "";
		public String mediaPath = "";
		public String cachedPath = "";
		public long time = -1;
		public boolean hidden = false;
		public boolean isUnread = false;
		public boolean isDeleted = false;
		public boolean sending = false;
		public boolean hasOwnViewer = false;
		public MocaSettings.MOCA_MYSTATUS_TYPE type = MocaSettings.MOCA_MYSTATUS_TYPE.None;
		public MessageSendState sendState = MessageSendState.None;
		private int viewCount = 0;
		private HashMap<String, MyStatusViewerInfo> viewers = new HashMap<>();
		private HashMap<String, MyStatusViewerInfo> replies = new HashMap<>();
		private HashMap<String, MyStatusViewerInfo> reactions = new HashMap<>();
		public boolean fromServer = false;
		public boolean isMediaLoaded = false;
		public List<List<com.pelvino.triton.drawing.Points.Point2>> strokes = null;

		public MyStatus(MocaSettings.MOCA_MYSTATUS_TYPE type) {
			this.type = type;
		}

		public int getViewCount() {
			return viewCount;
		}

		public void setViewCount(int count) {
			viewCount = count;
		}

		/**
		 * The local file name is "mystatus" plus the item id, keeping the original extension, e.g.
		 * id "42" and ".../a.mp4" give docsDir + "mystatus42.mp4"; a path without an extension
		 * gives "mystatus42".
		 */
		public String buildLocalPath(String itemId, String origPath) {
			String ext = MediaStorage.getExtension(origPath);
			if(!TextUtils.isEmpty(ext)) {
				ext = "." + ext;
			}
			return MediaStorage.getDocsDir() + "mystatus" + itemId + ext;
		}

		/**
		 * The cached copy is used only when asked for and still readable; otherwise the media path
		 * is returned.
		 */
		public String getDisplayPath(boolean preferCache) {
			if(preferCache && MediaStorage.isReadableFile(cachedPath)) {
				return cachedPath;
			}

			return mediaPath;
		}

		// type 0: viewers, 1: replies, 2: reactions
		public void putViewer(int type, MyStatusViewerInfo viewer) {
			HashMap<String, MyStatusViewerInfo> target;
			switch(type) {
				case 0:
					viewers.put(viewer.mobile, viewer);
					if(!hasOwnViewer && MainActivity.isOwnAddress(viewer.mobile)) {
						hasOwnViewer = true;
					}
					return;

				case 1:
					target = replies;
					break;

				case 2:
					target = reactions;
					break;

				default:
					return;
			}

			target.put(viewer.mobile, viewer);
		}

		// type 0: viewers, 1: replies, 2: reactions
		public void putViewers(int type, HashMap<String, MyStatusViewerInfo> viewers) {
			HashMap<String, MyStatusViewerInfo> target;
			switch(type) {
				case 0:
					if(!hasOwnViewer) {
						for(String key : viewers.keySet()) {
							this.viewers.put(key, viewers.get(key));
							if(!hasOwnViewer && MainActivity.isOwnAddress(key)) {
								hasOwnViewer = true;
							}
						}
						return;
					} else {
						target = this.viewers;
					}
					break;

				case 1:
					target = replies;
					break;

				case 2:
					target = reactions;
					break;

				default:
					return;
			}

			target.putAll(viewers);
		}

		/**
		 * Copies the identity, paths, time and flags, and merges the other status's viewers into
		 * this one's. Replies and reactions are merged only when the other status belongs to this
		 * user, so statuses of contacts carry no reply or reaction data.
		 */
		public void copyFrom(MyStatus other) {
			name = other.name;
			id = other.id;
			thumbPath = other.thumbPath;
			mediaPath = other.mediaPath;
			cachedPath = other.cachedPath;
			mimeType = other.mimeType;
			time = other.time;
			type = other.type;
			sending = other.sending;
			isUnread = other.isUnread;
			putViewers(0, other.viewers);

			if(MainActivity.isOwnAddress(other.name)) {
				putViewers(1, other.replies);
				putViewers(2, other.reactions);
			}
		}

		/**
		 * Marks a status as being sent now by this user; the argument becomes the id, the name is
		 * the login id and the subtitle "My Status".
		 */
		public void markSending(String mobile) {
			id = mobile;
			time = System.currentTimeMillis();
			name = MainActivity.session.getLoginId();
			subtitle = "My Status";
			sendState = MessageSendState.Sending;
			sending = true;
		}

		/**
		 * Only video and image statuses have a media file; other types give false here and in
		 * isMediaFileAvailable.
		 */
		public boolean isMediaType() {
			return type == MocaSettings.MOCA_MYSTATUS_TYPE.Video || type == MocaSettings.MOCA_MYSTATUS_TYPE.Image;
		}

		/**
		 * Tests the thumbnail file named "mystatus" + id + "_thumbnail.jpg" in the docs folder;
		 * the local thumbPath here hides the field of the same name.
		 */
		public boolean hasThumbnail(String id) {
			String thumbPath = MediaStorage.getDocsDir() + "mystatus" + id + "_thumbnail" + ".jpg";
			return MediaStorage.isReadableFile(thumbPath);
		}

		public boolean isMediaFileAvailable() {
			return isMediaType() && MediaStorage.isReadableFile(mediaPath);
		}

		/**
		 * Returns the stored map itself, so changes made by the caller change this status.
		 */
		public HashMap<String, MyStatusViewerInfo> getViewers() {
			return viewers;
		}

		public HashMap<String, MyStatusViewerInfo> getReplies() {
			return replies;
		}

		public HashMap<String, MyStatusViewerInfo> getReactions() {
			return reactions;
		}

		@Override
		public String toString() {
			return "";
		}
	}

	/**
	 * Every settings row: its icon (-1 for none), English label and translation key. getItem turns
	 * a constant into its row.
	 */
	public enum SettingsItem {
		None(-1, "None", ""),
		Profile(android.R.drawable.stat_sys_headset, "Profile", "V32"),
		Account(android.R.drawable.ic_secure, "Account", "V33"),
		General(android.R.drawable.ic_menu_preferences, "General", "V34"),
		Chats(android.R.drawable.ic_menu_call, "Chats and Calls", "V35"),
		FECC(android.R.drawable.ic_menu_zoom, "Far end Camera control", "V211"),
		VideoQuality(R.drawable.bar_nd, "Video Quality", "V212"),
		MeetingAndCalendar(android.R.drawable.ic_menu_my_calendar, "Meetings and Calendar", ""),
		Location(R.drawable.font_page_map, "Location", "V213"),
		Notifications(R.drawable.bell_icon, "Notifications", "V36"),
		MyStatusPrivacy(R.drawable.setting_icon, "My Status Privacy", " "),
		Theme(R.drawable.theme_icon, "Theme", "V37"),
		Help(android.R.drawable.ic_menu_help, "About and Help", "V38"),
		Logout(android.R.drawable.ic_menu_directions, "Logout", ""),
		Account_Privacy(-1, "Privacy", "V39"),
		Account_RegisteredDevice(-1, "Registered devices", ""),
		General_BgMode(-1, "Background Mode", "V52"),
		General_StartWithChatView(-1, "Start with Chat View", "V304"),
		General_Language(-1, "Language", ""),
		CC_ChatSettings(-1, "Chat settings", "V53"),
		CC_EnterIsSend(-1, "Enter is send", "V54"),
		CC_MediaAutoDownload(-1, "Media auto-download", "V55"),
		CC_FontSize(-1, "Font size", ""),
		CC_PreviewOff(-1, "Hide chat content in notification", "V57"),
		CC_ChatRetry(-1, "Retry Message/Media", "V305"),
		CC_ShowOnGallery(-1, "Show on Gallery", ""),
		CC_CallSettings(-1, "Call settings", "V58"),
		CC_CallForward(-1, "Call Forward", "V221"),
		CC_Voicemail(-1, "Voicemail", ""),
		CC_SpecialDialPlans(-1, "Special Dial Plans", ""),
		Notifications_PushNotification(-1, "Push notification", "V63"),
		Notifications_DND(-1, "Do not disturb", ""),
		Notifications_MsgNotifications(-1, "Message notifications", "V64"),
		Notifications_MsgNotificationTone(-1, "Notification tone", ""),
		Notifications_MsgVibrate(-1, "Vibrate", "D30"),
		Notifications_GroupNotifications(-1, "Group notifications", "V67"),
		Notifications_GroupNotificationTone(-1, "Notification tone", ""),
		Notifications_GroupVibrate(-1, "Vibrate", ""),
		Notifications_CallNotifications(-1, "Call notifications", "V68"),
		Notifications_CallRingtone(-1, "Ringtone", ""),
		Notifications_CallVibrate(-1, "Vibrate", "D30"),
		CC_MD_WhenUsingMobileData(-1, "When using mobile data", ""),
		CC_MD_WhenConnectedOnWifi(-1, "When connected on Wi-Fi", ""),
		CC_MD_WhenRoaming(-1, "When roaming", ""),
		CC_MD_NOTE(-1, "Note: Voice messages are always automatically downloaded for the best communication experience", "V128"),
		CC_CF_CallForwardOFF(-1, "Off", ""),
		CC_CF_CallForwardUnconditional(-1, "Unconditional", ""),
		CC_CF_CallForwardIfNotAnswered(-1, "If not answered", ""),
		CC_CF_CallForwardTo(-1, "Forward to", ""),
		CC_CF_CallForwardExclusionList(-1, "ExclusionList", ""),
		CC_VM_DEPOSIT(-1, "Deposit Voicemail", ""),
		CC_VM_GREETING(-1, "Greeting", ""),
		CC_VM_GREETING_CUSTOM(-1, "Voicemail Greeting - Custom", ""),
		CC_SDP_Plans(-1, "Special Dial Plans", ""),
		FECC_Allow_Zoom(-1, "Allow Zoom", "V224"),
		FECC_DoNot_Allow_Zoom(-1, "Do not allow Zoom", "V225"),
		FECC_Aways_Ask(-1, "Always ask permission before zooming", "V226"),
		VideoQuality_480p_StandardDef(-1, "480p (Standard-def)", "V227"),
		VideoQuality_240p_LowDef(-1, "240p (Low-def)", "V228"),
		VideoQuality_120p_LowDef(-1, "120p (Low-def)", ""),
		VideoQuality_720p_HighDef_Message(-1, "High-def setting will consume higher bandwidth.", ""),
		VideoQuality_480p_LowDef_Message(-1, "Standard-def setting will consume higher bandwidth.", ""),
		VideoQuality_240p_LowDef_Message(-1, "Low-def setting will consume lesser bandwidth.", ""),
		VideoQuality_120p_LowDef_Message(-1, "Consumes lowest bandwidth.", ""),
		MC_Insert_Events(-1, "Add events in calendar automatically", ""),
		MC_Only_Outgoing_Meetings(-1, "Only outgoing meetings", ""),
		MC_Only_Incoming_Meetings(-1, "Only incoming meetings", ""),
		MC_Reminders(-1, "Reminders", ""),
		MC_Reminder_OnTime(-1, "On time", ""),
		MC_Reminder_Before_15Min(-1, "15 Minutes", ""),
		MC_Reminder_Before_1Hour(-1, "1 hour", ""),
		Location_Broadcast_My_location(-1, "Broadcast my location", "V230"),
		Location_Enable_Location_Services(-1, "Location settings", "V229"),
		Location_Check_My_location(-1, "Minimum time", ""),
		Location_Send_Updates_To_My_Contact(-1, "Minimum distance", ""),
		Account_Privacy_Messaging(-1, "Messaging", "V47"),
		Account_Privacy_BlockedContact(-1, "Blocked contacts:", "V131"),
		Account_Privacy_ReadReceipts(-1, "Read receipts", "V48"),
		Account_Privacy_InfoTurnOffReceipt(-1, "When this is on, people are notified when you have read their message. This enables read receipts for all conversations.", "V135"),
		Registered_Devices(-1, "Registered devices", ""),
		Custom_Notifications(-1, "Use custom notifications", "V254"),
		Custom_Notifications_MsgNotifications(-1, "Message notifications", "V64"),
		Custom_Notifications_MsgNotificationTone(-1, "Notification tone", ""),
		Custom_Notifications_MsgVibrate(-1, "Vibrate", "D30"),
		Custom_Notifications_CallNotifications(-1, "Call notifications", "V68"),
		Custom_Notifications_CallRingtone(-1, "Ringtone", ""),
		Custom_Notifications_CallVibrate(-1, "Vibrate", "D30"),
		Help_About(-1, "About", "V72"),
		Help_FAQ(-1, "FAQ", "V73"),
		Help_SystemStatus(-1, "System status", ""),
		Help_Terms(-1, "Terms and Privacy Policy", "V74"),
		Help_ContactUs(-1, "Contact us", ""),
		End(-1, "End", "");

		/**
		 * One row per constant, shared by everyone who calls getItem; enum constants live for the
		 * whole process, so the row and its flags do too.
		 */
		private SettingsRow row = null;
		private final int iconRes;
		private final String label;
		private final String labelKey;

		SettingsItem(int resId, String title, String key) {
			iconRes = resId;
			label = title;
			labelKey = key;
		}

		public SettingsRow getItem() {
			return getItem(true);
		}

		/**
		 * Creates the row on first use and then returns the same object. Each call translates the
		 * label again and overwrites visible, so the last caller decides what every holder of the
		 * row sees.
		 */
		public SettingsRow getItem(boolean visible) {
			if (row == null) {
				row = new SettingsRow(this, iconRes, label);
			}
			row.label = LanguageUtils.passThrough(labelKey, label);
			row.visible = visible;
			return row;
		}
	}

	/**
	 * One row on a settings page: which item it stands for, its texts and its check, visibility
	 * and click state.
	 */
	public static class SettingsRow implements Serializable {
		public void markAsInfo() {
			disabled = true;
		}
		// one of the registered devices; subtitle then holds the device id
		public boolean isDeviceItem = false;
		// the next back press only closes the keyboard opened from this row
		public boolean backPending = false;
		// the next pick on this tone row clears the tone instead of opening the picker
		public boolean pickPending = false;
		public boolean subtitleHidden = false;
		// an information note (markAsInfo): shown on a grey background
		public boolean disabled = false;
		// false greys the row out and ignores taps on it
		public boolean enabled = true;
		// a section title: shown in bold in the subtitle slot and not clickable
		public boolean isHeader = false;
		public String subtitle;
		public boolean selectable = false;
		public boolean checkedSet = false;
		public boolean checked = false;
		public boolean visible = true;
		public boolean hidden = false;
		public boolean clickable = false;
		public boolean highlighted = false;
		public SettingsItem setting;
		public int iconRes;
		public String label;

		public SettingsRow(SettingsItem item, int icon, String title) {
			setting = item;
			iconRes = icon;
			label = title;
		}

		/**
		 * Sets both flags, so code that tests either one skips the row.
		 */
		public void markHidden() {
			hidden = true;
			visible = false;
		}

		/**
		 * checkedSet tells a row with a check state apart from one without any, since checked
		 * alone is false for both.
		 */
		public void markChecked(boolean isChecked) {
			checkedSet = true;
			checked = isChecked;
		}

		@Override
		public String toString() {
			return "";
		}
	}

	/**
	 * One choice in a settings option list; changed marks a choice altered since the list was
	 * shown.
	 */
	public static class SettingsOption implements Serializable {
		public boolean changed = false;
		public String key;
		public String label;
		public String value;
		public boolean selected;

		public SettingsOption(String optKey, String optLabel, String curValue, boolean sel) {
			key = optKey;
			label = optLabel;
			value = curValue;
			selected = sel;
		}

		@Override
		public String toString() {
			return "";
		}
	}

	public static class SettingsEntry implements Serializable {
		public boolean changed = false;
		public String key;
		public String label;
		public String value;
		public boolean selected;

		public SettingsEntry(String entryKey, String entryLabel, String curValue, boolean sel) {
			key = entryKey;
			label = entryLabel;
			value = curValue;
			selected = sel;
		}
	}

	public enum MessageSendState {
		None,
		Queued,
		Sending,
		Success,
		Received,
		CouldNotSend,
		Failed
	}

	/**
	 * A user's reported location, with latitude and longitude kept as text as the SDK delivers
	 * them.
	 */
	public static class UserLocation implements Serializable {
		public String udid;
		public String user;
		public String latitude;
		public String longitude;

		UserLocation(MocaSettings.MOCA_LOCATION location) {
			udid = location.udid;
			user = location.user;
			latitude = location.latitude;
			longitude = location.longitude;
		}

		@Override
		public String toString() {
			return "";
		}
	}

	/**
	 * One call-history entry: parsed start and end times, the direction and remote number worked
	 * out from the SDK log, and the display fields for the call list.
	 */
	public static class CallLogEntry implements Serializable {
		// shown in the call list: the formatted duration, and the time while unseenCount is above 0
		public String durationText = "";
		public String whenText = "";
		public int unseenCount = 0;
		public boolean visible = true;
		public String displayName;
		public String presence;
		public String photoUri;
		public String downloadPath;
		public boolean isAction;
		public String highlightedName;
		public String note;
		public String summary;
		public String extra = "";
		public boolean isMeeting = false;
		public CallDirection direction = CallDirection.None;
		public CallMediaType mediaType = CallMediaType.None;
		public long startMillis = -1;
		public long endMillis = -1;
		public String callId;
		public String startTime;
		public String endTime;
		public String fromUser;
		public String toUser;
		public String number;
		public long duration;
		public String sessionType;
		public String moCallType;
		public String mtCallType;

		public CallLogEntry() {}

		/**
		 * Works out the remote side from who called whom. A call to us from a known sender is
		 * Incoming, or Missed when mtCallType says "missed"; a call from someone else, or one
		 * without a callee, takes fromUser as the number and keeps direction None; a call from us
		 * to a callee is Outgoing.
		 */
		public CallLogEntry(MocaSettings.MOCA_CALL_LOG log) {
			callId = log.callId;
			startTime = log.startTime;
			endTime = log.endTime;
			fromUser = log.fromUser;
			toUser = log.toUser;
			if(MainActivity.isOwnAddress(toUser) && !TextUtils.isEmpty(fromUser)) {
				number = fromUser;
				direction = log.mtCallType.equalsIgnoreCase("missed") ? CallDirection.Missed : CallDirection.Incoming;
			} else if(!MainActivity.isOwnAddress(fromUser) || TextUtils.isEmpty(toUser)) {
				if(TextUtils.isEmpty(toUser)) {
					boolean meeting = isMeeting;
				}
				number = fromUser;
			} else {
				number = toUser;
				direction = CallDirection.Outgoing;
			}

			// Both times are parsed with "yyyy-MM-dd HH:mm:ss"; duration in milliseconds is set
			// only when an end time was obtained, e.g. 10:00:00 to 10:01:30 gives 90,000.
			if(startMillis == -1) {
				startMillis = AppUtils.parseDate("yyyy-MM-dd HH:mm:ss", startTime);
			}
			if(endMillis == -1) {
				endMillis = AppUtils.parseDate("yyyy-MM-dd HH:mm:ss", endTime);
			}
			if(endMillis != -1) {
				duration = endMillis - startMillis;
			}
			sessionType = log.sessionType;
			moCallType = log.moCallType;
			mtCallType = log.mtCallType;
			isMeeting = log.isMeeting;
		}

		// Key of a quick-action row, or its display name when asKey is false
		public String getActionKey(boolean asKey) {
			// Rows without a number, or marked as actions, are the quick-action entries; their
			// English labels map to fixed keys such as "blast" or "schedule". Any other entry or
			// label gives "". The label test ignores case.
			if(TextUtils.isEmpty(number) || isAction) {
				if(displayName.equalsIgnoreCase("Blast message")) {
					return asKey ? "blast" : displayName;
				}
				if(displayName.equalsIgnoreCase("Start a group chat")) {
					return asKey ? "chat" : displayName;
				}
				if(displayName.equalsIgnoreCase("Start audio conference")) {
					return asKey ? "audio" : displayName;
				}
				if(displayName.equalsIgnoreCase("Start video conference")) {
					return asKey ? "video" : displayName;
				}
				if(displayName.equalsIgnoreCase("Schedule a meeting")) {
					return asKey ? "schedule" : displayName;
				}
			}
			return "";
		}

		/**
		 * An empty name falls back to the number. For a session type, the summary is e.g. "File
		 * transfer at " plus the formatted start: "filetransfer" and "groupfiletransfer" get
		 * readable names, other types appear trimmed as given.
		 */
		public void prepareDisplay() {
			if(TextUtils.isEmpty(displayName)) {
				displayName = number;
			}
			highlightedName = displayName;
			if(!TextUtils.isEmpty(sessionType)) {
				summary = (sessionType.trim().equals("filetransfer") ? "File transfer"
						: sessionType.trim().equals("groupfiletransfer") ? "Group file transfer" : sessionType.trim()) + " at "
						+ AppUtils.formatCallTime(startMillis);
			}
		}

		/**
		 * A null contact leaves the entry unchanged.
		 */
		public void applyContact(Contact contact) {
			if(contact != null) {
				number = contact.mobileNo;
				displayName = contact.displayName;
				presence = contact.presence;
				photoUri = contact.photoUri;
				downloadPath = contact.downloadPath;
			}
		}

		/**
		 * Search test for the call list: the number or the name as a prefix, then each word of the
		 * name. A blank query never matches, and the query must already be lower case.
		 */
		public boolean matches(String query, boolean updateDisplayName) {
			if(query != null && query.trim().length() != 0) {
				if(number != null && number.toLowerCase().startsWith(query)) {
					return true;
				}
				if(displayName != null) {
					if(displayName.toLowerCase().startsWith(query)) {
						if(updateDisplayName) {
							highlightedName = AppUtils.highlight(displayName, query);
						}
						return true;
					}
					String[] tokens = displayName.toLowerCase().split(" ");
					for(String s : tokens) {
						if(s.startsWith(query)) {
							if(updateDisplayName) {
								highlightedName = AppUtils.highlight(displayName, query);
							}
							return true;
						}
					}
				}
			}
			return false;
		}

		@Override
		public String toString() {
			return "";
		}
	}

	/**
	 * One person in a call or conference: their status, whether they are the active speaker or
	 * highlighted, and the media ("audio", "video") they send.
	 */
	public static class Participant {
		// presence copied from the contact for the list, and whether the host muted them
		public String presence = "";
		public boolean muted = false;
		public String photoUri;
		public String downloadPath;
		public String status;
		public String note;
		public boolean isActive;
		public List<String> media = new ArrayList<>();
		public boolean isHighlighted = false;
		public String number;
		public String name;

		public Participant(String number, String name) {
			this.number = number;
			this.name = name;
		}

		/**
		 * Sorts in place by name, ignoring case; every name must be non-null.
		 */
		public static void sortByName(List<Participant> list) {
			Collections.sort(list, new Comparator() {
				public int compareNames(Participant p1, Participant p2) {
					return p1.name.compareToIgnoreCase(p2.name);
				}

				@Override
				public int compare(Object o1, Object o2) {
					return compareNames((Participant) o1, (Participant) o2);
				}
			});
		}

		public void setPaths(String download, String photo) {
			downloadPath = download;
			photoUri = photo;
		}

		// Video implies audio; dropping audio drops video too
		public void setMedia(boolean enabled, String kind) {
			// Enabling "video" on an empty list gives ["audio", "video"]; disabling "audio" then
			// removes both. Adding a kind already present changes nothing.
			if(enabled) {
				if(!media.contains(kind)) {
					if(kind.equals("video") && !media.contains("audio")) {
						media.add("audio");
					}
					media.add(kind);
				}
			} else if(media.contains(kind)) {
				media.remove(kind);
				if(kind.equals("audio")) {
					media.remove("video");
				}
			}
		}

		public boolean hasVideo() {
			return media.contains("video");
		}

		@Override
		public String toString() {
			return "";
		}
	}

	/**
	 * One call, conference, screen share or whiteboard session: its state, media, participants and
	 * the many UI flags the call screens read. The participant helpers create the list on demand
	 * and look people up in ChatManager when adding them.
	 */
	public static class CallSession {
		// no hang-up tone when this session ends
		public boolean suppressNotification = false;
		// when the call was connected; -1 until then (the ongoing-call notification then shows startTime)
		public long connectedTime = -1;
		// a connected audio or video call can be merged with others into a conference
		public boolean canMerge() {
			return isConnected() && isMediaCall();
		}
		// media quality last reported for each side (null: none yet), and the network state
		public String localQuality = null;
		public String remoteQuality = null;
		public boolean isReconnecting = false;
		public boolean isReconnectPending = false;
		public boolean isNetworkPoor = false;
		// ringing or connected: neither ended nor rejected yet
		public boolean isInProgress() {
			return state != CallState.None && state != CallState.End && state != CallState.Rejected;
		}
		// recording: tag, requested or blocked, 1 once started, paused, whether this call records
		public String recordingTag = "";
		public boolean recordingBlocked = false;
		public boolean recordingRequested = false;
		public int recordingState = 0;
		public boolean isRecordingPaused = false;
		public boolean recordable = false;
		// files and doc shares received for this session and not yet seen, and whiteboards
		public int unreadFileCount = 0;
		public int unreadDocCount = 0;
		public int unreadWhiteboards = 0;
		// a conference built by merging or escalating calls; merge asked for on this call
		public boolean mergedCall = false;
		public boolean mergeRequested = false;
		// the call has been placed (callStart answered OK)
		public boolean callActive = false;
		// a PSTN (phone network) call: no chat, a DTMF keypad instead
		public boolean pstn = false;
		// conference spotlight: the participant shown, their name, and a spotlight asked for
		public String spotlightId = "";
		public String spotlightName = "";
		public String pendingSpotlight = "";
		public CallState screenShareState = CallState.None;
		// meeting join progress: "trying", "waiting" (in the lobby) or ""
		public String joinState = "";
		public boolean lectureMode = false;
		public boolean multiParty = false;
		// who transferred this call to us
		public Participant referer = null;
		// ticked in the active-session list for merging
		public boolean selected = false;
		// a conference chat or whiteboard was opened from the call screen
		public boolean featureOpened = false;
		// set when the call screen should open once the call connects
		public boolean pendingOpen = false;
		// a screen share of our own call; shareUrl is the page it is shown on
		public boolean isLocal = false;
		public String shareUrl = "";
		// canUseFeature and isVideo under the names the call screens use
		public boolean canPerform(String feature) {
			return canUseFeature(feature);
		}
		public boolean isVideoCall() {
			return isVideo();
		}
		// the group a group session (chat whiteboard) belongs to
		public String groupId = "";
		public boolean isGroupCall = false;
		// whiteboard and chat IMs received for this session and not yet seen
		public int unreadImCount = 0;
		public String conferenceTitle;
		public List<Participant> participants;
		public String switchState;
		public String recordingId;
		public String recordingPath;
		public String meetingId;
		public boolean isMeeting;
		public String photoUri;
		public String downloadPath;
		public String callId = "";
		public String sessionId = "";
		public CallDirection direction = CallDirection.None;
		public CallMediaType mediaType = CallMediaType.None;
		public CallState state = CallState.None;
		public String videoStatus = "disabled";
		public String audioStatus = "disabled";
		public boolean isMuted = false;
		public long createdAt = System.currentTimeMillis();
		public boolean isSpeakerOn = false;
		public boolean isOnHold = false;
		public boolean isVideoPaused = false;
		public String endReason = "";
		public long startTime = -1;
		public long endTime = -1;
		public boolean isFrontCamera = false;
		public boolean isMinimized = false;
		public boolean isAccepted = false;
		public boolean isRemoteHold = false;
		public boolean isRemoteVideoOn = false;
		public boolean isLocalVideoOn = false;
		public boolean restricted = false;
		public String errorMessage = "";
		public boolean isTransferred = false;
		public boolean isForwarded = false;
		public List<String> invitees = new ArrayList<>();
		public boolean isConference = false;
		public boolean isHost = false;
		public boolean isLocked = false;
		public String conferenceId = "";
		public Map<String, String> properties = new HashMap<>();
		public float zoomLevel = 1.0F;
		public String durationText = "";
		public String statusText = "";
		public String displayTitle = "";
		public String subtitle = "";
		public boolean isScreenSharing = false;
		public boolean isWhiteboardOn = false;
		public PresenterInfo presenter = null;
		public CallState previousState = CallState.None;
		public boolean isHandRaised = false;
		public boolean isChatOpen = false;
		public String videoLayout = "vad";
		public MocaSettings.VideoLayoutInfo layoutInfo = new MocaSettings.VideoLayoutInfo();
		public boolean isLayoutChanged = false;
		public boolean isRecording = false;
		public int screenIndex = 0;
		public int screenCount = 0;
		public int videoWidth = 0;
		public int videoHeight = 0;
		public String moderator = "";
		public int selectedIndex = -1;
		public List<String> activeFeatures = new ArrayList<>();
		public List<ShareItem> sharedItems = new ArrayList<>();
		public boolean isEnded = false;
		public String number;
		public String displayName;

		public CallSession(String number, String displayName) {
			this.number = number;
			this.displayName = displayName;
		}

		// Zoom is kept between 1 and 100
		public void adjustZoom(float delta) {
			// The step is added first and the result then held between 1 and 100, e.g. 99.5 plus 2
			// gives 100.
			zoomLevel += delta;
			if(zoomLevel > 100.0F) {
				zoomLevel = 100.0F;
			} else if(zoomLevel < 1.0F) {
				zoomLevel = 1.0F;
			}
		}

		/**
		 * Without a contact the number serves as the name and both picture paths are cleared.
		 */
		public void applyContact(Contact contact) {
			if(contact != null) {
				number = contact.mobileNo;
				displayName = contact.displayName;
				photoUri = contact.photoUri;
				downloadPath = contact.downloadPath;
			} else {
				displayName = number;
				photoUri = null;
				downloadPath = null;
			}
		}

		/**
		 * Marks the matching participant active and every other one inactive. When no participant
		 * matches, it is added with status "joined" through updateParticipantStatus and the pass
		 * runs again.
		 */
		public void setActiveSpeaker(String participantNumber) {
			boolean found = false;
			if(participants != null && participants.size() != 0) {
				for(Participant p : participants) {
					if(p.number.equals(participantNumber)) {
						p.isActive = true;
						found = true;
						continue;
					}
					p.isActive = false;
				}
			}
			if(!found) {
				updateParticipantStatus(participantNumber, "joined");
				setActiveSpeaker(participantNumber);
			}
		}

		/**
		 * Updates the status of the first participant with this number. Otherwise it appends a new
		 * participant, named from the matching contact, from this user's own data when the number
		 * is an own address, or else with the number as its name.
		 */
		public void updateParticipantStatus(String participantNumber, String status) {
			if(participants != null && participants.size() != 0) {
				for(Participant p : participants) {
					if(p.number.equals(participantNumber)) {
						p.status = status;
						return;
					}
				}
			}
			if(participants == null) {
				participants = new ArrayList<>();
			}
			Contact contact = ChatManager.getInstance().getContactByNumber(participantNumber);
			if(contact == null && MainActivity.isOwnAddress(participantNumber)) {
				contact = Contact.self(false);
			}
			Participant p;
			if(contact != null) {
				p = new Participant(contact.mobileNo, contact.displayName);
				p.setPaths(contact.downloadPath, contact.photoUri);
			} else {
				p = new Participant(participantNumber, participantNumber);
			}
			p.status = status;
			participants.add(p);
		}

		/**
		 * Changes the media of the first participant with this number; an unknown number is
		 * ignored.
		 */
		public void setParticipantMedia(String participantNumber, String kind, boolean enabled) {
			if(participants != null && participants.size() != 0) {
				Iterator<Participant> iterator = participants.iterator();
				while(iterator.hasNext()) {
					Participant p = iterator.next();
					if(p.number.equals(participantNumber)) {
						p.setMedia(enabled, kind);
						return;
					}
				}
			}
		}

		/**
		 * Turns the session into a conference with the given id. Each listed number is set to
		 * "waiting": existing participants are updated in place and missing ones are added from
		 * their contacts or as bare numbers.
		 */
		public void startConference(String id, List<String> numbers) {
			conferenceId = id;
			isConference = true;
			if(participants == null) {
				participants = new ArrayList<>();
			}
			for(String participantNumber : numbers) {
				boolean found = false;
				if(participants != null && participants.size() != 0) {
					for(Participant p : participants) {
						if(p.number.equals(participantNumber)) {
							p.status = "waiting";
							found = true;
							break;
						}
					}
				}
				if(!found) {
					Contact contact = ChatManager.getInstance().getContactByNumber(participantNumber);
					Participant p;
					if(contact != null) {
						p = new Participant(contact.mobileNo, contact.displayName);
						p.setPaths(contact.downloadPath, contact.photoUri);
					} else {
						p = new Participant(participantNumber, participantNumber);
					}
					p.status = "waiting";
					participants.add(p);
				}
			}
		}

		/**
		 * Sets the highlight of the first participant with this number; an unknown number is
		 * ignored.
		 */
		public void setParticipantHighlighted(String participantNumber, boolean highlighted) {
			if(participants != null && participants.size() != 0) {
				Iterator<Participant> iterator = participants.iterator();
				while(iterator.hasNext()) {
					Participant p = iterator.next();
					if(p.number.equals(participantNumber)) {
						p.isHighlighted = highlighted;
						return;
					}
				}
			}
		}

		public boolean isOutgoing() {
			return direction == CallDirection.Outgoing;
		}

		/**
		 * Compares by id only; two items with the same id count as the same share.
		 */
		public boolean hasSharedItem(ShareItem item) {
			for(ShareItem s : sharedItems) {
				if(s.id.equals(item.id)) {
					return true;
				}
			}
			return false;
		}

		public boolean isAudio() {
			return mediaType == CallMediaType.Audio;
		}

		// Whether a conference control action is available in this session
		public boolean isActionAllowed(String action) {
			if(isConference) {
				if(restricted) {
					switch(action) {
						case "nextlayout":
							return isVideo() && layoutInfo.hasNextScreen
									&& (videoLayout.equalsIgnoreCase("slide") || videoLayout.equalsIgnoreCase("grid"));
						case "prevlayout":
							return isVideo() && layoutInfo.hasPreviousScreen
									&& (videoLayout.equalsIgnoreCase("slide") || videoLayout.equalsIgnoreCase("grid"));
						case "record":
							return MainActivity.isOwnAddress(number);
						default:
							if(MainActivity.isOwnAddress(number)) {
								return true;
							}
							if(MainActivity.isOwnAddress(moderator)) {
								return true;
							}
							break;
					}
				} else {
					switch(action) {
						case "addparty":
						case "invite":
							return true;
						case "nextlayout":
							return isVideo() && layoutInfo.hasNextScreen
									&& (videoLayout.equalsIgnoreCase("slide") || videoLayout.equalsIgnoreCase("grid"));
						case "prevlayout":
							return isVideo() && layoutInfo.hasPreviousScreen
									&& (videoLayout.equalsIgnoreCase("slide") || videoLayout.equalsIgnoreCase("grid"));
						case "record":
							return !isRecording;
						default:
							break;
					}
				}
				switch(action) {
					case "spotlight":
					case "changevideolayout":
						return isVideo();
					default:
						break;
				}
			} else if(action.equals("record")) {
				return !isRecording;
			}
			return false;
		}

		public boolean isVideo() {
			return mediaType == CallMediaType.Video;
		}

		/**
		 * The feature name is not examined: any feature is allowed while the login session is
		 * active and the call is not on hold.
		 */
		public boolean canUseFeature(String feature) {
			if(!MainActivity.session.IsActive) {
				return false;
			}
			return !isOnHold;
		}

		/**
		 * Searches from the end and removes the last item with this id, if any; once no shared
		 * item is left, "ds" is dropped from the active features.
		 */
		public void removeSharedItem(String itemId) {
			int index = sharedItems.size() - 1;
			while(true) {
				if(index < 0) {
					index = -1;
					break;
				}
				if(sharedItems.get(index).id.equals(itemId)) {
					break;
				}
				index--;
			}
			if(index >= 0) {
				sharedItems.remove(index);
			}
			if(sharedItems.size() == 0) {
				activeFeatures.remove("ds");
			}
		}

		public boolean isMediaCall() {
			return mediaType == CallMediaType.Audio || mediaType == CallMediaType.Video;
		}

		public boolean isWhiteboard() {
			return mediaType == CallMediaType.WB;
		}

		/**
		 * The SDK call type: "video" or "groupvideo" for video, and "call" or "groupaudio" for
		 * every other media type.
		 */
		public String getCallTypeName() {
			if(mediaType == CallMediaType.Video) {
				return isConference ? "groupvideo" : "video";
			}
			return isConference ? "groupaudio" : "call";
		}

		/**
		 * Calling, Connecting and Incoming count as ringing; PreConnected does not.
		 */
		public boolean isRinging() {
			switch(state) {
				case Calling:
				case Connecting:
				case Incoming:
					return true;
				default:
					return false;
			}
		}

		public boolean isConnected() {
			return state == CallState.Connected;
		}

		/**
		 * The number of the first active participant while connected; otherwise, or when nobody is
		 * active, "".
		 */
		public String getActiveSpeaker() {
			if(isConnected() && participants != null && participants.size() != 0) {
				for(Participant p : participants) {
					if(p.isActive) {
						return p.number;
					}
				}
			}
			return "";
		}

		/**
		 * Case-insensitive "on"; a null state gives false.
		 */
		public boolean isSwitchOn() {
			if(switchState != null) {
				return switchState.equalsIgnoreCase("on");
			}
			return false;
		}

		@Override
		public String toString() {
			return "";
		}
	}

	/**
	 * Who is presenting in a conference; setNumber also fills the name from CallManager.
	 */
	public static class PresenterInfo {
		public String id;
		public String number;
		public String name;
		public String detail;

		public void setNumber(String presenterNumber) {
			number = presenterNumber;
			name = CallManager.getDisplayName(presenterNumber);
		}

		@Override
		public String toString() {
			return "";
		}
	}

	public enum CallMediaType {
		None,
		Audio,
		Video,
		WB,
		ScreenShare
	}

	public enum CallState {
		None,
		Incoming,
		Calling,
		Connecting,
		PreConnected,
		Connected,
		Rejected,
		End
	}

	public enum CallDirection {
		None,
		Incoming,
		Outgoing,
		Missed,
		Declined
	}

	public static class KeyValue implements Serializable {
		public String key;
		public String value;

		@Override
		public String toString() {
			return "";
		}
	}

	/**
	 * Text and box styling for a message; the colours are ARGB ints, with 0xFF000000 being opaque
	 * black.
	 */
	public static class MessageStyle {
		public String fontFamily;
		public String fontWeight;
		public String fontSize;
		public String fontColorName;
		public boolean bold;
		public boolean italic;
		public boolean underline;
		public int textSize = 0;
		public int lineSpacing = 0;
		public int textColor = -1;
		public int backgroundColor = 0xFF000000;
		public int paddingLeft = 0;
		public int paddingTop = 0;
		public int paddingRight = 0;
		public int borderColor = 0xFF000000;
		public int borderWidth = 1;
		public boolean visible = true;
		public List<KeyValue> entries = new ArrayList<>();

		public String isStrike = "false";
		public boolean isBlinking = false;
		public boolean isHighlighted = false;
		public List<String> tags = new ArrayList<>();
		public boolean isSelected = false;
		public boolean isMuted = false;

		public int radius = 0;
		public int radiusX = 0;
		public boolean isRounded = false;

		@Override
		public String toString() {
			return "";
		}
	}

	/**
	 * A shared file or set of attachments opened in the viewer, with the chat or call it comes
	 * from.
	 */
	public static class ShareItem {
		// a doc share: the peer it is shared with, and its group or call id (empty for a peer)
		public String sessionName;
		public String address;
		// a doc share opened from a call (address is then the call) rather than from a chat
		public boolean fromCall = false;
		// the attachment shown first
		public int startIndex = 0;
		// the chat it comes from: the peer's number, or the group id
		public String chatId;
		public String id;
		public String name;
		public String path;
		public String mime;
		public boolean isUpload;
		public boolean isOwn;
		public ShareType type;
		public String caption;
		public List<AttachmentItem> attachments;
		public int count;

		@Override
		public String toString() {
			return "";
		}
	}

	public enum ShareType {
		Image,
		Audio,
		Video,
		DocShare
	}

	/**
	 * Sorts newest first: e.g. times 5, 9, 7 are ordered 9, 7, 5, and equal times keep their
	 * relative order because Collections.sort is stable.
	 */
	private static class MessageTimeComparator implements Comparator {
		public int compareTime(ChatMessage m1, ChatMessage m2) {
			if (m1.time < m2.time) {
				return 1;
			} else if (m1.time > m2.time) {
				return -1;
			}
			return 0;
		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareTime((ChatMessage) o1, (ChatMessage) o2);
		}
	}

	/**
	 * Orders contacts by display name, ignoring case; every name must be non-null.
	 */
	private static class ContactComparator implements Comparator {
		public int compareNames(com.pelvino.triton.ChatData.Contact c1, com.pelvino.triton.ChatData.Contact c2) {
			return c1.displayName.compareToIgnoreCase(c2.displayName);
		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareNames((com.pelvino.triton.ChatData.Contact)o1, (com.pelvino.triton.ChatData.Contact) o2);
		}
	}

	/**
	 * Up to two upper-case initials from a name: the first letters of the first two words when
	 * both are A-Z letters, else the first word's letter alone. E.g. "  john   smith " gives "JS",
	 * "john 2nd" gives "J", and "42" gives "". Null and blank input give "".
	 */
	public static String getInitials(String input) {
		String res = "";
		try {
			String name = input;
			if(name != null) {
				name = name.trim();
				if(name.length()==0) {
					return res;
				}

				int len;
				do {
					len = name.length();
					// Repeats until no double space is left, so runs of any length shrink to one
					// space and split(" ") yields no empty words.
					name = name.replace("  ", " ");
				} while(len != name.length());

				if(name.contains(" ")) {
					String name1 = name;
					String asArr[] = name1.split(" ");
					if(startsWithLetter(String.valueOf(asArr[0].charAt(0))) &&
							startsWithLetter(String.valueOf(asArr[1].charAt(0)))) {
						res += asArr[0].charAt(0);
						res += asArr[1].charAt(0);
					} else if(startsWithLetter(String.valueOf(asArr[0].charAt(0)))) {
						res += asArr[0].charAt(0);
					}
				} else if(startsWithLetter(String.valueOf(name.charAt(0)))){
					res += name.charAt(0);
				}

				res = res.toUpperCase();
			}
		} catch(Exception e) {}
		return res;
	}

	/**
	 * Only ASCII letters pass after upper-casing (codes 65 to 90, "A" to "Z"); digits, signs and
	 * accented letters give false.
	 */
	private static boolean startsWithLetter(String c) {
		if(TextUtils.isEmpty(c)) {
			return false;
		}
		char p = c.toUpperCase().charAt(0);
		return (p >= 65 && p <= 90);
	}

	/**
	 * Sorts the list in place with ContactComparator.
	 */
	public static void sortContacts(List<Contact> list) {
		Collections.sort(list, new ContactComparator());
	}

	/**
	 * The translated greeting followed by the session id and a full stop.
	 */
	private static String getDefaultStatusMessage() {
		return LanguageUtils.passThrough("", "Hey there! I am using ") + MainActivity.getSessionId() + ".";
	}

	/**
	 * Sorts in place, newest first; an empty list returns before a comparator is created.
	 */
	public static void sortMessages(List<ChatMessage> list) {
		if(list.size() == 0) {
			return;
		}
		Collections.sort(list, new MessageTimeComparator());
	}

	/**
	 * A predefined quick text (whiteboard label or chat reply), kept in the saved list of
	 * PredefinedTextPanel. key identifies it in the lists: its language key, or its own id when it
	 * has none. Default texts are locked: they can be picked but not edited or deleted.
	 */
	public static class PredefinedItem implements Serializable {
		public String id;
		public String key;
		public String label;
		public String text;
		// "add" marks a row that adds a text instead of showing one
		public String type = "text";
		public boolean locked;
		public boolean selected = false;

		/**
		 * An empty or null key falls back to the id; label and text start as the same text.
		 */
		public PredefinedItem(String id, String key, String text, boolean isDefault) {
			this.id = id;
			this.key = TextUtils.isEmpty(key) ? id : key;
			this.label = text;
			this.text = text;
			this.locked = isDefault;
		}

		@Override
		public String toString() {
			return "";
		}
	}

	/**
	 * One whiteboard session as WhiteboardFragment keeps it (sessions, findSession): who it is
	 * with, the whiteboard messages received, the drawing tools last chosen and where the board was
	 * scrolled, so the board is restored when the session is shown again. isNew marks an invite not
	 * yet opened (listed in unreadSessionIds).
	 */
	public static class WhiteboardSession {
		public String sessionId;
		public String sessionName;
		public String mobileNo;
		public String gid;
		public boolean isGroup = false;
		public boolean isLiveConf = false;
		public boolean isNew = false;
		public List<KeyValue> messages = new ArrayList<>();
		public List<String> loadedFiles = new ArrayList<>();

		public int drawMode = 1;
		// "true" when shapes are drawn filled
		public String fillMode = "false";
		public int shapeIndex = 0;
		public int lineWidthIndex = 0;
		public int fontNameIndex = 0;
		public int fontSizeIndex = 0;
		public int fontStyleIndex = 0;
		// Colours, black to start with
		public int fillColor = 0xFF000000;
		public int lineColor = 0xFF000000;
		public int fontColor = 0xFF000000;
		public boolean zoomEnabled = true;
		public boolean scrollable = false;
		public int scrollX = 0;
		public int scrollY = 0;

		public boolean endReceived = false;
		public boolean deletePending = false;
		public boolean groupDisabled = false;
		public boolean groupDeleted = false;

		@Override
		public String toString() {
			return "";
		}
	}
}
