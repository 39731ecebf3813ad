/*
 * Each line of the calls file is a channel, a method, a JSON argument with no spaces and any
 * number of file paths. The argument is decoded into maps and lists before the call is sent; then,
 * if the call started an activity for result, that picker is answered from the paths, and the main
 * looper is idled until the reply arrives or 5 s pass. The ota.url property only adds a wait for
 * the broadcast the app sends after its startup translation check.
 */
package com.elrorex.crm_mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.b;
import n.a.d.a.j_2;
import n.a.d.a.k_2;

/**
 * The start: MainActivity under Robolectric, its Android host here, with this class as its Dart
 * side. It sends each call of the file that -Dcalls names, answers a picker that the activity opens
 * with the files the line names (with none, the user cancels it), and prints every reply.
 *   mvn -q test -Dtest=DartSide -Dcalls=examples/channel-calls.txt [-Dota.url=http://127.0.0.1:8089]
 */
@RunWith(RobolectricTestRunner.class)
public class DartSide {

    @Test
    public void run() throws Exception {
        // Waits up to 100 × 50 ms = 5 s for the first broadcast, then prints each with its
        // bundle_version_new extra.
        if (System.getProperty("ota.url") != null) {
            // the app looks for new translations as it starts: wait for that to end
            for (int i = 0; i < 100 && shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty(); i++) {
                Thread.sleep(50);
            }
            for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                System.out.println("[app] " + intent.getAction() + " bundle " + intent.getLongExtra("bundle_version_new", 0));
            }
        }
        // setup runs create, start and resume, so the channels are in place before the first call.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        installFileManager(activity);
        b.Messenger messenger = activity.engine().d().b();

        // Without -Dcalls the file under examples is read.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/channel-calls.txt")))) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Splitting on whitespace is why the JSON argument must have no spaces.
            String[] parts = line.trim().split("\\s+");
            // A one-element array, since the anonymous reply can change only a final local's
            // contents.
            final boolean[] done = {false};
            System.out.println("> " + line);
            // nextValue reads one value of any kind, e.g. "de_DE" in quotes gives a String and a
            // bracketed list gives a JSONArray, which decode turns into an ArrayList.
            messenger.send(parts[0], new j_2(parts[1], decode(new JSONTokener(parts[2]).nextValue())), new k_2.d() {
                public void success(Object result) {
                    print("success: " + result);
                }

                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    print("error: " + errorCode + ": " + errorMessage);
                }

                public void notImplemented() {
                    print("not implemented");
                }

                private void print(String reply) {
                    System.out.println("< " + reply);
                    done[0] = true;
                }
            });
            // Gives the next activity started for a result, or null when the call started none, in
            // which case no picker is answered.
            ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
            if (picker != null && parts.length == 3) {
                // no file named: the user cancels the picker
                shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
            } else if (picker != null) {
                Intent picked = new Intent();
                // One path goes back as the intent's data, several as ClipData items in the order
                // named, as a multi-file pick does.
                if (parts.length == 4) {
                    picked.setData(Uri.fromFile(new File(parts[3]).getAbsoluteFile()));
                } else {
                    picked.setClipData(new ClipData("files", new String[]{"*/*"}, new ClipData.Item(Uri.fromFile(new File(parts[3]).getAbsoluteFile()))));
                    for (int i = 4; i < parts.length; i++) {
                        picked.getClipData().addItem(new ClipData.Item(Uri.fromFile(new File(parts[i]).getAbsoluteFile())));
                    }
                }
                shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, picked);
            }
            // The reply can come only after the main looper runs posted work, so the loop idles it
            // every 50 ms, 100 times at most, 5 s in all.
            for (int i = 0; i < 100 && !done[0]; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (!done[0]) {
                System.out.println("< no reply");
            }
        }
    }

    /** The device's file manager, which answers GET_CONTENT. */
    static void installFileManager(Activity activity) throws Exception {
        // Without a matching activity the picker intent would resolve to nothing; this component
        // and its filter, with both categories and any type, answer GET_CONTENT.
        ComponentName files = new ComponentName("org.example.files", "org.example.files.Picker");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(files);
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        filter.addDataType("*/*");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(files, filter);
    }

    /** JSON as the method codec hands it to Android: maps as HashMap, lists as ArrayList. */
    private static Object decode(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, decode(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(decode(((JSONArray) json).get(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes null; strings, numbers and booleans pass through as parsed.
        return json == JSONObject.NULL ? null : json;
    }
}
