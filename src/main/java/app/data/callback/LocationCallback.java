/*
 * Single callback run when no location is available.
 */
package app.data.callback;

public interface LocationCallback {
    void onNoLocation();
}
