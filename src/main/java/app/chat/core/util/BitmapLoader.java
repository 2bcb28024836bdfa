/*
 * Decodes an image file at a given path into a full-size Bitmap with BitmapFactory.
 */
package app.chat.core.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapLoader {
    public static BitmapLoader instance;

    public Bitmap load(String filePath) {
        return BitmapFactory.decodeFile(filePath);
    }
}
