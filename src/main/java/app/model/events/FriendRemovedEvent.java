/*
 * Event with no fields; its type alone is the signal.
 */
package app.model.events;

public class FriendRemovedEvent {
}
