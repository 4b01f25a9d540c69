// Stand-in for Mixpanel's MixpanelAPI: analytics calls are accepted and dropped (nothing is sent or kept).
package com.mixpanel.android.mpmetrics;

import android.content.Context;

import org.json.JSONObject;

public class MixpanelAPI {

    public interface People {
        void identify(String distinctId);

        void set(String property, Object value);
    }

    private static final People PEOPLE = new People() {
        @Override
        public void identify(String distinctId) {
        }

        @Override
        public void set(String property, Object value) {
        }
    };

    /**
     * A new object per call, while Mixpanel keeps one instance per token and context.
     */
    public static MixpanelAPI getInstance(Context context, String token) {
        return new MixpanelAPI();
    }

    public void identify(String distinctId) {
    }

    public People getPeople() {
        return PEOPLE;
    }

    public void registerSuperPropertiesOnce(JSONObject properties) {
    }

    public void track(String eventName, JSONObject properties) {
    }

    public void flush() {
    }
}
