/*
 * Stand-in for Firebase Auth's FirebaseAuth. Firebase's sign-in service is not here: a credential
 * that carries a Google ID token signs in a user holding that token; one without fails.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential.idToken == null || credential.idToken.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("The credential carries no ID token"));
        }
        return Tasks.forResult(new AuthResult(new FirebaseUser(credential.idToken)));
    }
}
