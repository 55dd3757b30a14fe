/*
 * Collects analytics fields on a fluent builder whose setters return the builder so calls chain.
 * Nothing is reported until send. Send issues a trackEvent with category, action and properties.
 * It then issues a logEvent with the extra properties, label, value and note.
 */
package unnamed;

import android.content.Context;

import java.util.HashMap;

public class EventTracker {

    public static class EventBuilder {

        private String category;
        private String action;
        private String label;
        private String value;
        private String note;

        /**
         * properties feeds trackEvent. extraProperties feeds logEvent, and when merge is on it is
         * layered over a copy of properties.
         */
        private final HashMap<String, Object> properties = new HashMap<>();
        private final HashMap<String, Object> extraProperties = new HashMap<>();

        private final Context context;

        private boolean mergeEnabled;

        public EventBuilder(Context context) {
            this.context = context;
            mergeEnabled = false;
        }

        public EventBuilder setCategory(String category) {
            this.category = category;
            return this;
        }

        public EventBuilder setAction(String action) {
            this.action = action;
            return this;
        }

        public EventBuilder setLabel(String label) {
            this.label = label;
            return this;
        }

        public EventBuilder setValue(String value) {
            this.value = value;
            return this;
        }

        public EventBuilder setNote(String note) {
            this.note = note;
            return this;
        }

        public EventBuilder putProperty(String key, Object value) {
            this.properties.put(key, value);
            return this;
        }

        public EventBuilder putExtraProperty(String key, Object value) {
            this.extraProperties.put(key, value);
            return this;
        }

        public EventBuilder enableMerge() {
            this.mergeEnabled = true;
            return this;
        }

        /**
         * trackEvent is skipped unless both category and action are set. logEvent always runs,
         * even with an empty map and a null label, value and note.
         */
        public void send() {
            if (category != null && action != null) {
                Analytics.trackEvent(context, category, action, properties);
            }
            HashMap<String, Object> finalExtra;
            // With merge on, extra entries win on key clashes: properties {a:1,b:2} plus extras
            // {b:3} gives {a:1,b:3}. If merge is on but no extras were added, the empty extras map
            // is passed, not properties.
            if (mergeEnabled && extraProperties.size() > 0) {
                finalExtra = new HashMap<>(properties);
                finalExtra.putAll(extraProperties);
            } else {
                finalExtra = extraProperties;
            }
            Analytics.logEvent(context, finalExtra, label, value, note);
        }

    }
}
