// Stand-in for Firebase Authentication (a sign-in service): email/password accounts kept in memory.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseAuth {
    static final String NO_USER = "There is no user record corresponding to this identifier. The user may have been deleted.";
    /**
     * Accounts live only in this map, from email to {uid, password}, rather than on the real
     * service's server.
     */
    static final Map<String, String[]> accounts = new ConcurrentHashMap<>();
    private static final FirebaseAuth instance = new FirebaseAuth();
    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    /**
     * Failures in this stub are plain Exceptions carrying the service's message, not
     * FirebaseAuthException subclasses with error codes.
     */
    private static Exception badEmail(String email) {
        return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? null : new Exception("The email address is badly formatted.");
    }

    private Task<AuthResult> signIn(String email) {
        currentUser = new FirebaseUser(accounts.get(email)[0], email);
        return Tasks.forResult(new AuthResult() {
        });
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        Exception e = badEmail(email);
        if (e == null && password.length() < 6)
            e = new Exception("The given password is invalid. [ Password should be at least 6 characters ]");
        if (e == null && accounts.putIfAbsent(email, new String[]{UUID.randomUUID().toString().replace("-", ""), password}) != null)
            e = new Exception("The email address is already in use by another account.");
        // Returns an already finished task, with no network round trip.
        return e != null ? Tasks.forException(e) : signIn(email);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        Exception e = badEmail(email);
        String[] account = accounts.get(email);
        if (e == null && account == null) e = new Exception(NO_USER);
        if (e == null && !account[1].equals(password))
            e = new Exception("The password is invalid or the user does not have a password.");
        return e != null ? Tasks.forException(e) : signIn(email);
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        Exception e = badEmail(email);
        if (e == null && !accounts.containsKey(email)) e = new Exception(NO_USER);
        return e != null ? Tasks.forException(e) : Tasks.forResult(null);
    }
}
