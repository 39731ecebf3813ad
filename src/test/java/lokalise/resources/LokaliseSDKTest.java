/*
 * Exercises LokaliseSDK against OtaServer on the loopback address. It covers downloading a bundle,
 * the update listener and broadcast, dropping stored translations after an app version change, and
 * the empty-key guard. It also covers how LokaliseResources and LokaliseCompatResources resolve
 * text across locales, the default locale and the packaged strings, and how a locale override is
 * stored and restored. store saves a bundle directly, without a server, and other test classes use
 * it to seed translations.
 */
package lokalise.resources;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.elrorex.crm_mobile.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.debug.settings.DebugSettings;
import app.http.util.JsonParser;
import com.elrorex.crm_mobile.TestAppInstance;
import com.google.gson.reflect.TypeToken;
import localize.model.ApiConfig;
import localize.store.LocalePrefs;
import ota.OtaServer;

@RunWith(RobolectricTestRunner.class)
public class LokaliseSDKTest {

    /**
     * Holds three locales: "de" marked as default, "en" and "en-US". Type 0 is plain text. Type 1
     * holds a JSON array, read with getStringArray. Type 2 holds a JSON map of quantities, read as
     * plurals.
     */
    private static final String BUNDLE = "["
            + "{\"locale\":\"de\",\"isDefault\":1,\"keys\":["
            + "{\"type\":0,\"key\":\"yes\",\"value\":\"Ja\"},"
            + "{\"type\":0,\"key\":\"cancel\",\"value\":\"Abbrechen\"},"
            + "{\"type\":0,\"key\":\"ok\",\"value\":\"Gut\"}]},"
            + "{\"locale\":\"en\",\"isDefault\":0,\"keys\":["
            + "{\"type\":0,\"key\":\"yes\",\"value\":\"Yes, en\"},"
            + "{\"type\":0,\"key\":\"ok\",\"value\":\"Okay\"},"
            + "{\"type\":0,\"key\":\"you_have_attempts\",\"value\":\"%d tries &amp; more\"},"
            + "{\"type\":1,\"key\":\"yesterday\",\"value\":\"[\\\"a\\\",\\\"b\\\"]\"},"
            + "{\"type\":2,\"key\":\"lokalise_placeholder_plural\",\"value\":\"{\\\"other\\\":\\\"%d items\\\"}\"}]},"
            + "{\"locale\":\"en-US\",\"isDefault\":0,\"keys\":["
            + "{\"type\":0,\"key\":\"yes\",\"value\":\"Yes, en-US\"},"
            + "{\"type\":2,\"key\":\"lokalise_placeholder_plural\",\"value\":\"{\\\"one\\\":\\\"one item\\\",\\\"other\\\":\\\"%d things\\\"}\"}]}"
            + "]";

    private Application app;
    private HttpServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // server stays null in tests that never call serve.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Stores a bundle, a JSON list of LocaleBundle, as a download does. */
    public static void store(String bundle) {
        // The anonymous TypeToken subclass keeps the generic type List<LocaleBundle>, which Gson
        // needs in order to build the right element type.
        List<ApiConfig.LocaleBundle> bundles = JsonParser.fromJson(bundle, new TypeToken<List<ApiConfig.LocaleBundle>>() {
        }.getType());
        assertTrue(LokaliseSDK.get().getTranslationStore().saveTranslations(bundles));
    }

    private void serve() throws Exception {
        File file = File.createTempFile("bundle", ".json");
        Files.write(file.toPath(), BUNDLE.getBytes("UTF-8"));
        // Port 0 lets the system choose a free port. The real port is read back into the custom
        // API environment, so the SDK's requests go to this server.
        server = OtaServer.start(0, file.toPath());
        new DebugSettings(app).apiEnvironmentCustom.set("http://127.0.0.1:" + server.getAddress().getPort());
    }

    @Test
    public void syncDownloadsANewBundleOnceAndANewBuildDropsIt() throws Exception {
        serve();
        final BlockingQueue<long[]> updates = new LinkedBlockingQueue<>();
        // The listener receives the previous bundle id and the new one.
        LokaliseSDK.addListener((previous, current) -> updates.add(new long[]{previous, current}));

        LokaliseSDK.init("key", "project", app);
        LokaliseSDK.forceUpdate();
        // Waits up to ten seconds. If nothing arrives, update is null and the next line throws.
        long[] update = updates.poll(10, TimeUnit.SECONDS);

        LocalePrefs prefs = new LocalePrefs(app);
        // Nothing was stored before, so the previous id is 0. The new id, which OtaServer derives
        // as the CRC-32 of the bundle file, is saved in the prefs and sent in the broadcast.
        assertEquals(0, update[0]);
        assertEquals(update[1], prefs.bundleId.get());
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("co.lokalise.android.sdk.TRANSLATIONS_UPDATED", broadcast.getAction());
        assertEquals(update[1], broadcast.getLongExtra("bundle_version_new", -1));
        // With the test's default locale, the en-US text outranks en and de.
        assertEquals("Yes, en-US", new LokaliseResources(app).getString(R.string.yes));

        LokaliseSDK.forceUpdate();
        // The server still holds the same bundle id, so a second sync makes no update and the
        // listener stays quiet for two seconds.
        assertNull(updates.poll(2, TimeUnit.SECONDS));

        // Raising the version code and building a fresh instance act like the first start of a new
        // build: the stored bundle id goes back to 0, and "yes" falls back to the packaged text.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        TestAppInstance.clear(LokaliseSDK.class, "instance");
        LokaliseSDK.getOrCreate(app);
        assertEquals(0, prefs.bundleId.get());
        assertEquals("Yes", new LokaliseResources(app).getString(R.string.yes));
    }

    @Test
    public void emptyApiKeySendsNoRequest() throws Exception {
        serve();
        final BlockingQueue<Long> updates = new LinkedBlockingQueue<>();
        LokaliseSDK.addListener((previous, current) -> updates.add(current));
        // A key made only of a space counts as empty: the update is abandoned with a log entry and
        // the listener is never called.
        LokaliseSDK.init(" ", "project", app);
        LokaliseSDK.forceUpdate();
        assertEquals("API key is empty! Aborting update.", ShadowLog.getLogsForTag("LokaliseSDK").get(0).msg);
        assertNull(updates.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void bothResourcesTakeStoredTextsInLocaleOrderThenThePackagedOnes() {
        store(BUNDLE);
        // Both Resources classes must resolve every string in the same order: en-US, then en, then
        // the default "de", then the packaged strings.
        for (Resources resources : Arrays.asList(new LokaliseResources(app), new LokaliseCompatResources(app, app.getResources()))) {
            assertEquals("Yes, en-US", resources.getString(R.string.yes));
            assertEquals("Okay", resources.getText(R.string.ok).toString());
            // "cancel" is stored only under "de", which is reached because it is the default
            // locale.
            assertEquals("Abbrechen", resources.getString(R.string.cancel));
            // "your_email" is stored in no locale, so the packaged text answers.
            assertEquals("Your email", resources.getString(R.string.your_email));
            // The stored "%d tries &amp; more" is formatted with 3 and its entity decoded, which
            // gives "3 tries & more".
            assertEquals("3 tries & more", resources.getString(R.string.you_have_attempts, 3));
            assertArrayEquals(new String[]{"a", "b"}, resources.getStringArray(R.string.yesterday));
            assertEquals("b", resources.getTextArray(R.string.yesterday)[1].toString());
            // en-US stores "one", so quantity 1 uses it; quantity 5 uses "other" formatted with 5.
            assertEquals("one item", resources.getQuantityString(R.plurals.lokalise_placeholder_plural, 1));
            assertEquals("5 things", resources.getQuantityString(R.plurals.lokalise_placeholder_plural, 5, 5));
        }

        LokaliseSDK.setLanguage("en");
        Resources resources = new LokaliseResources(app);
        assertEquals("Yes, en", resources.getString(R.string.yes));
        // "one" is not stored for en: "other" stands in
        assertEquals("%d items", resources.getQuantityText(R.plurals.lokalise_placeholder_plural, 1).toString());

        // No "fr" bundle exists, so "yes" comes from the default "de". "de" stores no plural, so
        // the packaged quantity text answers.
        LokaliseSDK.setLanguage("fr");
        assertEquals("Ja", resources.getString(R.string.yes));
        assertEquals("one", resources.getQuantityString(R.plurals.lokalise_placeholder_plural, 1));
    }

    @Test
    public void localeOverrideIsStoredAppliedAndRestored() {
        // setLocale changes both the JVM default and the application's resource configuration.
        LokaliseSDK.setLocale("de", "DE");
        assertEquals(new Locale("de", "DE"), Locale.getDefault());
        assertEquals(new Locale("de", "DE"), app.getResources().getConfiguration().locale);

        // After the default is reset and a fresh instance is made, the stored "de-DE" override is
        // applied again.
        Locale.setDefault(Locale.US);
        TestAppInstance.clear(LokaliseSDK.class, "instance");
        LokaliseSDK sdk = LokaliseSDK.getOrCreate(app);
        assertEquals(new Locale("de", "DE"), Locale.getDefault());

        Configuration english = new Configuration(app.getResources().getConfiguration());
        english.setLocale(Locale.US);
        Context context = app.createConfigurationContext(english);
        // refreshContext puts the stored locale back into a context that was created with English.
        sdk.refreshContext(context);
        assertEquals(new Locale("de", "DE"), context.getResources().getConfiguration().locale);
    }
}
