/*
 * Wraps a named SharedPreferences store. It looks the store up again on every read or write
 * instead of holding it, and writes synchronously with commit.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {

    private Context context;

    private String name;

    public Prefs(Context context, String name) {
        super();
        // The application context is kept when there is one, so holding this object does not hold
        // on to an activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.name = name;
    }

    private SharedPreferences.Editor editor() {
        return prefs().edit();
    }

    private SharedPreferences prefs() {
        // MODE_MULTI_PROCESS makes the platform check for changes from other processes on each
        // lookup, and this method is called for every access.
        return context.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
    }

    public long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public String getString(String key, String defValue) {
        try {
            // If the stored value has another type, getString throws ClassCastException; in that
            // case the default is returned.
            return prefs().getString(key, defValue);
        } catch (Exception e) {
            return defValue;
        }
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public void putLong(String key, long value) {
        editor().putLong(key, value).commit();
    }

    /**
     * A null value removes the key, so later reads return the caller's default.
     */
    public void putString(String key, String value) {
        SharedPreferences.Editor editor = editor();
        (value == null
                ? editor.remove(key)
                : editor.putString(key, value)).commit();
    }

}
