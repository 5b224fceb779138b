// Stand-in for Firebase Performance's FirebasePerfUrlConnection: records nothing and hands back the plain connection.
package com.google.firebase.perf.network;

public final class FirebasePerfUrlConnection {
    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) {
        return connection;
    }
}
