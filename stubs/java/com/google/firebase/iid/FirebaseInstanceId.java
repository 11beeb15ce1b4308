/*
 * Plain stand-in for Firebase's instance id (the push service's device token). The push service
 * cannot be had here: this gives one random token per app process, which the app sends at sign-in
 * as it would send the real one.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }
}
