// Stand-in for Firebase Realtime Database DataSnapshot: an immutable copy of one node of the in-memory tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;
    private final String orderBy;

    DataSnapshot(DatabaseReference ref, Object value, String orderBy) {
        this.ref = ref;
        this.value = value;
        this.orderBy = orderBy;
    }

    public boolean exists() {
        return value != null;
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public <T> T getValue(Class<T> valueType) {
        if (value == null) return null;
        // Maps through Gson by fields, unlike the real SDK's mapper, which uses getters, setters
        // and public fields.
        if (valueType.isInstance(value)) return valueType.cast(value instanceof Map ? Tree.toTree(value) : value);
        return Tree.gson.fromJson(Tree.toJson(value), valueType);
    }

    public Iterable<DataSnapshot> getChildren() {
        Map<String, Object> children = Tree.children(value);
        List<DataSnapshot> list = new ArrayList<>();
        for (String k : Tree.sorted(children, orderBy)) list.add(new DataSnapshot(ref.child(k), children.get(k), null));
        return list;
    }
}
