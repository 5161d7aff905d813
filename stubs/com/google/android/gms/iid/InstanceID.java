// Stand-in for GCM's InstanceID: a token made on the device, no server.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/**
 * Any arguments: one local UUID, not a GCM server token.
 */
public class InstanceID {
    private static InstanceID instance;
    private String token;

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) instance = new InstanceID();
        return instance;
    }

    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (token == null) token = UUID.randomUUID().toString();
        return token;
    }
}
