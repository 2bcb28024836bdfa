/*
 * Event carrying the text of a search query.
 */
package app.model.events;

public class SearchEvent {
    public String query;

    public SearchEvent(String query) {
        this.query = query;
    }
}
