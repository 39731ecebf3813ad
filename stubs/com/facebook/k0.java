// Stand-in for the analytics SDK's entry point (not rebuilt): c() gives the application context,
// that of the current Application.
package com.facebook;

import android.content.Context;

public class k0 {

    public static Context c() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
