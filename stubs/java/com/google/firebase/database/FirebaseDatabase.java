// Stand-in for Firebase Realtime Database entry point: hands out references into the in-memory tree.
package com.google.firebase.database;

import java.util.ArrayList;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(new ArrayList<>());
    }

    /** Empties the tree and drops its listeners (tests start from a clean database). */
    public static void reset() {
        synchronized (Tree.lock) {
            Tree.root = null;
            Tree.regs.clear();
        }
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }
}
