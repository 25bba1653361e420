/*
 * Sends a request over a plain HttpURLConnection and records its status code, its status text and,
 * for 2xx and 3xx replies, the body. It returns false only when building the URL or a network step
 * throws; any status, including errors, leaves the result true.
 */
package com.pelvino.tritonsdk;

import java.net.HttpURLConnection;
import java.net.URL;

final class HttpTransport extends BaseHttpRequest {
    private static final String TAG = "am";

    @Override
    protected boolean isValid(HttpRequest r) {
        boolean result = true;
        HttpURLConnection hr = null;
        try {
            URL url = buildUrl(r);
            hr = (HttpURLConnection) url.openConnection();
            hr.setRequestMethod("" + r.method);
            if (r.headers != null && r.headers.size() != 0)
                setRequestHeaders(hr, r.headers);
            if (requestBody.length() != 0)
                writeRequestBody(hr);
            statusCode = hr.getResponseCode();
            // The status text goes into the inherited url field.
            this.url = hr.getResponseMessage();

            // Statuses 404 and 500 return at once and other errors fall through; neither path
            // reads a body, and disconnect in finally still runs.
            if (statusCode < 200 || statusCode >= 400) {
                if (statusCode == 404 || statusCode == 500)
                    return result;
            } else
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
