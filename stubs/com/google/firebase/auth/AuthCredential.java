/*
 * Stand-in for Firebase Auth's AuthCredential (Firebase Auth is not served here): the ID token of a
 * Google sign-in, handed to FirebaseAuth.signInWithCredential.
 */
package com.google.firebase.auth;

public class AuthCredential {

    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
