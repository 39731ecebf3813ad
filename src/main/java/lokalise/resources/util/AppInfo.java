package lokalise.resources.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the installed app.
 */
public class AppInfo {

    /**
     * The app's version code as text; "0" when the package can't be read.
     */
    @SuppressWarnings("deprecation")
    public static String getBuild(Context context) {
        try {
            // Falls back to "0" when the package can't be read, so callers always get text and
            // never null.
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }
}
