/*
 * Five client application kinds: ordering apps for Android and iOS, and order receiver apps for
 * desktop, Android and iOS.
 */
package com.selnenix.core.model;

public enum ApplicationVersionType {
    ANDROID_ORDERING_APP,
    IOS_ORDERING_APP,
    DESKTOP_ORDER_RECEIVER_APP,
    ANDROID_ORDER_RECEIVER_APP,
    IOS_ORDER_RECEIVER_APP
}
