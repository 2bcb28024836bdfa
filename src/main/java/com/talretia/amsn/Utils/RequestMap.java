/*
 * A string-to-string HashMap created with one entry: the app's package name, under the key read
 * from string resource p.
 */
package com.talretia.amsn.Utils;

import android.content.Context;

import com.talretia.amsn.R;

import java.util.HashMap;

public class RequestMap extends HashMap<String, String> {

    public RequestMap(Context context) {
        put(context.getString(R.string.p), context.getPackageName());
    }
}
