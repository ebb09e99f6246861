/*
 * The order of the constants matters, because their ordinals are exchanged between processes.
 */
package com.ss.android.socialbase.downloader.constants;

/**
 * Which listeners of a task a listener belongs to. Across AIDL a type travels as its ordinal.
 */
public enum ListenerType {
    MAIN,
    SUB,
    NOTIFICATION
}
