/*
 * Groups three debug preferences kept in the "debug_preferences" store: a boolean flag for API
 * logging and two strings for choosing the environment, both of which default to empty.
 */
package app.debug.settings;

import android.content.Context;

import app.prefs.PrefBase;
import app.prefs.Prefs;
import app.prefs.values.BooleanPref;
import app.prefs.values.StringPref;

public class DebugSettings extends PrefBase {

    public BooleanPref apiLog;
    public StringPref apiEnvironment;
    public StringPref apiEnvironmentCustom;

    public DebugSettings(Context context) {
        // All three preferences read and write this one named store through the Prefs handed to
        // PrefBase.
        super(new Prefs(context, "debug_preferences"));
        apiLog = booleanPref("api_log");
        apiEnvironment = stringPref("api_environment", "");
        apiEnvironmentCustom = stringPref("api_environment_custom", "");
    }

}
