/*
 * Declares one handler per kind of incoming Firebase Cloud Messaging push (friend request,
 * message, status change, contact removal), and each handler receives the raw RemoteMessage.
 */
package app.core.common.notification;

import com.google.firebase.messaging.RemoteMessage;

public interface NotificationHandler {
    void handleFriendRequest(RemoteMessage remoteMessage);

    void handleSms(RemoteMessage remoteMessage);

    void handleStatusChange(RemoteMessage remoteMessage);

    void handleDeleteContact(RemoteMessage remoteMessage);
}
