/*
 * Sends a request over HttpsURLConnection and records the status code, the status text and the
 * response body. Unlike the plain transport, it returns false when buildUrl yields null, logs
 * received headers when logTraffic is set, and reads the body for every status except 404 and 500.
 */
package com.pelvino.tritonsdk;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

final class HttpsTransport extends BaseHttpRequest {
    private static final String TAG = "an";

    @Override
    protected boolean isValid(HttpRequest r) {
        boolean result = true;
        HttpsURLConnection hr = null;
        try {
            URL url = buildUrl(r);
            if (url == null)
                return false;
            hr = (HttpsURLConnection) url.openConnection();

            hr.setRequestMethod("" + r.method);
            if (r.headers != null && r.headers.size() != 0)
                setRequestHeaders(hr, r.headers);
            if (requestBody.length() != 0)
                writeRequestBody(hr);

            statusCode = hr.getResponseCode();
            this.url = hr.getResponseMessage();

            if (r.logTraffic)
                readHeaders("Rx", hr);

            // These two statuses skip reading the body but still count as success; disconnect in
            // finally runs on this return too.
            if (statusCode == 404 || statusCode == 500)
                return result;

            readResponseBody(hr);
        } catch (Exception e) {
            result = false;
        } finally {
            if (hr != null)
                hr.disconnect();
        }
        return result;
    }

}
