// Stand-in for Google Analytics' hit builders: each builds the fields of one hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds only event and screen-view hits, unlike Google Analytics, which also has builders for
 * exceptions and timings, and event values.
 */
public class HitBuilders {

    protected static class HitBuilder {
        protected final Map<String, String> fields = new HashMap<String, String>();

        public Map<String, String> build() {
            return new HashMap<String, String>(fields);
        }
    }

    public static class EventBuilder extends HitBuilder {
        public EventBuilder() {
            fields.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            fields.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            fields.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            fields.put("&el", label);
            return this;
        }
    }

    public static class ScreenViewBuilder extends HitBuilder {
        public ScreenViewBuilder() {
            fields.put("&t", "screenview");
        }
    }
}
