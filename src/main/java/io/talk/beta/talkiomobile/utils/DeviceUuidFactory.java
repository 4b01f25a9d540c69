/*
 * Injected as a singleton, it supplies one UUID per install that survives restarts. getDeviceUuid
 * checks the field in memory, then the device_id preference, and computes a new value only when
 * both are empty, writing it back at once. getFingerPrint appends that UUID to build details.
 */
package io.talk.beta.talkiomobile.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * Per-device UUID, derived from ANDROID_ID when it is usable (else random) and kept in its own
 * preferences file, so it stays the same across runs.
 */
@Singleton
public class DeviceUuidFactory {
    private static final String PREFS_FILE = "device_id.xml";
    private static final String PREFS_DEVICE_ID = "device_id";
    /**
     * The ANDROID_ID shared by many devices of one buggy Android 2.2 batch.
     */
    private static final String BROKEN_ANDROID_ID = "9774d56d682e549c";

    private final Context mContext;
    private UUID mUuid;

    @Inject
    public DeviceUuidFactory(Application application) {
        mContext = application;
    }

    /**
     * synchronized so two threads asking at once cannot compute and store different values.
     */
    public synchronized UUID getDeviceUuid() {
        if (mUuid == null) {
            final SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            final String id = prefs.getString(PREFS_DEVICE_ID, null);
            if (id != null) {
                mUuid = UUID.fromString(id);
            } else {
                final String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                try {
                    // nameUUIDFromBytes is deterministic, so the same ANDROID_ID always gives the
                    // same UUID, even after the preferences file is cleared; a null or
                    // BROKEN_ANDROID_ID value falls back to a random UUID.
                    mUuid = (androidId != null && !BROKEN_ANDROID_ID.equals(androidId))
                            ? UUID.nameUUIDFromBytes(androidId.getBytes("utf8"))
                            : UUID.randomUUID();
                } catch (UnsupportedEncodingException e) {
                    mUuid = UUID.randomUUID();
                }
                // commit writes synchronously, so the value is stored before it is returned.
                prefs.edit().putString(PREFS_DEVICE_ID, mUuid.toString()).commit();
            }
        }
        return mUuid;
    }

    /**
     * The build fingerprint together with the device UUID.
     */
    public String getFingerPrint() {
        // Fields are joined with ";" in the order fingerprint, manufacturer, model, uuid.
        return Build.FINGERPRINT + ";" + Build.MANUFACTURER + ";" + Build.MODEL + ";" + getDeviceUuid();
    }
}
