/*
 * Holds the state of one file upload or download: an identifying key, the remote id, server and
 * thumbnail URLs, local path, name and size, part numbers, flags for special kinds (docShare,
 * customPicture, myStatus, vmGreeting), an action word and a completed marker. The path
 * constructor reads the name and size from disk and sets the action to "geturl". updateMediaType,
 * or its alias prepare, then derives the MIME type, mediaType and status, so it must run after the
 * path and flags are set. FileTransferManager queues copies made with the copy constructor, and
 * many fields can also be reached through alias accessors near the end.
 */
package com.pelvino.tritonsdk;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;

final class FileTransferInfo {

    private final String tag = FileTransferInfo.class.getSimpleName();
    private String key;
    private String remoteId;
    private String url;
    private String thumbUrl;
    private String direction;
    /**
     * Stays None until resolveStatus runs, which only happens through updateMediaType; the special
     * flags outrank the MIME type when it is chosen.
     */
    private MocaCommon.MessageType status;
    private String filePath;
    private String extra;
    private String contentId;
    private String mediaId;
    private String hash;
    private String action;
    private boolean completed;
    /**
     * Set by updateMediaType from docShare and the MIME type. sourceType is set on its own,
     * through setSourceType or setForwardType.
     */
    private MOCA_IM_TYPE mediaType;
    private String mimeType;
    private String fileName;
    /**
     * -1 means the size is unknown (for example, the path constructor found no file); isValid
     * needs a value above 0.
     */
    private long fileSize;
    private boolean isThumbnail;
    private boolean docShare;
    private String docShareId;
    /**
     * Both part numbers start at -1 and change only through their setters.
     */
    private int partIndex;
    private int partCount;
    /**
     * These public flags are written directly by callers and steer resolveStatus, getTypeTag and
     * isGroupPicture.
     */
    public boolean customPicture;
    public boolean myStatus;
    public boolean vmGreeting;
    private long timestamp;
    private MOCA_IM_TYPE sourceType;
    /**
     * Buffer handed over by setData; getData returns a new array built from it, not the buffer
     * itself.
     */
    private ByteArrayOutputStream data;
    private boolean adHoc;

    /**
     * Builds a snapshot of another record for queueing. The defaults below are overwritten by the
     * copied fields that follow.
     */
    public FileTransferInfo(FileTransferInfo ftinfo) {
        status = MocaCommon.MessageType.None;
        mediaType = MOCA_IM_TYPE.File;
        mimeType = "";
        fileName = "";
        fileSize = -1;
        partIndex = -1;
        partCount = -1;
        docShare = false;
        docShareId = "";
        customPicture = false;
        myStatus = false;
        vmGreeting = false;
        timestamp = -1;
        sourceType = mediaType;
        extra = "";
        // sourceType, data and adHoc are not taken from the source, so the copy has sourceType
        // File, no data and adHoc false.
        key = ftinfo.key;
        remoteId = ftinfo.remoteId;
        url = ftinfo.url;
        thumbUrl = ftinfo.thumbUrl;
        direction = ftinfo.direction;
        status = ftinfo.status;
        filePath = ftinfo.filePath;
        extra = ftinfo.extra;
        contentId = ftinfo.contentId;
        mediaId = ftinfo.mediaId;
        hash = ftinfo.hash;
        action = ftinfo.action;
        mediaType = ftinfo.mediaType;
        mimeType = ftinfo.mimeType;
        fileName = ftinfo.fileName;
        fileSize = ftinfo.fileSize;
        docShare = ftinfo.docShare;
        docShareId = ftinfo.docShareId;
        partIndex = ftinfo.partIndex;
        partCount = ftinfo.partCount;
        customPicture = ftinfo.customPicture;
        myStatus = ftinfo.myStatus;
        vmGreeting = ftinfo.vmGreeting;
        isThumbnail = ftinfo.isThumbnail;
        timestamp = ftinfo.timestamp;
        completed = ftinfo.completed;
    }

    public FileTransferInfo(String direction, String path) {
        mediaType = MOCA_IM_TYPE.File;
        status = MocaCommon.MessageType.None;
        sourceType = mediaType;
        mimeType = "";
        docShareId = "";
        extra = "";
        fileName = "";
        fileSize = -1;
        partIndex = -1;
        partCount = -1;
        docShare = false;
        customPicture = false;
        myStatus = false;
        vmGreeting = false;
        timestamp = -1;
        this.direction = direction;
        filePath = path;
        // When the file is missing, fileName stays "" and fileSize stays -1, so isValid returns
        // false until setFileName and setFileSize fill them in.
        File f = new File(filePath);
        if (f.exists()) {
            fileName = f.getName();
            fileSize = f.length();
        }
        // A new record starts in the "geturl" action, the state isGeturl tests for.
        action = "geturl";
    }

    /**
     * The first matching rule wins: vmGreeting, then myStatus, customPicture and docShare, and
     * only then the MIME type. For example, a myStatus record with mimeType "image/png" gets
     * MyStatus, not Picture.
     */
    private void resolveStatus() {
        if (vmGreeting) {
            status = MocaCommon.MessageType.VmGreeting;
        }
        else if (myStatus) {
            status = MocaCommon.MessageType.MyStatus;
        }
        else if (customPicture) {
            status = MocaCommon.MessageType.CustomPicture;
        }
        else if (docShare) {
            status = MocaCommon.MessageType.DocShare;
        }
        else if (mimeType.contains("audio")) {
            status = MocaCommon.MessageType.Audio;
        }
        else if (mimeType.contains("video")) {
            status = MocaCommon.MessageType.Video;
        }
        else if (mimeType.contains("image")) {
            status = MocaCommon.MessageType.Picture;
        }
        else {
            status = MocaCommon.MessageType.File;
        }
    }

    /**
     * A record is valid only when all three hold: it has a url or a thumbUrl, a non-empty
     * remoteId, and a non-empty filePath with fileSize above 0. For example, a path-constructed
     * record whose file is missing has size -1 and fails.
     */
    public boolean isValid() {
        if (TextUtils.isEmpty(thumbUrl) && TextUtils.isEmpty(url)) {
            return false;
        }
        if (TextUtils.isEmpty(remoteId)) {
            return false;
        }
        return TextUtils.isEmpty(filePath) == false && fileSize > 0;
    }

    public byte[] getData() {
        // Returns null when setData was never called.
        if (data != null) {
            return data.toByteArray();
        }
        return null;
    }

    public boolean isThumbnail() {
        return isThumbnail;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isCompleted() {
        return completed;
    }

    public String getKey() {
        return key;
    }

    public void setData(ByteArrayOutputStream data) {
        this.data = data;
    }

    public void setSourceType(MOCA_IM_TYPE types) {
        sourceType = types;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setUrl(String url, String remoteId) {
        this.url = url;
        this.remoteId = remoteId;
    }

    public String getUrlOrEmpty(boolean nullToEmpty) {
        // With nullToEmpty false, a null url is returned as null; with it true, only null becomes
        // "" and any other value is returned unchanged.
        return nullToEmpty && url == null ? "" : url;
    }

    public void setPartIndex(int index) {
        partIndex = index;
    }

    public void setFileSize(long size) {
        fileSize = size;
    }

    public boolean isDocShare() {
        return docShare;
    }

    /**
     * The argument is treated as a file extension: xls, xlsx, doc, docx, ppt, pptx or pdf, in any
     * case. For example, "PDF" sets docShare and stores "PDF", while "txt" clears both fields.
     * Call it before updateMediaType so that mediaType becomes DocShare.
     */
    public boolean setDocShare(String docShareId) {
        if (FileUtils.isDocumentExt(docShareId)) {
            docShare = true;
            this.docShareId = docShareId;
        } else {
            docShare = false;
            this.docShareId = "";
        }
        return docShare;
    }

    public void setThumbUrl(String thumbUrl, String remoteId) {
        this.thumbUrl = thumbUrl;
        this.remoteId = remoteId;
    }

    public String getThumbUrlOrEmpty(boolean nullToEmpty) {
        return nullToEmpty && thumbUrl == null ? "" : thumbUrl;
    }

    public void setPartCount(int count) {
        partCount = count;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getDocShareId() {
        return docShareId;
    }

    public String getRemoteIdOrEmpty(boolean nullToEmpty) {
        return nullToEmpty && remoteId == null ? "" : remoteId;
    }

    public void setFilePath(String path) {
        filePath = path;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePathOrEmpty(boolean nullToEmpty) {
        return nullToEmpty && filePath == null ? "" : filePath;
    }

    public String getFileName() {
        return fileName == null ? "" : fileName;
    }

    public void setContentId(String id) {
        contentId = id;
    }

    public void setThumbnail(boolean isThumbnail) {
        this.isThumbnail = isThumbnail;
    }

    public String getContentId() {
        return contentId;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public String getDirection() {
        return direction;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setHash(String error) {
        hash = error;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public boolean isGeturl() {
        // action must be non-null, or equals throws; the constructors and the copy constructor set
        // or copy it.
        return action.equals("geturl");
    }

    public boolean hasMediaId() {
        return TextUtils.isEmpty(mediaId) == false;
    }

    public boolean isSameKey(String key) {
        // key must be set first, or this throws NullPointerException.
        return this.key.equals(key);
    }

    public String getHash() {
        return hash;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getAction() {
        return action;
    }

    public String getUrl() {
        return url;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public MocaCommon.MessageType getStatus() {
        return status;
    }

    public boolean hasThumbUrl() {
        return TextUtils.isEmpty(thumbUrl) == false;
    }

    public void updateMediaType() {
        mimeType = FileUtils.getMimeType(filePath);
        mimeType = mimeType.toLowerCase();
        // Only docShare is checked here, so a record with customPicture or myStatus can have
        // mediaType Picture while resolveStatus gives its status as CustomPicture or MyStatus.
        mediaType =
            docShare
                ? MOCA_IM_TYPE.DocShare
                : mimeType.contains("audio")
                    ? MOCA_IM_TYPE.Audio
                    : mimeType.contains("video")
                        ? MOCA_IM_TYPE.Video
                        : mimeType.contains("image")
                            ? MOCA_IM_TYPE.Picture
                            : MOCA_IM_TYPE.File;
        resolveStatus();
    }

    /**
     * At most one kind prefix is used, checked in the order docShare, customPicture, myStatus,
     * vmGreeting, then "thumbnail" is appended. For example, a docShare thumbnail gives
     * "docsharethumbnail" and a plain file gives "".
     */
    public String getTypeTag() {
        String tag = "";
        if (docShare) {
            tag = "docshare";
        }
        else if (customPicture) {
            tag = "custompicture";
        }
        else if (myStatus) {
            tag = "mystatus";
        }
        else if (vmGreeting) {
            tag = "vmgreeting";
        }
        tag += (isThumbnail ? "thumbnail" : "");
        return tag;
    }

    public MOCA_IM_TYPE getMediaType() {
        return mediaType;
    }

    public boolean isCompletedAction() {
        return action.equals("completed");
    }

    @Override
    public String toString() {
        return "";
    }

    public boolean isDownload() {
        // direction must be non-null here; isTemporary calls equals on the literal instead, so it
        // tolerates null.
        return direction.equals("download");
    }

    public boolean isUpload() {
        return direction.equals("upload");
    }

    public String getExtra() {
        return extra == null ? "" : extra;
    }

    public long getFileSize() {
        return fileSize;
    }

    public int getPartIndex() {
        return partIndex;
    }

    public int getPartCount() {
        return partCount;
    }

    // The names below are the ones MocaImpl and MocaImplCB use for the members above: the key is
    // the file id, thumbUrl holds the group id, url the contact (setGroup / setContact), and the
    // server URL of an upload is the content id (setUrl(String)), which FileTransferThread
    // requests as the media id; a download requests the record's url.

    public String getId() {
        return key;
    }

    public void setId(String id) {
        setKey(id);
    }

    public String getFileId() {
        return key;
    }

    public long getSize() {
        return fileSize;
    }

    public void setSize(long size) {
        setFileSize(size);
    }

    public String getPath() {
        return filePath;
    }

    public String getName(boolean nullToEmpty) {
        // Unlike getFileName, which always turns null into "", this returns null when nullToEmpty
        // is false.
        return nullToEmpty && fileName == null ? "" : fileName;
    }

    public String getCaption() {
        return getFileName();
    }

    /**
     * Replaces the file name when a non-empty custom name is given.
     */
    public void setCustomFileName(String name) {
        if (!TextUtils.isEmpty(name)) {
            fileName = name;
        }
    }

    /**
     * The name the file is uploaded under, e.g. a profile or group picture name.
     */
    public void setAttachment(String name) {
        setFileName(name);
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public MOCA_IM_TYPE getType() {
        return mediaType;
    }

    public void setForwardType(MOCA_IM_TYPE type) {
        setSourceType(type);
    }

    public boolean isDocument() {
        return docShare;
    }

    public String getDocType() {
        return docShareId;
    }

    public void setDocType(String extension) {
        setDocShare(extension);
    }

    public String getGroup(boolean nullToEmpty) {
        return getThumbUrlOrEmpty(nullToEmpty);
    }

    public void setGroup(String groupId, String remoteId) {
        setThumbUrl(groupId, remoteId);
    }

    public String getGroupId() {
        return thumbUrl;
    }

    public String getContact(boolean nullToEmpty) {
        return getUrlOrEmpty(nullToEmpty);
    }

    public void setContact(String contact, String remoteId) {
        setUrl(contact, remoteId);
    }

    public String getMobileNo() {
        return url;
    }

    public long getTime() {
        return timestamp;
    }

    public void setTime(long time) {
        setTimestamp(time);
    }

    /**
     * Derives the media type and status from the file, as updateMediaType does.
     */
    public void prepare() {
        updateMediaType();
    }

    public void setAdHoc(boolean adHoc) {
        this.adHoc = adHoc;
    }

    /**
     * The token the server hands out with the upload URL; it is sent as the hash.
     */
    public void setToken(String token) {
        setHash(token);
    }

    /**
     * The server URL of the transfer (upload or download endpoint).
     */
    public void setUrl(String url) {
        setContentId(url);
    }

    public String getFileType() {
        return getTypeTag();
    }

    public boolean isGroupPicture() {
        // True only when customPicture is set and thumbUrl, which setGroup fills, is non-empty.
        return customPicture && hasThumbUrl();
    }

    /**
     * Transfers made with direction "temp" are not stored in the message and file tables.
     */
    public boolean isTemporary() {
        return "temp".equals(direction);
    }
}
