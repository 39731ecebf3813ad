/*
 * Reports whether the device has an active network by asking the system ConnectivityManager.
 * isOnline only delegates to the private check.
 */
package app.http.util;

import android.content.Context;
import android.net.ConnectivityManager;

public class Connectivity {

    private Context context;

    public Connectivity(Context context) {
        this.context = context;
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the presence of active network info is tested; its connected state is not
        // consulted.
        return cm.getActiveNetworkInfo() != null;
    }

    public boolean isOnline() {
        return isNetworkConnected();
    }

}
