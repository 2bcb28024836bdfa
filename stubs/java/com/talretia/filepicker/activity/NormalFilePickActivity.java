// Stand-in for the file picker's NormalFilePickActivity: lists files with the "Suffix" extensions, returns the tapped one under "ResultPickFILE".
package com.talretia.filepicker.activity;

import com.talretia.filepicker.filter.entity.BaseFile;
import com.talretia.filepicker.filter.entity.NormalFile;

import java.io.File;
import java.util.Locale;

public class NormalFilePickActivity extends FilePickActivity {
    public String title() {
        return "Escolha um arquivo";
    }

    public String resultKey() {
        return "ResultPickFILE";
    }

    public boolean accepts(String name) {
        String[] suffixes = getIntent().getStringArrayExtra("Suffix");
        if (suffixes == null) return true;
        for (String suffix : suffixes)
            if (name.endsWith("." + suffix.toLowerCase(Locale.ROOT))) return true;
        return false;
    }

    public BaseFile toBean(File file) {
        NormalFile normal = new NormalFile();
        normal.mimeType = mimeType(file.getName());
        return normal;
    }
}
