/*
 * A broadcast receiver whose onReceive ignores the context and intent, so every broadcast it gets
 * has no effect.
 */
package com.talretia.amsn.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
