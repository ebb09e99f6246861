/*
 * Parcels as its message string followed by the int code, and CREATOR rebuilds it from a Parcel in
 * the same order.
 */
package com.ss.android.socialbase.downloader.exception;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A download failure with its error code. Across AIDL it carries its code and message; the cause
 * stays in the process that made it.
 */
public class DownloadException extends Exception implements Parcelable {
    private final int errorCode;

    public DownloadException(int errorCode, Throwable cause) {
        // Exception(Throwable) sets the message to cause.toString(). So new DownloadException(5,
        // new IOException("full")) has the message "java.io.IOException: full", and a null cause
        // gives a null message.
        super(cause);
        this.errorCode = errorCode;
    }

    protected DownloadException(Parcel in) {
        // Reads in the order writeToParcel writes, string then int; swapping either side would
        // misread the code.
        super(in.readString());
        this.errorCode = in.readInt();
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getMessage());
        dest.writeInt(errorCode);
    }

    public int describeContents() {
        return 0;
    }

    public static final Creator<DownloadException> CREATOR = new Creator<DownloadException>() {
        public DownloadException createFromParcel(Parcel in) {
            return new DownloadException(in);
        }

        public DownloadException[] newArray(int size) {
            return new DownloadException[size];
        }
    };
}
