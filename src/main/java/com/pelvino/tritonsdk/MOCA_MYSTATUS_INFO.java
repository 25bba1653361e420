/*
 * Holds one status post: who posted it, its kind, payload and time, and its likes, dislikes and
 * views. It is built either empty with all defaults or from a stored status record.
 */
package com.pelvino.tritonsdk;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class MOCA_MYSTATUS_INFO {
    public String id, mobile, caption;
    public MocaSettings.MOCA_MYSTATUS_TYPE type = MocaSettings.MOCA_MYSTATUS_TYPE.Text;
    public String payload;
    public long time;
    public MOCA_DIRECTION_STATUS status = MOCA_DIRECTION_STATUS.None;
    public MOCA_FILE_INFO fileInfo = null; //file upload or download path
    public boolean isViewed = false, isMuted = false;
    public int likesCount = 0, dislikesCount = 0, viewsCount = 0;
    public List<Pair<String, Long>> likes = new ArrayList<>();
    public List<Pair<String, Long>> dislikes = new ArrayList<>();
    public List<Pair<String, Long>> views = new ArrayList<>();

    /**
     * Sets every text field to "" and every counter to 0, so a new empty status has no null
     * strings.
     */
    public MOCA_MYSTATUS_INFO() {
        reset();
    }

    /**
     * Copies only the core fields. The counters stay 0, the reaction lists stay empty, fileInfo
     * stays null, and isMuted stays false.
     */
    public MOCA_MYSTATUS_INFO(ContactModel.MyStatusRecord record) {
        id = record.sid;
        mobile = record.remoteUsername;
        caption = record.caption;
        type = record.type;
        payload = record.text;
        time = record.time;

        status = record.status;
        isViewed = record.isViewed;
    }

    private void reset() {
        id = "";

        mobile = "";

        caption = "";
        type = MocaSettings.MOCA_MYSTATUS_TYPE.Text;
        payload = "";
        time = -1;

        isMuted = false;
        isViewed = false;
        likesCount = dislikesCount = viewsCount = 0;

        likes.clear();
        dislikes.clear();
        views.clear();
    }

    /**
     * Only Image and Video statuses carry a file. Every other type returns false.
     */
    public boolean isFt() { //file transfer object
        switch (type) {
            case Image:
            case Video:
                return true;

            default:
                return false;
        }
    }

    @Override
    public String toString() {
        String value = "";

        return value;
    }
}
