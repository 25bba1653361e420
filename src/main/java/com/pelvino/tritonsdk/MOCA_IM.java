/*
 * Holds one chat message, filled from a stored message record. The message text is set only when
 * the caller asks for it. isFileType and setReviewStatus answer or set single fields, with
 * fallbacks for unknown values.
 */
package com.pelvino.tritonsdk;

import android.text.TextUtils;

/**
 * Class representing all mocachat message records
 */

public class MOCA_IM{
    public String imId = "", gid = "";
    public boolean isReceived = false;
    public String mobileno = "";


    public boolean isCompressed = false;
    public String message = "";
    public String ttl = "";

    public MOCA_IM_TYPE type = MOCA_IM_TYPE.Text;
    public MOCA_FILE_INFO fileInfo;

    public long time = -1, readTime = -1, lastEditTime = -1;
    public MOCA_DIRECTION_STATUS localStatus = MOCA_DIRECTION_STATUS.Read, status = MOCA_DIRECTION_STATUS.Sent;

    public MocaSettings.ReviewStatus reviewStatus = MocaSettings.ReviewStatus.None;
    public String reviewBy = "", trackId = "";

    public boolean isStarred = false;
    public boolean isEdited = false;

    public boolean mark4Delete = false, isFcm = false;
    public String recall = "";

    public boolean mark4DelOnMo = false, mark4DelOnMt = false, isLiveConf = false;

    MOCA_IM(){
    }

    MOCA_IM(ContactModel.ImRecord rec, boolean getDescription){
        imId = rec.imId;
        gid = rec.gid;
        isReceived = rec.isReceived;
        mobileno = rec.rUsername;
        type = rec.type;

        isCompressed = rec.isCompressed;
        time = rec.time;
        readTime = rec.readTime;
        lastEditTime = rec.lastEditTime;

        // The ttl is kept only when it is non-empty and not the text "null". Otherwise it stays
        // "".
        if(!TextUtils.isEmpty(rec.ttl) && !rec.ttl.equalsIgnoreCase("null")){
            ttl = rec.ttl;
        }

        localStatus = rec.localStatus;
        status = rec.status;
        reviewStatus = rec.reviewStatus;
        reviewBy = rec.reviewBy;

        trackId = rec.trackId;
        isStarred = rec.isStarred;
        isEdited = rec.isEdited;
        mark4Delete = rec.mark4Delete;
        recall = rec.recall;

        //deleted messages without a recall value are treated as recalled
        if(mark4Delete && TextUtils.isEmpty(recall))
            recall = "true";

        //collect description only when requested
        if (getDescription){
            // When a description is wanted, a deleted message shows "[Deleted]", an uncompressed
            // file record keeps its raw message text, and everything else goes through
            // ValueParser.decodeText.
            if (mark4Delete){
                message = "[Deleted]";

            } else if (!rec.isCompressed && rec.isFile()) {
                if (rec.isCompressed) {
                    ContactModel.logRecord("MOCA_IM()", false, rec);
                    message = rec.message;
                } else {
                    message = rec.message;
                }

                isCompressed = rec.isCompressed;

            } else {
                message = ValueParser.decodeText(rec.message);
            }
        }
    }

    /**
     * True for Audio, Picture, File, Video and DocShare, the same five types for which
     * MOCA_FILE_INFO.get looks up a file record.
     */
    protected boolean isFileType(){
        switch (type){
            case Audio:
            case Picture:
            case File:
            case Video:
            case DocShare:
                return true;

            default:
                return false;
        }
    }

    public void setReviewStatus(int index) {
        // Any failure, such as an index outside the enum range, falls back to ReviewStatus.None.
        try {
            reviewStatus = MocaSettings.ReviewStatus.values()[index];

        } catch (Exception ex) {
            reviewStatus = MocaSettings.ReviewStatus.None;
        }
    }

    @Override
    public String toString() {
        String value = "";

        return value;
    }
}
