package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class HttpRequest {
    protected final RequestType type;
    protected final HttpConstants.HttpMethod method;
    protected final String baseUrl;
    protected String contentType;
    protected ContentValues params = new ContentValues();
    protected ContentValues headers = new ContentValues();
    protected Map<String, List<String>> multiHeaders;
    protected HashMap<String, String> extras = new HashMap<>();
    protected int connectTimeout = -1;
    protected int readTimeout = -1;
    protected boolean useCache = false;
    protected LinkedHashMap<String, String> indexedParams = new LinkedHashMap<>();
    protected boolean logTraffic = false;
    protected String tag = null;
    protected String payload;
    protected long startTime = -1;
    protected long endTime = -1;
    // Request id ("millis-type-urlhash", set by RequestBuilder), used to track running requests.
    protected String id;
    // Requests with the same non-null key are run one at a time by RequestQueue.
    protected String serialKey = null;
    // Set when the request could not be built; such a request is not queued.
    protected boolean invalid = false;
    // Set once RequestQueue has taken the request.
    protected boolean queued = false;
    // Attempts on connection failure and on an error status; 1 means a single attempt.
    protected int connectRetries = 1;
    protected int statusRetries = 1;
    // Milliseconds from startTime to the end of the last attempt.
    protected long elapsed = -1;


    /**
     * Copies only type, baseUrl, method and payload. Headers, params, timeouts and flags start at
     * their defaults.
     */
    protected HttpRequest(HttpRequest r) {
        this.type = r.type;
        this.baseUrl = r.baseUrl;
        this.method = r.method;
        this.payload = r.payload;
    }

    protected HttpRequest(String baseUrl, RequestType type, HttpConstants.HttpMethod method, String payload) {
        this.type = type;
        this.baseUrl = baseUrl;
        this.method = method;
        this.payload = payload;
    }

    /**
     * Keys are "0", "1", and so on, in argument order, and the LinkedHashMap keeps that order. A
     * null or empty array leaves the map unchanged.
     */
    protected void setIndexedParams(String... params) {
        if (params == null || params.length == 0)
            return;
        for (int i = 0; i < params.length; i++) {
            indexedParams.put("" + i, params[i]);
        }
    }

    /**
     * False for both null and empty payloads.
     */
    protected boolean hasPayload() {
        return !TextUtils.isEmpty(payload);
    }

    /**
     * False when there is no URL to send to.
     */
    protected boolean isUsable() {
        return !TextUtils.isEmpty(baseUrl);
    }

    @Override
    public String toString() {
        // Always returns an empty string.
        return "";
    }
}
