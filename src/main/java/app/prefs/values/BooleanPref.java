/*
 * Reads one boolean preference, which is false when absent, and optionally passes it through a
 * converter before returning it.
 */
package app.prefs.values;

import app.prefs.Prefs;

public class BooleanPref {

    private String key;
    private Boolean defValue = false;

    private Converter converter;

    Prefs prefs;

    public BooleanPref(Prefs prefs, String key) {
        super();
        this.key = key;
        this.prefs = prefs;
    }

    public boolean get() {
        boolean res = prefs.getBoolean(key, defValue);
        if (converter != null) {
            try {
                // A converter that throws leaves the value as it was read from storage.
                res = converter.convert(res);
            } catch (Exception e) {}
        }
        return res;
    }

    public interface Converter {
        boolean convert(boolean value);
    }

}
