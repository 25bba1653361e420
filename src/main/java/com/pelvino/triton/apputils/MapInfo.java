/*
 * Mutable holder for one map pin's user, presence and coordinates, plus static helpers for
 * great-circle distance and for spotting missing or zero coordinates. Coordinates are kept as
 * strings, so hasLocationChanged compares text rather than numbers. The constructor sets each
 * identifying and location string to "" and presence to "offline"; address and action start as ""
 * from their declarations.
 */
package com.pelvino.triton.apputils;

import android.location.Location;
import android.text.TextUtils;

public class MapInfo {

    private String key;
    private String title;
    private String userId;
    private String displayName;
    private boolean online;
    private boolean tracking;

    private String presence;
    private String latitude;
    private String longitude;
    private String region;
    private String country;
    // street address for a pin placed by address, and the pending map action (ContactMapFragment.action*)
    private String address = "";
    private String action = "";

    private static double toRadians(double deg) {
        return deg * (Math.PI / 180);
    }

    /**
     * Haversine formula on a sphere of radius 6371, the mean Earth radius in kilometres, so with
     * inputs in degrees the result is kilometres rounded to three decimals, i.e. metre steps.
     */
    public static double haversineDistance(double lat1, double lng1, double lat2, double lng2) {
        int radius = 6371;

        double latitudeDistance = toRadians(lat2 - lat1);
        double longitudeDistance = toRadians(lng2 - lng1);
        double a = Math.sin(latitudeDistance / 2) * Math.sin(latitudeDistance / 2)
                + Math.cos(toRadians(lat1)) * Math.cos(toRadians(lat2))
                * Math.sin(longitudeDistance / 2) * Math.sin(longitudeDistance / 2);

        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        double distance = radius * c;
        distance = roundTo(distance, 3);
        return distance;
    }

    private static double roundTo(double value, int decimals) {
        if (decimals >= 0) {
            // Example: 1.23456 with 3 decimals uses factor 1000, 1234.56 rounds to 1235, giving
            // 1.235. Negative decimals throw.
            double shiftFactor = (long) Math.pow(10, decimals);
            long tempValue = Math.round(value * shiftFactor);
            return tempValue / shiftFactor;
        } else {
            throw new IllegalArgumentException();
        }
    }

    public static boolean hasValidLocation(Location location) {
        if (location == null)
            return false;

        // Either coordinate being exactly 0.0 counts as invalid, so this also rejects any point
        // lying exactly on the equator or the prime meridian.
        if (location.getLatitude() == 0.0 || location.getLongitude() == 0.0)
            return false;

        return true;
    }

    public static boolean isValidCoordinate(String latitude, String longitude) {
        if (TextUtils.isEmpty(latitude) || TextUtils.isEmpty(longitude))
            return false;

        // Unlike hasValidLocation, only both values zero together is rejected, and only in these
        // two text forms; a "0" or "0.00" pair passes.
        if (latitude.equals("0.0") && longitude.equals("0.0"))
            return false;

        if (latitude.equals("0.000000") && longitude.equals("0.000000"))
            return false;

        return true;
    }

    public String getKey() {
        return key;
    }
    public void setKey(String key) {
        this.key = key;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public void setTracking(boolean tracking) {
        this.tracking = tracking;
    }
    public boolean hasLocationChanged(String latitude, String longitude) {
        if (!MapInfo.isValidCoordinate(latitude, longitude))
            return false;
        // Plain string comparison: "1.50" against a stored "1.5" counts as changed. The stored
        // fields start as "", so the first valid pair always counts as a change.
        return !latitude.equals(this.latitude) || !longitude.equals(this.longitude);
    }
    public String getRegion() {
        return region;
    }
    public void setRegion(String region) {
        this.region = region;
    }
    public String getCountry() {
        return country;
    }
    public void setCountry(String country) {
        this.country = country;
    }
    public String getAddress() {
        return address;
    }
    public void setAddress(String address) {
        this.address = address;
    }
    public String getAction() {
        return action;
    }
    public void setAction(String action) {
        this.action = action;
    }
    public void setUserId(String userId) {
        this.userId = userId;
    }
    public boolean isOnline() {
        return online;
    }
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    public boolean isTracking() {
        return tracking;
    }
    public String getUserId() {
        return userId;
    }
    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }
    public String getDisplayName() {
        return displayName;
    }
    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
    public String getLatitude() {
        return latitude;
    }

    public void setPresence(String presence) {
        this.presence = presence;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getPresence() {
        return presence;
    }

    // the pin's status is the user's presence
    public String getStatus() {
        return presence;
    }

    public void setStatus(String status) {
        this.presence = status;
    }

    public MapInfo() {
    	
    	key = "";
    	title = "";
        userId = "";
        displayName = "";
        presence = "offline";
        latitude = "";
        longitude = "";
        region = "";
        country = "";

    }

    /**
     * Prints coordinates, user id, display name and presence only; key, title, region, country,
     * address and action are left out.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MapInfo{");
        sb.append("latitude='").append(latitude).append('\'');
        sb.append(", longitude='").append(longitude).append('\'');
        sb.append(", userId='").append(userId).append('\'');
        sb.append(", displayName='").append(displayName).append('\'');
        sb.append(", presence='").append(presence).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
