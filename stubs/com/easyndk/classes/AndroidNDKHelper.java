// Stand-in for the native engine's bridge: the engine itself is not rebuilt. It keeps the receiver,
// logs each message meant for the engine, and plays the engine's calls into Java.
package com.easyndk.classes;

import android.util.Log;

import org.json.JSONObject;

public class AndroidNDKHelper {

    public static final String TAG = "AndroidNDKHelper";

    private static Object receiver;

    public static void SetNDKReceiver(Object ndkReceiver) {
        receiver = ndkReceiver;
    }

    /** Logs the message as "name {json}", where the engine would receive it. */
    public static void SendMessageWithParameters(String name, JSONObject params) {
        Log.i(TAG, name + " " + params);
    }

    /** Plays the engine calling the receiver's method of that name with a JSON payload. */
    public static void CallFromEngine(String name, JSONObject params) throws Exception {
        receiver.getClass().getMethod(name, JSONObject.class).invoke(receiver, params);
    }
}
