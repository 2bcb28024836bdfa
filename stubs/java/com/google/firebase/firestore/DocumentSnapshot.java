// Stand-in for Cloud Firestore DocumentSnapshot: a copy of one stored document.
package com.google.firebase.firestore;

import com.google.gson.Gson;

/**
 * toObject parses the stored JSON with Gson, not Firestore's own class mapper.
 */
public class DocumentSnapshot {
    private final String json;

    private String id;

    DocumentSnapshot(String json) {
        this.json = json;
    }

    DocumentSnapshot(String id, String json) {
        this(json);
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public boolean exists() {
        return json != null;
    }

    public <T> T toObject(Class<T> valueType) {
        return json == null ? null : new Gson().fromJson(json, valueType);
    }
}
