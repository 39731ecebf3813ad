/*
 * Returns an id for this app installation, created once and then kept both in private
 * SharedPreferences and in a static cache. On first use it takes an id from a file in the app's
 * files directory if one exists; otherwise it generates a random UUID. It then stores the id and
 * reads it back. The method is synchronized, so concurrent first calls within the process cannot
 * create two ids.
 */
package app.installation;

import android.content.Context;
import android.content.SharedPreferences;

import app.sdk.android.core.common.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallationId {

    /**
     * Process-wide cache; once it holds a non-empty id, preferences are not read again.
     */
    private static String cachedId;

    public static synchronized String getOrCreate(Context context) {
        if (context.getApplicationContext() != null) {
            context = context.getApplicationContext();
        }

        if (StringUtils.isEmpty(cachedId)) {
            SharedPreferences prefs = context.getSharedPreferences("lokalise_sdk_installation_prefs", Context.MODE_PRIVATE);
            cachedId = prefs.getString("installation_uuid", null);

            if (StringUtils.isEmpty(cachedId)) {
                SharedPreferences.Editor editor = prefs.edit();
                // Migrate an id stored in a file, if present
                try {
                    File installation = new File(context.getFilesDir(), "lokalise_id");
                    if (installation.exists()) {
                        cachedId = readFile(installation);
                    }
                } catch (Exception e) {}

                // A non-empty id read from the file is kept. A missing or empty file leads to a
                // fresh UUID instead.
                editor.putString("installation_uuid", !StringUtils.isEmpty(cachedId) ? cachedId : UUID.randomUUID().toString());
                editor.apply();
                // Reads back the value that apply() queued. apply() updates the in-memory map at
                // once, so the value is visible before the disk write finishes.
                cachedId = prefs.getString("installation_uuid", null);
            }
        }

        return cachedId;
    }

    private static String readFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        // Reads the whole file into memory; the bytes are decoded with the platform default
        // charset.
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

}
