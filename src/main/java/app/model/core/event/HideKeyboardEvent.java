/*
 * Event with no fields; its type alone is the signal.
 */
package app.model.core.event;

public class HideKeyboardEvent {
}
