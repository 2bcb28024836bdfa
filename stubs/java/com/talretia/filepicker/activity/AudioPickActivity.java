// Stand-in for the file picker's AudioPickActivity: lists audio files, returns the tapped one under "ResultPickAudio".
package com.talretia.filepicker.activity;

import com.talretia.filepicker.filter.entity.AudioFile;
import com.talretia.filepicker.filter.entity.BaseFile;

import java.io.File;

public class AudioPickActivity extends FilePickActivity {
    public String title() {
        return "Escolha um áudio";
    }

    public String resultKey() {
        return "ResultPickAudio";
    }

    public boolean accepts(String name) {
        return isMime(name, "audio/");
    }

    public BaseFile toBean(File file) {
        AudioFile audio = new AudioFile();
        audio.duration = duration(file);
        return audio;
    }
}
