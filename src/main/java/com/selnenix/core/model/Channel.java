/*
 * Four channel values: ALL alongside the specific WEB, IOS and ANDROID choices.
 */
package com.selnenix.core.model;

public enum Channel {
  ALL, WEB, IOS, ANDROID;
}
