// Stand-in for the maker's helper library (not served by any registry): SharedPreferences whose
// writes tell the registered listeners which key changed.
package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BasePrefsHelperMultiProcess {

    public interface PrefsListener {
        void onPrefChanged(String key);
    }

    protected final SharedPreferences mPrefs;
    private final List<PrefsListener> mListeners = new CopyOnWriteArrayList<>();

    protected BasePrefsHelperMultiProcess(Context context, String name) {
        mPrefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void addPrefsListener(PrefsListener listener) {
        if (!mListeners.contains(listener)) mListeners.add(listener);
    }

    public void removePrefsListener(PrefsListener listener) {
        mListeners.remove(listener);
    }

    /** Stores a Boolean, Integer, Long or String; listeners hear the key only when the value changes. */
    protected synchronized void put(String key, Object value) {
        if (Objects.equals(mPrefs.getAll().get(key), value)) return;
        SharedPreferences.Editor editor = mPrefs.edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else if (value instanceof Long) editor.putLong(key, (Long) value);
        else editor.putString(key, (String) value);
        editor.commit();
        for (PrefsListener listener : mListeners) {
            listener.onPrefChanged(key);
        }
    }
}
