// Stand-in for Firebase Realtime Database DatabaseReference: a path into the in-memory tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {

    DatabaseReference(List<String> path) {
        super(path, null);
    }

    /**
     * In this stub, no check is made for characters the real SDK rejects, such as '.', '#' and
     * '$'.
     */
    public DatabaseReference child(String pathString) {
        List<String> p = new ArrayList<>(path);
        for (String s : pathString.split("/")) if (!s.isEmpty()) p.add(s);
        return new DatabaseReference(p);
    }

    public DatabaseReference push() {
        return child(Tree.pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public Task<Void> setValue(Object value) {
        return Tree.write(path, value);
    }

    public Task<Void> removeValue() {
        return Tree.write(path, null);
    }
}
