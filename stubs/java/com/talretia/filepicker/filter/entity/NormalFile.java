// Stand-in for the file picker's NormalFile bean (documents).
package com.talretia.filepicker.filter.entity;

import android.os.Parcel;

/**
 * Unlike the library's bean, it keeps no id, bucket or date.
 */
public class NormalFile extends BaseFile {
    public String mimeType;

    public NormalFile() {
    }

    protected NormalFile(Parcel in) {
        super(in);
        mimeType = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mimeType);
    }

    public static final Creator<NormalFile> CREATOR = new Creator<NormalFile>() {
        @Override
        public NormalFile createFromParcel(Parcel in) {
            return new NormalFile(in);
        }

        @Override
        public NormalFile[] newArray(int size) {
            return new NormalFile[size];
        }
    };
}
