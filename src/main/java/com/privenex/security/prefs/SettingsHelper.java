/*
 * Wraps one multi-process preference file, named "settings", in typed getters and setters. Reads
 * go straight to the inherited mPrefs with a default for a missing key, and writes go through the
 * inherited put, which also notifies the listeners added with addPrefsListener, passing them the
 * changed key. Scan times are stored per app under keys made from a prefix plus the package name.
 * The threat-detected signal is a key whose value only has to change: its listeners react to the
 * key, not to what is stored.
 */
package com.privenex.security.prefs;

import android.content.Context;

import com.privenex.security.model.ThreatInfo;
import com.privenex.taflib.helpers.BasePrefsHelperMultiProcess;

public class SettingsHelper extends BasePrefsHelperMultiProcess {
    /**
     * Every helper built with this name shares the same stored values.
     */
    public static final String PREFS_NAME = "settings";

    public static final String KEY_PREF_LANGUAGE = "language";
    public static final String KEY_PREF_THEME = "theme";
    public static final String KEY_PREF_PROTECTION_ENABLED = "protectionEnabled";
    public static final String KEY_PREF_SERVER_ACTIVATED = "serverActivated";
    public static final String KEY_PREF_IGNORE_PROTECTION = "ignoreProtection";
    public static final String KEY_PREF_IGNORE_FIRST_SCAN = "ignoreFirstScan";
    public static final String KEY_PREF_LAST_SCAN_TIME = "lastScanTime";
    public static final String KEY_PREF_THREAT_STATE = "threatState";
    public static final String KEY_PREF_THREAT_DETECTED_SIGNAL = "threatDetectedSignal";
    /**
     * The trailing dot separates prefix and package, so com.example.due is stored under
     * appLastScanTime.com.example.due.
     */
    public static final String KEY_PREF_APP_LAST_SCAN_TIME = "appLastScanTime.";

    public SettingsHelper(Context context) {
        super(context, PREFS_NAME);
    }

    public String getLanguage() {
        // The empty default stands for no chosen language; App.getLocalizedContext then keeps the
        // device configuration.
        return mPrefs.getString(KEY_PREF_LANGUAGE, "");
    }

    public String getTheme() {
        // An unset theme reads as "light".
        return mPrefs.getString(KEY_PREF_THEME, "light");
    }

    public boolean getProtectionEnabled() {
        return mPrefs.getBoolean(KEY_PREF_PROTECTION_ENABLED, false);
    }

    public void setProtectionEnabled(boolean enabled) {
        put(KEY_PREF_PROTECTION_ENABLED, enabled);
    }

    public void setServerActivated(boolean activated) {
        put(KEY_PREF_SERVER_ACTIVATED, activated);
    }

    public boolean getIgnoreProtection() {
        return mPrefs.getBoolean(KEY_PREF_IGNORE_PROTECTION, false);
    }

    public void setIgnoreProtection(boolean ignore) {
        put(KEY_PREF_IGNORE_PROTECTION, ignore);
    }

    public boolean getIgnoreFirstScan() {
        return mPrefs.getBoolean(KEY_PREF_IGNORE_FIRST_SCAN, false);
    }

    public void setIgnoreFirstScan(boolean ignore) {
        put(KEY_PREF_IGNORE_FIRST_SCAN, ignore);
    }

    public long getLastScanTime() {
        // 0 until a scan time has been stored.
        return mPrefs.getLong(KEY_PREF_LAST_SCAN_TIME, 0);
    }

    public void setLastScanTime(long time) {
        put(KEY_PREF_LAST_SCAN_TIME, time);
    }

    public long getAppLastScanTime(String packageName) {
        // 0 for a package never given a scan time, including one that is not installed.
        return mPrefs.getLong(KEY_PREF_APP_LAST_SCAN_TIME + packageName, 0);
    }

    public void setAppLastScanTime(String packageName, long time) {
        put(KEY_PREF_APP_LAST_SCAN_TIME + packageName, time);
    }

    public int getThreatState() {
        // Reads STATE_SAFE until a state has been stored.
        return mPrefs.getInt(KEY_PREF_THREAT_STATE, ThreatInfo.STATE_SAFE);
    }

    public void setThreatState(int state) {
        put(KEY_PREF_THREAT_STATE, state);
    }

    /**
     * Stores a new value under its key, so that every listener hears that a threat was detected.
     */
    public void sendThreatDetectedSignal() {
        // System.nanoTime gives a different number on each call, so every call changes the stored
        // value and counts as a new change of the key.
        put(KEY_PREF_THREAT_DETECTED_SIGNAL, System.nanoTime());
    }
}
