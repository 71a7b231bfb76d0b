package com.selnenix.core.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.util.Collections;

public class CommonUtil {

    /**
     * The URL of the built URI with its query decoded, so that lists such as excludeFields=a,b go out as written.
     */
    public static String getDecodeUrl(URI uri) {
        return uri.getScheme() + ":" + uri.getSchemeSpecificPart();
    }

    /**
     * The first non-loopback address of the device, IPv4 or IPv6 as asked; "" when there is none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    String host = address.getHostAddress();
                    // IPv6 text always contains a colon, and dotted IPv4 never does.
                    boolean isIPv4 = host.indexOf(':') < 0;
                    if (!address.isLoopbackAddress() && isIPv4 == useIPv4) {
                        // Cuts off the scope, so "fe80::1%wlan0" becomes "fe80::1".
                        int zone = host.indexOf('%');
                        return zone < 0 ? host : host.substring(0, zone);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is printed, and the method falls through to "".
            e.printStackTrace();
        }
        return "";
    }
}
