/*
 * Groups settings kept in the preference store named "topup": app build, bundle id, default
 * language and language override with country; TranslationDbHelper reads defaultLang and writes it
 * lowercased.
 */
package localize.store;

import android.content.Context;

import app.prefs.PrefBase;
import app.prefs.Prefs;
import app.prefs.values.LongPref;
import app.prefs.values.StringPref;

public class LocalePrefs extends PrefBase {
    public StringPref currentAppBuild = stringPref("current_app_build", "0");
    public LongPref bundleId = longPref("bundle_id", 0L);
    public StringPref defaultLang = stringPref("default_lang", "");
    public StringPref langOverride = stringPref("lang_override", "");
    public StringPref langOverrideCountry = stringPref("lang_override_country", "");

    public LocalePrefs(Context context) {
        super(new Prefs(context, "topup"));
    }
}
