/*
 * Wraps one SharedPreferences key with a lazily loaded in-memory copy. The first getValue reads
 * the store, later reads return the cached value, and setValue and delete update both the store
 * and the cache. Each instance takes the preferences set by the static initialize at the moment it
 * is constructed, so initialize must run first. The type token picks the typed getter and putter,
 * and all three public methods lock the instance.
 */
package com.selsaren.library.util;

import android.content.SharedPreferences;

/**
 * One entry of the preferences file handed to initialize(): read once and kept in memory, written
 * through on every set. Holds String, Boolean, Long or Integer; a missing entry reads as the
 * default (null when none is given).
 */
public class CachedValue<T> {

    private static SharedPreferences sharedPrefs;

    private final SharedPreferences sp;
    private final String key;
    private final T defValue;
    private final Class<T> type;
    private T value;
    /**
     * Kept apart from value so that a null value or default still counts as loaded and is not read
     * again.
     */
    private boolean loaded;

    public static void initialize(SharedPreferences sp) {
        sharedPrefs = sp;
    }

    public CachedValue(String key, Class<T> type) {
        this(key, null, type);
    }

    public CachedValue(String key, T defValue, Class<T> type) {
        this.sp = sharedPrefs;
        this.key = key;
        this.defValue = defValue;
        this.type = type;
    }

    public synchronized T getValue() {
        if (!loaded) {
            // contains is checked first, so the typed fallbacks in read never apply; for example,
            // a Long entry with default 5 returns 5 until something is stored.
            value = sp.contains(key) ? read() : defValue;
            loaded = true;
        }
        return value;
    }

    public synchronized void setValue(T value) {
        SharedPreferences.Editor editor = sp.edit();
        // null removes the entry and caches null, whereas delete caches defValue instead.
        if (value == null) {
            editor.remove(key);
        } else if (type == String.class) {
            editor.putString(key, (String) value);
        } else if (type == Boolean.class) {
            editor.putBoolean(key, (Boolean) value);
        } else if (type == Long.class) {
            editor.putLong(key, (Long) value);
        } else if (type == Integer.class) {
            editor.putInt(key, (Integer) value);
        } else {
            throw new IllegalArgumentException("Unsupported type " + type);
        }
        // apply writes in the background, and the cache is updated right after, so this instance
        // sees the new value at once.
        editor.apply();
        this.value = value;
        loaded = true;
    }

    public synchronized void delete() {
        sp.edit().remove(key).apply();
        value = defValue;
        loaded = true;
    }

    private T read() {
        Object stored;
        if (type == String.class) {
            stored = sp.getString(key, null);
        } else if (type == Boolean.class) {
            stored = sp.getBoolean(key, false);
        } else if (type == Long.class) {
            stored = sp.getLong(key, 0L);
        } else if (type == Integer.class) {
            stored = sp.getInt(key, 0);
        } else {
            throw new IllegalArgumentException("Unsupported type " + type);
        }
        return type.cast(stored);
    }
}
