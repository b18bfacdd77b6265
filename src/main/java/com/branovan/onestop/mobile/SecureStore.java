/*
 * Keeps the signed-in server and its session cookie in app-private preferences. get gives an
 * empty string for a key that was never stored.
 */
package com.branovan.onestop.mobile;

import android.content.Context;
import android.content.SharedPreferences;

public final class SecureStore {
    private final SharedPreferences preferences;

    public SecureStore(Context context) { preferences = context.getSharedPreferences("secure-store", Context.MODE_PRIVATE); }

    public String get(String key) { return preferences.getString(key, ""); }

    void put(String key, String value) { preferences.edit().putString(key, value).apply(); }
}
