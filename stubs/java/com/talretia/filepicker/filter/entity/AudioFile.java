// Stand-in for the file picker's AudioFile bean.
package com.talretia.filepicker.filter.entity;

import android.os.Parcel;

/**
 * Unlike the library's bean, it keeps no id, bucket or date.
 */
public class AudioFile extends BaseFile {
    public long duration;

    public AudioFile() {
    }

    protected AudioFile(Parcel in) {
        super(in);
        duration = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(duration);
    }

    public static final Creator<AudioFile> CREATOR = new Creator<AudioFile>() {
        @Override
        public AudioFile createFromParcel(Parcel in) {
            return new AudioFile(in);
        }

        @Override
        public AudioFile[] newArray(int size) {
            return new AudioFile[size];
        }
    };
}
