/*
 * Binds one long preference key to a Prefs store with a default chosen by the caller. set writes
 * synchronously through Prefs.putLong.
 */
package app.prefs.values;

import app.prefs.Prefs;

public class LongPref {

    private String key;
    private long defValue = -1;

    Prefs prefs;

    public LongPref(Prefs prefs, String key, long defValue) {
        super();
        this.key = key;
        this.prefs = prefs;
        this.defValue = defValue;
    }

    public long get() {
        return prefs.getLong(key, defValue);
    }

    public void set(long value) {
        prefs.putLong(key, value);
    }

}
