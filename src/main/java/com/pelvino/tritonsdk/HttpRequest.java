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

    @Override
    public String toString() {
        // Always returns an empty string.
        return "";
    }
}
