/*
 * Stand-in for the Piwik (Matomo) Android SDK event builder (org.piwik.sdk.TrackHelper; not on Maven
 * Central): TrackHelper.track().event(category, action).name(..).value(..).with(tracker) hands the
 * event to the tracker; with no tracker set the event goes nowhere.
 */
package org.piwik.sdk;

public class TrackHelper {
    private TrackHelper() {
    }

    public static TrackHelper track() {
        return new TrackHelper();
    }

    public EventBuilder event(String category, String action) {
        return new EventBuilder(category, action);
    }

    public static class EventBuilder {
        private final String category;
        private final String action;
        private String name;
        private Float value;

        EventBuilder(String category, String action) {
            this.category = category;
            this.action = action;
        }

        public EventBuilder name(String name) {
            this.name = name;
            return this;
        }

        public EventBuilder value(Float value) {
            this.value = value;
            return this;
        }

        /**
         * A null tracker drops the event here, while the Piwik SDK calls the tracker anyway, so a
         * null one fails there.
         */
        public void with(Tracker tracker) {
            if (tracker != null) {
                tracker.track(category, action, name, value);
            }
        }
    }
}
