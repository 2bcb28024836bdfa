// Stand-in for the Pix image picker: asks the system for images (ACTION_GET_CONTENT) and returns their file paths.
package com.fxn.pix;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class Pix extends Activity {
    public static final String IMAGE_RESULTS = "image_results";
    public Options options;

    public static void start(Activity context, Options options) {
        Intent intent = new Intent(context, Pix.class);
        intent.putExtra("options", options);
        context.startActivityForResult(intent, options.requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        options = (Options) getIntent().getSerializableExtra("options");
        setRequestedOrientation(options.screenOrientation);
        if (savedInstanceState == null) {
            // This stub passes picking to the system content chooser, unlike the real Pix, which
            // opens its own camera and gallery screen; frontfacing and imageQuality are ignored
            // here.
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, options.count > 1);
            startActivityForResult(pick, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK || data == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        else if (data.getData() != null) uris.add(data.getData());
        ArrayList<String> paths = new ArrayList<>(options.preSelectedUrls);
        for (Uri uri : uris) {
            if (paths.size() >= options.count) break;
            String path = toPath(uri, paths.size());
            if (path != null) paths.add(path);
        }
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(IMAGE_RESULTS, paths));
        finish();
    }

    public String toPath(Uri uri, int n) {
        if ("file".equals(uri.getScheme())) return uri.getPath();
        File dir = new File(getExternalFilesDir(null), options.path);
        dir.mkdirs();
        File out = new File(dir, "IMG_" + System.currentTimeMillis() + "_" + n + ".jpg");
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[8192];
            for (int r; (r = in.read(buf)) > 0; ) os.write(buf, 0, r);
            return out.getPath();
        } catch (IOException e) {
            return null;
        }
    }
}
