/*
 * Bridges a Play services task failure to LocationCallback: the exception is dropped and only
 * onNoLocation is called, so callers see a failure as no location.
 */
package common.listener;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;

import app.data.callback.LocationCallback;

public class LocationFailureListener implements OnFailureListener {
    public final LocationCallback callback;

    public LocationFailureListener(LocationCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFailure(@NonNull Exception e) {
        callback.onNoLocation();
    }
}
