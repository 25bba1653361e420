/*
 * Builds an XML list of the device's DNS servers from ConnectivityManager, starting from the
 * static MocaImpl.context. On API 23 and up only the active network is read. Below that, every
 * connected network is read, so a server shared by two networks appears twice. Empty addresses are
 * skipped, and finding no servers returns an empty string.
 */
package com.pelvino.tritonsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class NetworkUtils {

    public static final String tag = "t";

    private static int cachedDnsIndex = -1;
    private static long lastUpdateTime = -1;

    protected static String getDnsServersXml() {

        StringBuffer sb = new StringBuffer();

        try {
            List<String> dnsServers = new ArrayList<>();

            // Any exception from here on, such as a null context or null network info, is
            // swallowed by the catch below. The method then returns what sb holds, which is an
            // empty string if nothing was appended yet.
            Context applicationContext = MocaImpl.context.getApplicationContext();

            ConnectivityManager connectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
                Network ner = connectivityManager.getActiveNetwork();
                if(ner != null) {
                    for (InetAddress address : connectivityManager.getLinkProperties(ner).getDnsServers()) {
                        String hostAddress = address.getHostAddress();
                        if (!TextUtils.isEmpty(hostAddress)) {
                            dnsServers.add(hostAddress);
                        }
                    }
                }
            } else {
                for (Network ner : connectivityManager.getAllNetworks()) {

                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ner);
                    if (networkInfo.isConnected()) {

                        for (InetAddress address : connectivityManager.getLinkProperties(ner).getDnsServers()) {

                            String hostAddress = address.getHostAddress();
                            if(TextUtils.isEmpty(hostAddress))
                                continue;

                            dnsServers.add(hostAddress);
                        }
                    }
                }
            }

            if (dnsServers.size() == 0)
                return "";

            // Two servers A and B give
            // <dnsservers><dnsserver>A</dnsserver><dnsserver>B</dnsserver></dnsservers>; the
            // address text is appended as is.
            sb.append("<dnsservers>");

            for (String cn : dnsServers) {
                sb.append("<dnsserver>");
                sb.append(cn);
                sb.append("</dnsserver>");
            }

            sb.append("</dnsservers>");

        } catch (Exception ex) {

        }

        return sb.toString();

    }

    /**
     * Null or empty gives false; otherwise the result is true at five or more characters, so
     * "abcd" is false and "abcde" is true.
     */
    public static boolean hasMinimumLength(final String str) {
        if (TextUtils.isEmpty(str))
            return false;

        return str.length() >= 5;
    }
}
