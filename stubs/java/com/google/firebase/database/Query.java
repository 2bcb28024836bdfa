// Stand-in for Firebase Realtime Database Query: a path plus optional child ordering over the in-memory tree.
package com.google.firebase.database;

import java.util.List;

public class Query {
    final List<String> path;
    final String orderBy;

    Query(List<String> path, String orderBy) {
        this.path = path;
        this.orderBy = orderBy;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    public Query orderByChild(String child) {
        return new Query(path, child);
    }

    /**
     * This is a no-op in this stub, whereas the real SDK keeps the path cached locally.
     */
    public void keepSynced(boolean keepSynced) {
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Tree.listen(this, listener);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Tree.once(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        Tree.unlisten(listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        Tree.unlisten(listener);
    }
}
