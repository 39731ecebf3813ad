/*
 * Reads one string preference with an optional supplier for the default, an optional converter and
 * an optional set of allowed values. get() uses the supplier's value as the default when a
 * supplier exists. resolve() then looks up the stored value, converts it, and falls back to that
 * default if the result is outside the allowed values.
 */
package app.prefs.values;

import app.prefs.Prefs;

import java.util.Arrays;

public class StringPref {

    private String key;
    private String defValue = null;
    private String[] allowedValues;

    private Converter converter;
    private Supplier supplier;

    /**
     * Null passes through unchanged, so a missing key with a null default does not throw.
     */
    private static final Converter TO_UPPER_CASE = new Converter() {
        @Override
        public String convert(String value) {
            return value == null ? value : value.toUpperCase();
        }
    };

    private static final Converter TO_LOWER_CASE = new Converter() {
        @Override
        public String convert(String value) {
            return value == null ? value : value.toLowerCase();
        }
    };

    Prefs prefs;

    public StringPref(Prefs prefs, String key) {
        super();
        this.key = key;
        this.prefs = prefs;
    }

    public StringPref(Prefs prefs, String key, String defValue) {
        this(prefs, key);
        this.defValue = defValue;
    }

    public String get() {
        String value = defValue;
        if (supplier != null) {
            try {
                // A supplier that throws leaves the constructor default in place.
                value = supplier.supply();
            } catch (Exception e) {}
        }
        return resolve(value);
    }

    public String resolve(String defValue) {
        // A missing key yields defValue, and that value still goes through the converter below.
        String res = prefs.getString(key, defValue);
        if (converter != null) {
            try {
                res = converter.convert(res);
            } catch (Exception e) {}
        }
        // Values outside the allowed set fall back to the default
        if (allowedValues != null && allowedValues.length > 0 && !Arrays.asList(allowedValues).contains(res)) {
            // The fallback is the raw default, not converted. For example, with allowed {"A","B"},
            // a stored "c" and the upper-case converter, "c" becomes "C", which is not allowed, so
            // the default is returned.
            res = defValue;
        }
        return res;
    }

    public void set(String value) {
        // A null value removes the key through Prefs.putString.
        prefs.putString(key, value);
    }

    public interface Converter {
        String convert(String value);
    }

    public interface Supplier {
        String supply();
    }

}
