package com.elrero.samsungplugin;

import android.content.Context;
import android.preference.PreferenceManager;

import com.elrero.agent.common.MiLog;

import java.lang.reflect.Method;

/**
 * Class listing methods to access SharedPreferences from the plugin library. The implementation
 * of the methods can be set via a call to {@link #init}.
 */
public final class SharedPrefs {

    private static final String TAG = "SharedPrefs";

    private SharedPrefs() {
    }

    /**
     * Each reference is used on its own; a null one makes only that operation fall back to the
     * default SharedPreferences. They are invoked with a null receiver, so only static methods
     * work. An instance method would throw, be logged, and fall back to the default value.
     */
    private static Method getStringMethod = null;
    private static Method getBooleanMethod = null;
    private static Method containsMethod = null;
    private static Method removeMethod = null;
    private static Method putStringMethod = null;
    private static Method putBooleanMethod = null;

    /**
     * Initialization method setting appropriate implementation methods for {@link #getString},
     * {@link #getBoolean}, {@link #contains}, {@link #remove}, {@link #putString} and
     * {@link #putBoolean}. If {@link #init} was not called for a method or any null objects were
     * provided as {@link Method} reference then implementation defaults to using
     * {@link PreferenceManager} 'normal' SharedPreferences instance.
     *
     * @param getStringMeth Reference to a method to be used with {@link #getString}
     * @param getBooleanMeth Reference to a method to be used with {@link #getBoolean}
     * @param containsMeth Reference to a method to be used with {@link #contains}
     * @param removeMeth Reference to a method to be used with {@link #remove}
     * @param putStringMeth Reference to a method to be used with {@link #putString}
     * @param putBooleanMeth Reference to a method to be used with {@link #putBoolean}
     */
    public static void init(Method getStringMeth, Method getBooleanMeth, Method containsMeth,
                            Method removeMeth, Method putStringMeth, Method putBooleanMeth) {
        // Every call replaces all six references. Passing null for one reverts just that operation
        // to PreferenceManager.
        SharedPrefs.getStringMethod = getStringMeth;
        SharedPrefs.getBooleanMethod = getBooleanMeth;
        SharedPrefs.containsMethod = containsMeth;
        SharedPrefs.removeMethod = removeMeth;
        SharedPrefs.putStringMethod = putStringMeth;
        SharedPrefs.putBooleanMethod = putBooleanMeth;
    }

    /**
     * Fetch a string value from the shared preferences
     *
     * @param ctx          Context of the caller required to lazily initialize normal SharedPreferences
     * @param key          The name of the preference to retrieve
     * @param defaultValue Value to return if the preference is not set. Will be used as default
     *                     value to provide to 'normal' SharedPreferences as well if they are used.
     * @return Requested value, or defaultValue if value is not set.
     */
    public static String getString(Context ctx, String key, String defaultValue) {
        if (getStringMethod == null) {
            // ctx is only needed on this fallback path. The injected accessor never receives it.
            return PreferenceManager.getDefaultSharedPreferences(ctx).getString(key, defaultValue);
        } else {
            try {
                // Any failure, including a wrong signature or a non-String result, is logged and
                // defaultValue is returned instead.
                return (String) getStringMethod.invoke(null, key, defaultValue);
            } catch (final Exception e) {
                MiLog.e(TAG,
                        "Failed to invoke SharedPrefsAccessor.getString(String, String)"
                        + " method, error: "
                        + e.getMessage());
            }
        }
        return defaultValue;
    }

    /**
     * Fetch a boolean value from the shared preferences
     *
     * @param ctx          Context of the caller required to lazily initialize normal SharedPreferences
     * @param key          The name of the preference to retrieve
     * @param defaultValue Value to return if the preference is not set. Will be used as default
     *                     value to provide to 'normal' SharedPreferences as well if they are used.
     * @return Requested value, or defaultValue if value is not set.
     */
    public static boolean getBoolean(Context ctx, String key, boolean defaultValue) {
        if (getBooleanMethod == null) {
            return PreferenceManager.getDefaultSharedPreferences(ctx)
                    .getBoolean(key, defaultValue);
        } else {
            try {
                // A null result fails on unboxing. That failure is caught, so defaultValue is
                // returned.
                return (Boolean) getBooleanMethod
                        .invoke(null, key, defaultValue);
            } catch (final Exception e) {
                MiLog.e(TAG,
                        "Failed to invoke SharedPrefsAccessor.getBoolean(String, boolean)"
                        + " method, error: "
                        + e.getMessage());
            }
        }
        return defaultValue;
    }

    /**
     * Check if shared preferences contain the given key
     *
     * @param ctx Context of the caller required to lazily initialize normal SharedPreferences
     * @param key The name of the preference to retrieve
     * @return True if the preferences have a value for the given key.
     */
    public static boolean contains(Context ctx, String key) {
        if (containsMethod == null) {
            return PreferenceManager.getDefaultSharedPreferences(ctx).contains(key);
        } else {
            try {
                return (Boolean) containsMethod.invoke(null, key);
            } catch (final Exception e) {
                MiLog.e(TAG,
                        "Failed to invoke SharedPrefsAccessor.contains(String)"
                        + " method, error: "
                        + e.getMessage());
            }
        }
        // A failed accessor call reports false, which the caller cannot tell apart from an absent
        // key.
        return false;
    }

    /**
     * Remove value for given key from the agent shared preferences
     *
     * @param ctx Context of the caller required to lazily initialize normal SharedPreferences
     * @param key The name of the preference to remove
     */
    public static void remove(Context ctx, String key) {
        if (removeMethod == null) {
            // commit() writes synchronously, and its success result is ignored.
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().remove(key).commit();
        } else {
            try {
                // Failure is only logged, so the caller cannot tell whether the key was removed.
                removeMethod.invoke(null, key);
            } catch (final Exception e) {
                MiLog.e(TAG,
                        "Failed to invoke SharedPrefsAccessor.remove(String)"
                        + " method, error: "
                        + e.getMessage());
            }
        }
    }

    /**
     * Set a string value into the agent shared preferences
     *
     * @param ctx   Context of the caller required to lazily initialize normal SharedPreferences
     * @param key   The name of the preference to set
     * @param value Value to set for the preference
     */
    public static void putString(Context ctx, String key, String value) {
        if (putStringMethod == null) {
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(key, value)
                    .commit();
        } else {
            try {
                putStringMethod.invoke(null, key, value);
            } catch (final Exception e) {
                MiLog
                        .e(TAG,
                                "Failed to invoke SharedPrefsAccessor.putString(String, String)"
                                        + " method, error: "
                                        + e.getMessage());
            }
        }
    }

    /**
     * Set a boolean value into the agent shared preferences
     *
     * @param ctx   Context of the caller required to lazily initialize normal SharedPreferences
     * @param key   The name of the preference to set
     * @param value Value to set for the preference
     */
    public static void putBoolean(Context ctx, String key, boolean value) {
        if (putBooleanMethod == null) {
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(key, value)
                    .commit();
        } else {
            try {
                // value is autoboxed for the reflective call. Failure is only logged, leaving the
                // stored value unknown to the caller.
                putBooleanMethod.invoke(null, key, value);
            } catch (final Exception e) {
                MiLog
                        .e(TAG,
                                "Failed to invoke SharedPrefsAccessor.putBoolean(String, boolean)"
                                        + " method, error: "
                                        + e.getMessage());
            }
        }
    }
}
