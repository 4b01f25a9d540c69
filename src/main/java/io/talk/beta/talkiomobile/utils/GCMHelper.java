/*
 * Stores and checks the GCM registration id in the "gcm" preferences file. setRegistrationId
 * writes the id, the current versionCode and an expiry of now plus REGISTRATION_EXPIRY_TIME_MS
 * together. getRegistrationId returns the id only while the version still matches and the expiry
 * has not passed.
 */
package io.talk.beta.talkiomobile.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import io.talk.beta.talkiomobile.Constants;

/**
 * Keeps the GCM registration id in preferences with the app version and an expiry time. A stored
 * id from another app version or past its expiry reads as "", so the app registers again.
 */
public class GCMHelper {
    private static final String TAG = LogUtils.makeLogTag(GCMHelper.class);
    private static final String PREFS_NAME = "gcm";

    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(Constants.PROPERTY_REG_ID, "");
        if (registrationId.length() == 0) {
            return "";
        }
        // The MIN_VALUE default means a stored id without a version never matches the current
        // versionCode.
        int registeredVersion = prefs.getInt(Constants.PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        if (registeredVersion != getAppVersion(context)
                || System.currentTimeMillis() > prefs.getLong(Constants.PROPERTY_ON_SERVER_EXPIRATION_TIME, -1)) {
            LogUtils.LOGV(TAG, "Registration id is stale");
            return "";
        }
        return registrationId;
    }

    public static void setRegistrationId(Context context, String regId) {
        // All three values go in one commit, so they are always written together.
        getGCMPreferences(context).edit()
                .putString(Constants.PROPERTY_REG_ID, regId)
                .putInt(Constants.PROPERTY_APP_VERSION, getAppVersion(context))
                .putLong(Constants.PROPERTY_ON_SERVER_EXPIRATION_TIME, System.currentTimeMillis() + Constants.REGISTRATION_EXPIRY_TIME_MS)
                .commit();
    }

    private static SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that can't be found reads as version 0.
            return 0;
        }
    }
}
