/*
 * Base for preference groups. It holds one Prefs store and hands out typed preference objects
 * bound to it by key, which subclasses such as DebugSettings create in their constructors.
 */
package app.prefs;

import app.prefs.values.BooleanPref;
import app.prefs.values.LongPref;
import app.prefs.values.StringPref;

public class PrefBase {

    private Prefs prefs;

    public PrefBase(Prefs prefs) {
        this.prefs = prefs;
    }

    /**
     * No default is accepted here; the BooleanPref it returns reads false when the key is missing.
     */
    protected BooleanPref booleanPref(String key) {
        return new BooleanPref(prefs, key);
    }

    protected LongPref longPref(String key, long defValue) {
        return new LongPref(prefs, key, defValue);
    }

    protected StringPref stringPref(String key, String defValue) {
        return new StringPref(prefs, key, defValue);
    }

}
