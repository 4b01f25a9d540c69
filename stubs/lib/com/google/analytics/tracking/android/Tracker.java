// Stand-in for Google Analytics v2's Tracker: views and events are accepted and dropped.
package com.google.analytics.tracking.android;

public class Tracker {

    public void sendView(String screenName) {
    }

    public void sendEvent(String category, String action, String label, Long value) {
    }
}
