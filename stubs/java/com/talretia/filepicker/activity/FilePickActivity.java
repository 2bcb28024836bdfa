// Stand-in for the file picker's base screen: lists matching files under external storage; a tap returns that file.
package com.talretia.filepicker.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talretia.filepicker.filter.entity.BaseFile;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Unlike the library's pickers, which query the media store and let the user select several files
 * up to a limit, this screen walks external storage on the main thread, lists matches newest
 * first, and returns a one-item list under resultKey() after a single tap.
 */
public abstract class FilePickActivity extends Activity {
    public final ArrayList<File> files = new ArrayList<>();

    public abstract String title();

    public abstract String resultKey();

    public abstract boolean accepts(String name);

    public abstract BaseFile toBean(File file);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listar(Environment.getExternalStorageDirectory());
        Collections.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        ArrayList<String> names = new ArrayList<>();
        for (File f : files) names.add(f.getName());

        TextView header = new TextView(this);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        header.setPadding(pad, pad, pad, pad);
        header.setText(title());
        header.setTextSize(20);
        header.setTextColor(Color.WHITE);
        header.setBackgroundColor(getIntent().getIntExtra("color", Color.DKGRAY));
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            ArrayList<BaseFile> picked = new ArrayList<>();
            picked.add(fill(toBean(files.get(position)), files.get(position)));
            setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(resultKey(), picked));
            finish();
        });
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(header);
        root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
    }

    public void listar(File dir) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File f : children) {
            if (f.getName().startsWith(".")) continue;
            if (f.isDirectory()) listar(f);
            else if (accepts(f.getName().toLowerCase(Locale.ROOT))) files.add(f);
        }
    }

    public static BaseFile fill(BaseFile bean, File file) {
        bean.name = file.getName();
        bean.path = file.getPath();
        bean.size = file.length();
        return bean;
    }

    public static String mimeType(String name) {
        return URLConnection.guessContentTypeFromName(name);
    }

    public static boolean isMime(String name, String kind) {
        String mime = mimeType(name);
        return mime != null && mime.startsWith(kind);
    }

    public static long duration(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getPath());
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return ms == null ? 0 : Long.parseLong(ms);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
