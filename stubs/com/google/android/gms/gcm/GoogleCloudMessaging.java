// Stand-in for Google Cloud Messaging: there is no push server, so registering only gives this
// device a new token, and unregistering has no server to tell.
package com.google.android.gms.gcm;

import android.content.Context;

import java.util.UUID;

public class GoogleCloudMessaging {

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    /**
     * Takes no sender ids, unlike GCM's register(String...).
     */
    public String register() {
        return UUID.randomUUID().toString();
    }

    public void unregister() {
    }
}
