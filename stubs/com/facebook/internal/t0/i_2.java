// Stand-in for the analytics SDK's ANR report (not rebuilt): c() saves it as a JSON file in the
// app's cache folder, under anr_reports/, instead of sending it.
package com.facebook.internal.t0;

import android.util.Log;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;

import com.facebook.k0;

public class i_2 {

    private final String cause;

    private final String stack;

    private i_2(String cause, String stack) {
        this.cause = cause;
        this.stack = stack;
    }

    public void c() {
        try {
            File dir = new File(k0.c().getCacheDir(), "anr_reports");
            dir.mkdirs();
            JSONObject report = new JSONObject().put("cause", cause).put("stack", stack);
            try (FileOutputStream out = new FileOutputStream(File.createTempFile("anr_", ".json", dir))) {
                out.write(report.toString().getBytes("UTF-8"));
            }
        } catch (Exception e) {
            Log.w("ANR", "Report not saved: " + cause, e);
        }
    }

    public static class a {

        public static i_2 a(String cause, String stack) {
            return new i_2(cause, stack);
        }
    }
}
