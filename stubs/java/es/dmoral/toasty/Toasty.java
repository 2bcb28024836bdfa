// Stand-in for the Toasty library: plain short Toasts, unstyled.
package es.dmoral.toasty;

import android.content.Context;
import android.widget.Toast;

/**
 * Here success, error and info look alike; Toasty colours each kind differently.
 */
public class Toasty {
    public static Toast info(Context context, CharSequence message) {
        return Toast.makeText(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast info(Context context, int message) {
        return info(context, context.getString(message));
    }

    public static Toast success(Context context, CharSequence message) {
        return Toast.makeText(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast error(Context context, CharSequence message) {
        return Toast.makeText(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast error(Context context, int message) {
        return error(context, context.getString(message));
    }
}
