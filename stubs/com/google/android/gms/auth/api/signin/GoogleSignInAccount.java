/*
 * Stand-in for Google Sign-In's GoogleSignInAccount: the signed-in account's email and tokens.
 */
package com.google.android.gms.auth.api.signin;

/**
 * Keeps only email and two tokens; Google's class also has id, name and photo.
 */
public class GoogleSignInAccount {

    private final String email;
    private final String idToken;
    private final String serverAuthCode;

    GoogleSignInAccount(String email, String idToken, String serverAuthCode) {
        this.email = email;
        this.idToken = idToken;
        this.serverAuthCode = serverAuthCode;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
