/*
 * Keeps one process-wide App instance, a SettingsHelper and an Upgrader, all created in onCreate,
 * and hands them out through static accessors so code without a Context can reach them. Every
 * accessor reads a static field that is null until onCreate has run, so a call made earlier throws
 * a NullPointerException. getLocalizedContext joins the two: it reads the stored language from the
 * settings and builds a context whose resources use that language.
 */
package com.privenex.security;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.privenex.security.prefs.SettingsHelper;
import com.privenex.security.pro.Upgrader;

import java.util.Locale;

public class App extends Application {
    private static App sInstance;
    private static SettingsHelper sSettings;
    private static Upgrader sUpgrader;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the helpers are built, so anything they do with App.getContext during
        // construction already finds the instance.
        sInstance = this;
        sSettings = new SettingsHelper(this);
        sUpgrader = new Upgrader();
    }

    public static Context getContext() {
        return sInstance.getApplicationContext();
    }

    public static SettingsHelper settings() {
        return sSettings;
    }

    public static Upgrader upgrader() {
        return sUpgrader;
    }

    public static boolean isPro() {
        return sUpgrader.isPro();
    }

    /**
     * The application context in the stored language, or as it is when none is stored.
     */
    public static Context getLocalizedContext() {
        String language = sSettings.getLanguage();
        // getLanguage returns its empty default until a language has been stored, and then the
        // device's own configuration is kept.
        if (language.isEmpty()) {
            return getContext();
        }
        // The configuration is copied before setLocale, so only the new context sees the stored
        // language and the application's shared resources keep theirs.
        Configuration config = new Configuration(getContext().getResources().getConfiguration());
        config.setLocale(new Locale(language));
        // Each call builds a new context, so a caller that needs it often should keep the result.
        return getContext().createConfigurationContext(config);
    }
}
