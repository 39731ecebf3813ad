/*
 * Drives MainActivity's Flutter method channels the way the Dart side would. setUp builds the
 * activity and keeps the messenger of the engine it made. send delivers one call and returns a
 * Reply that records the answer. pick answers the picker activity that a call started, then polls
 * until the answer arrives, since picker answers can come from a worker thread. Each test checks
 * one channel's successful answers, its cancellations and its errors.
 */
package com.elrorex.crm_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import io.flutter.embedding.engine.b;
import lokalise.resources.LokaliseSDKTest;
import n.a.d.a.j_2;
import n.a.d.a.k_2;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** One answer, as the Dart side gets it. */
    static class Reply implements k_2.d {
        /**
         * The value passed to success; it stays null both on a cancelled pick and when no success
         * was sent.
         */
        Object value;
        /**
         * Holds the code and the message joined as "code: message". An exception that the
         * messenger catches therefore reads "error: <message>", which is why the tests match it
         * with startsWith.
         */
        String error;
        boolean notImplemented;
        /**
         * Every one of the three answers sets this, so pick can stop polling whichever kind
         * arrives.
         */
        boolean done;

        public void success(Object result) {
            value = result;
            done = true;
        }

        public void error(String errorCode, String errorMessage, Object errorDetails) {
            error = errorCode + ": " + errorMessage;
            done = true;
        }

        public void notImplemented() {
            notImplemented = true;
            done = true;
        }
    }

    private MainActivity activity;
    /**
     * Calls sent through this messenger reach the handler registered for their channel. A channel
     * with no handler answers notImplemented.
     */
    private b.Messenger messenger;

    @Before
    public void setUp() {
        // setup() takes the activity through creation, so its channels are registered before any
        // test sends a call.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        messenger = activity.engine().d().b();
    }

    /**
     * Some answers arrive before this returns. A picker call leaves the Reply undone until pick
     * answers the started activity.
     */
    private Reply send(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        messenger.send(channel, new j_2(method, arguments), reply);
        return reply;
    }

    /**
     * Answers the picker the activity opened (with no intent, the user cancels it), and waits for
     * the reply from the worker thread.
     */
    private Reply pick(Reply reply, String action, Intent picked) throws InterruptedException {
        // This takes the request off the shadow's queue, so each pick answers exactly one started
        // picker. If none was started, it is null and request.intent throws.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        // A null intent stands for the user backing out: RESULT_CANCELED with no data.
        shadowOf(activity).receiveResult(request.intent, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, picked);
        // The loop polls at most 100 times, 50 ms apart, which is about five seconds. Idling the
        // main looper runs any answer posted to it. If the answer never comes, an undone Reply is
        // returned and the caller's assertions fail.
        for (int i = 0; i < 100 && !reply.done; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return reply;
    }

    @Test
    public void localeChannelSetsAndGetsTheLocaleAndReadsTranslatedStrings() {
        // Only "yes" is stored for de-DE, so "your_email" below has to fall back to the packaged
        // text.
        LokaliseSDKTest.store(
                "[{\"locale\":\"de-DE\",\"keys\":[{\"type\":0,\"key\":\"yes\",\"value\":\"Ja\"}]}]");
        String channel = "impact_lokale_plugin";

        // The locale goes in with an underscore, "de_DE", and getLocale gives it back in the same
        // form.
        assertEquals(true, send(channel, "setLocale", "de_DE").value);
        assertEquals("de_DE", send(channel, "getLocale", null).value);
        assertEquals(Arrays.asList("Ja", "Your email"), send(channel, "getStringArray", Arrays.asList("yes", "your_email")).value);
        // An unknown string name makes the handler throw. The messenger turns that into error code
        // "error".
        assertTrue(send(channel, "getStringArray", Arrays.asList("no_such_name")).error.startsWith("error: "));
        // The channel has a handler, so notImplemented here comes from the handler itself, for a
        // method it does not know.
        assertTrue(send(channel, "getStrings", null).notImplemented);
    }

    @Test
    public void imagePickAnswersTheCompressedCopysPath() throws Exception {
        File image = File.createTempFile("picked", ".png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // The test writes a real 64x48 PNG so that the handler has an image it can decode.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        HashMap<String, Object> arguments = new HashMap<>();
        arguments.put("imageQuality", 50);

        Reply reply = pick(send("impact_image_pick", "getImage", arguments), Intent.ACTION_PICK, new Intent().setData(Uri.fromFile(image)));
        File compressed = new File((String) reply.value);
        // The compressed copy is written to the app's external Pictures folder.
        assertEquals(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), compressed.getParentFile());
        byte[] bytes = Files.readAllBytes(compressed.toPath());
        // FF D8 is the JPEG start-of-image marker, so the PNG came back re-encoded as JPEG.
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);

        // A cancelled pick still answers, as a success with a null value.
        Reply cancelled = pick(send("impact_image_pick", "getImage", arguments), Intent.ACTION_PICK, null);
        assertTrue(cancelled.done);
        assertNull(cancelled.value);
        // No stream is registered for this content URI, so reading it fails and the channel
        // answers an error.
        Uri unreadable = Uri.parse("content://org.example.gone/photo.png");
        assertEquals("ImagePick: Failed to retrieve path.",
                pick(send("impact_image_pick", "getImage", arguments), Intent.ACTION_PICK, new Intent().setData(unreadable)).error);

        // Without imageQuality the call fails at once, before any picker starts, so pick is not
        // used.
        assertTrue(send("impact_image_pick", "getImage", new HashMap<>()).error.startsWith("error"));
    }

    @Test
    public void filePickerAnswersOnePathOrAListAndRejectsUnknownFilters() throws Exception {
        DartSide.installFileManager(activity);
        String channel = "file_picker_custom";

        Uri content = Uri.parse("content://org.example.files/documents/report.pdf");
        // The stream holds "%PDF", so the copied file can be compared with it byte for byte.
        shadowOf(activity.getContentResolver()).registerInputStream(content, new ByteArrayInputStream("%PDF".getBytes()));
        // The boolean argument picks one or many: false answers a single path string, and true,
        // below, answers a list of paths.
        Reply one = pick(send(channel, "__CUSTOM_PDF", false), Intent.ACTION_GET_CONTENT, new Intent().setData(content));
        try (FileInputStream copy = new FileInputStream((String) one.value)) {
            assertEquals("%PDF", new String(copy.readAllBytes()));
        }

        Intent several = new Intent();
        // Two file URIs go in through ClipData. The answer lists their paths in the same order.
        several.setClipData(new ClipData("files", new String[]{"*/*"}, new ClipData.Item(Uri.fromFile(new File("/data/a.txt")))));
        several.getClipData().addItem(new ClipData.Item(Uri.fromFile(new File("/data/b.txt"))));
        assertEquals(Arrays.asList("/data/a.txt", "/data/b.txt"), pick(send(channel, "ANY", true), Intent.ACTION_GET_CONTENT, several).value);

        Reply cancelled = pick(send(channel, "ANY", false), Intent.ACTION_GET_CONTENT, null);
        assertTrue(cancelled.done);
        assertNull(cancelled.value);

        // Both of these rejected calls answer without starting a picker. Every earlier request was
        // consumed by pick, so the queue checked last must be empty.
        assertTrue(send(channel, "__CUSTOM_notatype", false).error.startsWith("FilePicker: Unsupported filter."));
        assertTrue(send(channel, "DOCUMENTS", false).notImplemented);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
