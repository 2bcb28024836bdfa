// Stand-in for Cloud Firestore DocumentReference: reads and writes one document of the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;

public class DocumentReference {
    private final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(path.substring(path.lastIndexOf('/') + 1), FirebaseFirestore.documents.get(path)));
    }

    public Task<Void> set(Object data) {
        FirebaseFirestore.documents.put(path, new Gson().toJson(data));
        return Tasks.forResult(null);
    }
}
