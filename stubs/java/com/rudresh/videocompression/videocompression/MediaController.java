// Stand-in for the video compressor's MediaController: copies the video uncompressed to a temp file (cachedFile).
package com.rudresh.videocompression.videocompression;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * convertVideo only copies the file byte for byte, so unlike the compressor the output keeps the
 * input's size and encoding.
 */
public class MediaController {
    public static File cachedFile;
    public static final MediaController instance = new MediaController();

    public static MediaController getInstance() {
        return instance;
    }

    public boolean convertVideo(String path) {
        try {
            File out = File.createTempFile("VIDEO_", ".mp4");
            try (InputStream in = new FileInputStream(path); OutputStream os = new FileOutputStream(out)) {
                byte[] buf = new byte[8192];
                for (int r; (r = in.read(buf)) > 0; ) os.write(buf, 0, r);
            }
            cachedFile = out;
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
