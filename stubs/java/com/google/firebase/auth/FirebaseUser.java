// Stand-in for Firebase Authentication FirebaseUser: the signed-in in-memory account.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String uid;
    private final String email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Checks only the in-memory account map in this stub, failing once the account is gone or was
     * re-created with a new uid.
     */
    public Task<Void> reload() {
        String[] account = FirebaseAuth.accounts.get(email);
        if (account == null || !account[0].equals(uid)) return Tasks.forException(new Exception(FirebaseAuth.NO_USER));
        return Tasks.forResult(null);
    }
}
