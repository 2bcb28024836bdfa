/*
 * Declares no methods, so it serves only as a type.
 */
package app.data.callback;

public interface FriendsListCallback {
}
