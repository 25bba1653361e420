/*
 * Describes one map marker: coordinates, a title, the owning user, optional address parts and the
 * map Marker object. fromItem fills coordinates and identity from a chat message. formatLabel
 * joins the address parts up to a chosen detail level, falling back to the raw coordinates.
 */
package com.pelvino.triton.apputils;

import android.text.TextUtils;

import com.pelvino.triton.ChatData;

public class MarkerInfo {
    public double latitude = 0.0;
    public double longitude = 0.0;
    public String title;
    public com.google.android.gms.maps.model.Marker marker;
    public String userId;
    public String subLocality;
    public String locality;
    public String adminArea;
    public String thoroughfare;

    /**
     * chatMessage.location must be non-null. A message with an empty number is treated as the
     * user's own share, with "self-share" as both title and user id.
     */
    public static MarkerInfo fromItem(ChatData.ChatMessage chatMessage) {
        MarkerInfo markerInfo = new MarkerInfo();
        markerInfo.latitude = chatMessage.location.latitude;
        markerInfo.longitude = chatMessage.location.longitude;

        String markerTitle = "";

        if (TextUtils.isEmpty(chatMessage.number)) {
            markerTitle = "self-share";
            markerInfo.userId = "self-share";
        }
        else {
            markerTitle = chatMessage.displayName;
            markerInfo.userId = chatMessage.number;
        }

        markerInfo.title = markerTitle;

        return markerInfo;
    }

    public String formatLabel(boolean includeLatLong, int level) {
        StringBuffer out = new StringBuffer();
        // Levels are cumulative: 1 gives subLocality, 2 adds locality, 3 adds adminArea, 4 adds
        // thoroughfare; empty parts are skipped without leaving stray separators.
        if ((level >= 1) && (!TextUtils.isEmpty(subLocality))) {
            out.append(subLocality);
        }
        if ((level >= 2) && (!TextUtils.isEmpty(locality))) {
            if (out.length() != 0) {
                out.append(", ");
            }
            out.append(locality);
        }
        if ((level >= 3) && (!TextUtils.isEmpty(adminArea))) {
            if (out.length() != 0) {
                out.append(", ");
            }
            out.append(adminArea);
        }
        if ((level >= 4) && (!TextUtils.isEmpty(thoroughfare))) {
            if (out.length() != 0) {
                out.append(", ");
            }
            out.append(thoroughfare);
        }
        // Coordinates are added when either is non-zero and they are either asked for or nothing
        // else was written. Level 2 with subLocality "A", locality "B" and includeLatLong false
        // gives "A, B"; with no address parts and position 1.5, 2.0 it gives "1.5,2.0".
        if (((latitude != 0.0) || (longitude != 0.0)) && ((includeLatLong) || (out.length() == 0))) {
            if (out.length() != 0) {
                out.append(", ");
            }
            out.append(latitude);
            out.append(",");
            out.append(longitude);
        }
        return out.toString();
    }

    /**
     * Resets strings to "" rather than null; formatLabel and toString treat both as empty.
     */
    public void clear() {
        marker = null;

        title = "";
        userId = "";
        latitude = 0.0;
        longitude = 0.0;
        thoroughfare = "";
        adminArea = "";
        locality = "";
        subLocality = "";
    }

    /**
     * Title and the three area fields appear only when non-empty; thoroughfare is not printed.
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("MarkerInfo{");
        sb.append("user='").append(userId).append('\'');
        sb.append(", geo=").append(latitude).append(",").append(longitude);
        if (!TextUtils.isEmpty(title))
            sb.append(", title='").append(title).append('\'');
        if (!TextUtils.isEmpty(subLocality))
            sb.append(", subLocality='").append(subLocality).append('\'');
        if (!TextUtils.isEmpty(locality))
            sb.append(", locality='").append(locality).append('\'');
        if (!TextUtils.isEmpty(adminArea))
            sb.append(", adminArea='").append(adminArea).append('\'');
        sb.append('}');
        return sb.toString();
    }

}
