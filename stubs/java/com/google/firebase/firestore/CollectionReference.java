// Stand-in for Cloud Firestore CollectionReference: names a collection of the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Unlike Firestore, which fetches asynchronously, get here returns an already completed task read
 * from the in-memory map.
 */
public class CollectionReference {
    private final String path;

    CollectionReference(String path) {
        this.path = path;
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(path + "/" + documentPath);
    }

    // The collection's documents, in id order.
    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> docs = new ArrayList<>();
        for (Map.Entry<String, String> e : new TreeMap<>(FirebaseFirestore.documents).entrySet()) {
            String id = e.getKey().startsWith(path + "/") ? e.getKey().substring(path.length() + 1) : null;
            if (id != null && !id.contains("/")) docs.add(new DocumentSnapshot(id, e.getValue()));
        }
        return Tasks.forResult(new QuerySnapshot(docs));
    }
}
