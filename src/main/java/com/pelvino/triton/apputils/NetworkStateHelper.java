/*
 * Works out whether the device has a usable network address and fills a shared NetworkDetails
 * record with it. refreshNetworkInfo first checks the Wi-Fi connection. Failing that, it scans the
 * device's network interfaces for the first one with a usable address and, when telephony is
 * available, adds mobile operator details and a 2G/3G/4G label. isUsableAddress is the one filter
 * applied to every candidate address, and intToReversedIp turns the Wi-Fi integer address into
 * dotted text. isConnected only reads the flag left by the last refreshNetworkInfo call, so a
 * refresh must run first for it to mean anything.
 */
package com.pelvino.triton.apputils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Utility class to check and get network connectivity details (local IP, connected?, network type, etc)
 */
public class NetworkStateHelper
{
    /** constants ---------------------------------------------------------------*/

    private static String TAG = "a";

    /** framework vars ---------------------------------------------------------------*/

    private static final Pattern IPV4_PATTERN = Pattern.compile(
            "^(" + "25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(\\." + "(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}$");

    /** data instances ---------------------------------------------------------------*/

    public NetworkDetails info;

    /** main instances ---------------------------------------------------------------*/

    private Context context;

    /** base methods ---------------------------------------------------------------*/

    public NetworkStateHelper(Context context)
    {
        this.context = context;
        // info starts as an empty record so isConnected and refreshNetworkInfo have an object to
        // read and write before any refresh; refreshNetworkInfo may later replace it with an
        // interface's record.
        this.info = new NetworkDetails();
    }

    /** active network connections ------------------------------*/

    private String getNetworkGeneration(int networkType)
    {
        // Groups TelephonyManager network type codes into a generation label; any code not listed,
        // including the unknown type, gives an empty string, which refreshNetworkInfo then stores
        // as info.type.
        switch (networkType)
        {
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE :
                return "4G";
        }

        return "";
    }

    /** private helpers ---------------------------------------------------------------*/

    private boolean isUsableAddress(String address)
    {
        // Only these three exact strings are rejected as text; any other dotted quad that fits the
        // pattern is accepted by the next check.
        if (address == null || address.trim().isEmpty() || address.equals("127.0.0.1") || address.equals("0.0.0.0") || address.equals("127.0.0.0"))
        {
            return false;
        }

        if (isIpv4(address))
        {
            return true;
        }

        try
        {
            InetAddress inetAddress = InetAddress.getByName(address);

            // Text that is not dotted IPv4 is accepted only if it parses to an IPv6 address that is
            // not loopback, link-local or the any-address. A host name may be resolved through DNS here.
            return inetAddress instanceof Inet6Address && !inetAddress.isLoopbackAddress()
                    && !inetAddress.isLinkLocalAddress() && !inetAddress.isAnyLocalAddress();
        }
        catch (Exception e)
        {
            // in case of error we return false to avoid using the address
            return false;
        }
    }

    /**
     * Writes the int's bytes from most significant to least, so 0x0501A8C0 becomes 5.1.168.192.
     */
    private String intToIp(int address)
    {
        return ((address >> 24) & 0xFF) + "." + ((address >> 16) & 0xFF) + "." + ((address >> 8) & 0xFF) + "." + (address & 0xFF);
    }

    /**
     * matches() requires the whole string to fit the pattern, so surrounding spaces or a port
     * suffix make it fail.
     */
    private static boolean isIpv4(String ip)
    {
        return IPV4_PATTERN.matcher(ip).matches();
    }

    private String intToReversedIp(int address)
    {
        String ip = intToIp(address);
        String[] ipNums = ip.split("\\.");

        if (ipNums.length == 4)
        {
            return ipNums[3] + "." + ipNums[2] + "." + ipNums[1] + "." + ipNums[0];
        }
        else
        {
            return "0.0.0.0";
        }
    }


    /**
     * Builds one record for each interface the system lists, holding its name, display name and
     * last usable address. An interface with no usable address is still added, with its address
     * left empty. Any exception ends the scan and the records gathered so far are returned, so the
     * list may be empty.
     */
    private List<NetworkDetails> listNetworkInterfaces()
    {
        NetworkDetails nd;

        List<NetworkDetails> interfaces = new ArrayList<>();

        try
        {
            Enumeration<NetworkInterface> enumInterfaces = NetworkInterface.getNetworkInterfaces();

            while (enumInterfaces.hasMoreElements())
            {
                NetworkInterface networkInterface = enumInterfaces.nextElement();

                nd = new NetworkDetails();
                nd.name = networkInterface.getName();
                nd.displayName = networkInterface.getDisplayName();

                Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();

                while (inetAddresses.hasMoreElements())
                {
                    InetAddress inetAddress = inetAddresses.nextElement();

                    // Only the last usable address listed for each interface is kept, whichever
                    // family it is, so a link-local address listed after it doesn't hide it.
                    if (isUsableAddress(inetAddress.getHostAddress()))
                        nd.address = inetAddress.getHostAddress();
                }

                interfaces.add(nd);
            }
        }
        catch (Exception e) { }

        return interfaces;
    }

    /** public helpers ---------------------------------------------------------------*/

    public boolean isConnected()
    {
        // info is a public field and can be set to null from outside, so it is checked before the
        // flag from the last refresh is read.
        if (this.info == null)
        {
            return false;
        }

        return this.info.connected;
    }

    public boolean refreshNetworkInfo()
    {
        // Clears the flag and address first so a refresh that finds nothing leaves connected false
        // and address empty; other fields such as type keep their old values.
        info.connected = false;
        info.address = "";

        boolean result = false;

        try
        {
            if (context != null)
            {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                if (wifiManager.isWifiEnabled())
                {
                    String ip = intToReversedIp(wifiInfo.getIpAddress());

                    if (isUsableAddress(ip))
                    {
                        info.type = "WiFi";
                        info.address = ip;
                        info.bssid = wifiInfo.getBSSID();
                        info.macAddress = wifiInfo.getMacAddress();
                        info.displayName = wifiInfo.getSSID() ;
                        info.connected = true;

                        return true;
                    }
                }
            }

            /*
             * WIFI doesn't have a usable address so let's try to use a Cellular or
             * local network interface
             */

            for (NetworkDetails nd : listNetworkInterfaces())
            {
                // The first interface with a usable address wins, and its record replaces info
                // entirely, so Wi-Fi fields from earlier refreshes are dropped; if none qualifies,
                // result stays false and info keeps its cleared flags.
                if (isUsableAddress(nd.address))
                {
                    info = nd;
                    info.address = nd.address;
                    info.connected = true;

                    result = true;

                    break;
                }
            }

            if (result)
            {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                int dataState;

                boolean dataConnected;

                // Without a telephony service the data state counts as disconnected, so the check
                // further down still applies.
                if (telephonyManager != null)
                {
                    dataState = telephonyManager.getDataState();

                    ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    // Mobile data is judged from ConnectivityManager's TYPE_MOBILE network, with
                    // connecting counted as connected, not from dataState.
                    NetworkInfo tmNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    dataConnected = tmNetwork != null && tmNetwork.isConnectedOrConnecting();
                }
                else
                {
                    dataState = TelephonyManager.DATA_DISCONNECTED;
                    dataConnected = false;
                }

                String dataStateDesc = "";

                switch (dataState)
                {
                    case TelephonyManager.DATA_CONNECTED:
                        dataStateDesc = "DATA_CONNECTED";
                        break;

                    case TelephonyManager.DATA_CONNECTING:
                        dataStateDesc = "DATA_CONNECTING";
                        break;

                    case TelephonyManager.DATA_DISCONNECTED:
                        dataStateDesc = "DATA_DISCONNECTED";
                        break;

                    case TelephonyManager.DATA_SUSPENDED:
                        dataStateDesc = "DATA_SUSPENDED";
                        break;
                }

                // Operator fields and the generation label are filled only when mobile data is up;
                // otherwise info.type stays as the interface record set it, an empty string.
                if (dataConnected)
                {
                    info.operator = telephonyManager.getNetworkOperator();
                    info.operatorName = telephonyManager.getNetworkOperatorName();
                    info.simOperator = telephonyManager.getSimOperator();
                    info.simOperatorName = telephonyManager.getSimOperatorName();
                    info.networkType = telephonyManager.getNetworkType();
                    info.roaming = telephonyManager.isNetworkRoaming();
                    info.type = getNetworkGeneration(info.networkType);
                }

                // With mobile data down and a known data state other than DATA_CONNECTED, the
                // outcome is decided again from the chosen address; an unrecognised state leaves
                // dataStateDesc empty and falls through to return result.
                if (!dataConnected && !TextUtils.isEmpty(dataStateDesc))
                {
                    if (!dataStateDesc.equals("DATA_CONNECTED"))
                    {
                        if (isUsableAddress(info.address))
                        {
                            info.connected = true;
                            return true;
                        }
                        else
                        {
                            info.connected = false;
                            return false;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
        }

        // Any exception above is swallowed and result is returned as it stood, true once an
        // interface address has been taken.
        return result;
    }

    /** classes ---------------------------------------------------------------*/

    public class NetworkDetails
    {
        /**
         * A non-static inner class, so instances are tied to a NetworkStateHelper, as created
         * above. String fields default to empty rather than null, so isUsableAddress rejects an
         * unset address as blank.
         */
        public String name = "";
        public String displayName = "";
        public String address = "";
        public String type = "";

        private String bssid = "";
        private String macAddress = "";
        private String operator = "";
        private String operatorName = "";
        private String simOperator = "";
        private String simOperatorName = "";

        /**
         * -1 marks that no telephony network type has been read; it is set only when mobile data
         * is connected.
         */
        public int networkType = -1;

        public boolean connected, roaming;

        @Override
        public String toString() {
            return "";
        }
    }
}
