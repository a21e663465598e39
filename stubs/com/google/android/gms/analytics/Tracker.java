// Stand-in for Google Analytics' tracker: there is no analytics server, so each hit is logged.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** Logs the hit's fields, with the screen name set last, as "hit {&cd=..., &t=...}". */
    public void send(Map<String, String> hit) {
        Map<String, String> fields = new TreeMap<String, String>(hit);
        if (screenName != null) {
            fields.put("&cd", screenName);
        }
        Log.i("Tracker", "hit " + fields);
    }
}
