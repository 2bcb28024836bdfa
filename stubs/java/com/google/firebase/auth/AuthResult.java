// Stand-in for Firebase Authentication AuthResult: the outcome of a sign-in.
package com.google.firebase.auth;

public interface AuthResult {
}
