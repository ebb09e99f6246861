/*
 * Value carried with every listener and handler call; its fields are final. Its parcel form is the
 * int id followed by the name string.
 */
package com.ss.android.socialbase.downloader.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a download is: its id and name. Passed as is across AIDL.
 */
public class DownloadInfo implements Parcelable {
    private final int id;
    private final String name;

    public DownloadInfo(int id, String name) {
        this.id = id;
        this.name = name;
    }

    protected DownloadInfo(Parcel in) {
        // Java evaluates arguments left to right, so the id is read before the name, matching
        // writeToParcel. A name written as null is read back as null.
        this(in.readInt(), in.readString());
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
    }

    public int describeContents() {
        return 0;
    }

    public static final Creator<DownloadInfo> CREATOR = new Creator<DownloadInfo>() {
        public DownloadInfo createFromParcel(Parcel in) {
            return new DownloadInfo(in);
        }

        public DownloadInfo[] newArray(int size) {
            return new DownloadInfo[size];
        }
    };
}
