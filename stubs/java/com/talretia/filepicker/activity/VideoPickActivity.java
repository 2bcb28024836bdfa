// Stand-in for the file picker's VideoPickActivity: lists video files, returns the tapped one under "ResultPickVideo".
package com.talretia.filepicker.activity;

import com.talretia.filepicker.filter.entity.BaseFile;
import com.talretia.filepicker.filter.entity.VideoFile;

import java.io.File;

public class VideoPickActivity extends FilePickActivity {
    public String title() {
        return "Escolha um vídeo";
    }

    public String resultKey() {
        return "ResultPickVideo";
    }

    public boolean accepts(String name) {
        return isMime(name, "video/");
    }

    public BaseFile toBean(File file) {
        VideoFile video = new VideoFile();
        video.duration = duration(file);
        return video;
    }
}
