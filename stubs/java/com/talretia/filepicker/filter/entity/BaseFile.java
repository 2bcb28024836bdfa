// Stand-in for the file picker's BaseFile bean: a picked file's name, path and size.
package com.talretia.filepicker.filter.entity;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class BaseFile implements Parcelable {
    public String name;
    public String path;
    public long size;

    public BaseFile() {
    }

    protected BaseFile(Parcel in) {
        name = in.readString();
        path = in.readString();
        size = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(path);
        dest.writeLong(size);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
