package com.selnenix.core.util;

/**
 * Values that GenericRestTemplate sends with every request: the logged-in customer and the device's push ids.
 */
public class HeaderUtil {

    /**
     * Empty until set. GenericRestTemplate leaves blank values out of requests.
     */
    public static String CUSTOMER_ID = "";

    public static String FCM_DEVICE_TOKEN = "";

    public static String CLEVER_TAP_ID = "";
}
