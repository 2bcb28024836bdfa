// Stand-in for Firebase Storage entry point: objects are files under java.io.tmpdir/amsn-storage.
package com.google.firebase.storage;

import java.io.File;
import java.util.ArrayList;

public class FirebaseStorage {
    static final File ROOT = new File(System.getProperty("java.io.tmpdir"), "amsn-storage");
    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(new ArrayList<>());
    }
}
