/*
 * Sets an HTTPS connection's socket factory from a new SSL context and its hostname verifier to
 * the platform default. It returns true when both are applied and false when any step throws.
 */
package com.pelvino.tritonsdk;

import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

final class AllowAllSsl {
    private static final String TAG = "al";

    protected static boolean allowAll(HttpsURLConnection hr) {
        boolean result = true;
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            // Null key and trust managers make init fall back to the installed default providers.
            sc.init(null, null, new java.security.SecureRandom());

            hr.setSSLSocketFactory(sc.getSocketFactory());
            HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            hr.setHostnameVerifier(hostnameVerifier);
        } catch (Exception e) {
            result = false;
        }
        return result;
    }
}
