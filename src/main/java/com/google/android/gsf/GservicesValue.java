/*
 * Typed setting read on each get() by its key, with a default. init must run before get() on
 * values from value(), since they read through the static sContentResolver. value() builds an
 * Integer setting that passes key and default to Gservices.getInt.
 */
package com.google.android.gsf;

import android.content.ContentResolver;
import android.content.Context;

public abstract class GservicesValue<T> {
    private static ContentResolver sContentResolver;

    protected final String mKey;
    protected final T mDefaultValue;

    public static void init(Context context) {
        sContentResolver = context.getContentResolver();
    }

    protected GservicesValue(String key, T defaultValue) {
        mKey = key;
        mDefaultValue = defaultValue;
    }

    protected abstract T retrieve(String key);

    public final T get() {
        return retrieve(mKey);
    }

    public static GservicesValue<Integer> value(String key, final Integer defaultValue) {
        return new GservicesValue<Integer>(key, defaultValue) {
            @Override
            protected Integer retrieve(String key) {
                // Reads mKey rather than the key parameter; both are equal because get() passes
                // mKey.
                return Gservices.getInt(sContentResolver, mKey, mDefaultValue);
            }
        };
    }
}
