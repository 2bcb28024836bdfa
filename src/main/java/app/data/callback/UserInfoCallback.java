/*
 * Single callback signalling that default user information should be used.
 */
package app.data.callback;

public interface UserInfoCallback {
    void onDefaultRequested();
}
