/*
 * Stand-in for Firebase Auth's AuthCredential (Firebase Auth is not served here): the tokens of a
 * Google sign-in, handed to FirebaseAuth.signInWithCredential.
 */
package com.google.firebase.auth;

public class AuthCredential {

    final String idToken;
    final String accessToken;

    AuthCredential(String idToken, String accessToken) {
        this.idToken = idToken;
        this.accessToken = accessToken;
    }
}
