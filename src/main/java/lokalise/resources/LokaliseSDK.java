/*
 * Holds a process-wide singleton that keeps the override locale, the installed translation bundle
 * id and the translation store, and fetches newer bundles from a remote update server.
 * Construction clears stored translations when the app build changed, records the device locale
 * once, enables compat resources when needed and reapplies any saved override. init then sets the
 * API key, project id and a header source. forceUpdate asks the server for the latest bundle id
 * and, when it differs from the stored one, downloads and saves the bundle, broadcasts the change
 * and notifies listeners. Flags, the device locale and the listeners are static and shared by
 * every caller.
 */
package lokalise.resources;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.VectorEnabledTintResources;
import androidx.collection.ArrayMap;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lokalise.resources.exception.NotInitializedException;
import app.installation.InstallationId;
import app.installation.ProcessName;
import localize.model.ApiConfig;
import localize.store.LocalePrefs;
import localize.store.TranslationDbHelper;
import lokalise.resources.store.listener.UpdateListener;
import lokalise.resources.util.AppInfo;
import app.sdk.android.core.common.StringUtils;
import app.http.request.ApiClient;
import app.sdk.android.core.common.api.callback.ResponseCallback;
import app.debug.config.MapSource;
import app.http.util.JsonParser;
import app.http.request2.Holder;
import app.http.request2.HttpRequest;

public class LokaliseSDK {
    /**
     * Set by applyCompatibility when appcompat's tint resources should be used, and reported by
     * isCompatResourcesEnabled.
     */
    private static boolean compatResources = false;

    private static LokaliseSDK instance;
    /**
     * The device locale is captured once, before any override is applied. Its language and country
     * feed the device-language header.
     */
    private static Locale defaultLocale;
    private static String defaultLanguage, defaultCountry;

    private String apiKey = null;
    private String projectId = null;

    /**
     * When false, isSecondaryProcess answers false without comparing process names.
     */
    private static boolean bundleCheckEnabled = true;
    /**
     * Static list shared by all callers. addListener skips duplicates, and downloadTranslations
     * notifies a snapshot of the list.
     */
    private static List<UpdateListener> listeners = new ArrayList<>();

    private Context context;

    LocalePrefs storage;

    TranslationDbHelper translationStore;

    /**
     * When true, update requests get a prerelease header. The flag is read each time headers are
     * built.
     */
    private static boolean prerelease = false;

    /**
     * Installation id fetched in configure and put into every header map.
     */
    private String uid = null;

    private ApiClient updateClient;

    private LokaliseSDK(Context context) {
        // Set the context!
        final Context appContext = context.getApplicationContext();
        // Keeps the application context, falling back to the given context when
        // getApplicationContext returns null.
        this.context = appContext != null ? appContext : context;

        storage = new LocalePrefs(this.context);
        // The store is reset for a new app build before restoreCurrentLocale reapplies the saved
        // override. The device locale is captured before that call sets Locale.setDefault, so the
        // default fields hold the real device locale rather than the override.
        resetOnAppChange(this.context);

        // Capture system locale
        captureSystemLocale();

        // Check compatibility
        applyCompatibility();

        // Restore current locale
        restoreCurrentLocale();
    }

    /**
     * Sets both the JVM default locale and the context's configuration locale. It does nothing for
     * a null context or an empty language. Example: ("de", "AT") yields Locale de_AT.
     */
    private void applyLocaleToContext(Context context, String language, String region) {
        if (context == null) {
            return;
        }

        if (language == null || StringUtils.isEmpty(language)) {
            // no language = no changes
            return;
        }

        Locale locale = new Locale(language, region);

        // Runs before Locale.setDefault so that, on the first call, the device locale is recorded
        // instead of the override.
        captureSystemLocale();

        Locale.setDefault(locale);

        Resources resources = context.getResources();

        Configuration configuration = resources.getConfiguration();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // API 17 and later use setLocale plus createConfigurationContext. Older releases assign
        // the public locale field and push it with updateConfiguration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
            context.createConfigurationContext(configuration);
        } else {
            configuration.locale = locale;
            resources.updateConfiguration(configuration, displayMetrics);
        }
    }

    /**
     * Creates the singleton only on the first call but reconfigures on every call, so a later init
     * replaces the key, project id and update client of the same instance.
     */
    public static synchronized LokaliseSDK init(String apiKey, String projectId, Context context) {
        if (instance == null) {
            instance = new LokaliseSDK(context);
        }

        instance.configure(apiKey, projectId);

        return instance;
    }

    public static void addListener(UpdateListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    /**
     * Passes an empty region, so the override has only a language. Throws NotInitializedException
     * when no instance exists yet.
     */
    public static void setLanguage(String language) {
        LokaliseSDK.get().setLocaleInternal(language, "");
    }

    private void downloadTranslations(String url, final long bundleId) {
        // GETs the bundle at url and parses it as a list of locale bundles. The stored bundle id
        // moves to bundleId only if parsing gives a list and the store reports the save succeeded.
        ApiClient.getInstance().execute(new HttpRequest(url, "", HttpRequest.HttpMethod.GET), new ResponseCallback() {
            @Override
            public void onResponse(HttpRequest request, Holder holder) {
                super.onResponse(request, holder);

                Type type = new TypeToken<List<ApiConfig.LocaleBundle>>() {
                }.getType();

                List result = JsonParser.fromJson(holder.getBody(), type);

                // save into the database
                if (result != null && getTranslationStore().saveTranslations(result)) {
                    // The old id is read before the write so that the broadcast and listeners
                    // receive both values, e.g. previous 3 and new 5.
                    long previous = storage.bundleId.get();

                    // save the new bundle id
                    storage.bundleId.set(bundleId);

                    // broadcast this fact
                    if (context != null) {
                        Intent intent = new Intent("co.lokalise.android.sdk.TRANSLATIONS_UPDATED");

                        intent.putExtra("bundle_version_old", previous);
                        intent.putExtra("bundle_version_new", bundleId);

                        context.sendBroadcast(intent);
                    }

                    // inform the listeners
                    if (!listeners.isEmpty()) {
                        // iterate over a copy so listeners can add/remove themselves meanwhile
                        List<UpdateListener> copy = new ArrayList<>(listeners);

                        // The check against the live list skips any listener that an earlier
                        // callback removed during this loop.
                        for (UpdateListener listener : copy) {
                            // ignore those who removed themselves
                            if (listeners.contains(listener)) listener.onUpdate(previous, bundleId);
                        }

                        copy.clear();
                    }
                }
            }
        });
    }

    /**
     * Stores the credentials and installation id. Only in the main process does it then create the
     * update client with its endpoint and header source.
     */
    private void configure(String apiKey, String projectId) {
        this.apiKey = apiKey;
        this.projectId = projectId;

        // get the installation id (UID)
        uid = InstallationId.getOrCreate(context);

        // A secondary process keeps the key and uid but gets no update client.
        if (isSecondaryProcess()) {
            // abort
            return;
        }

        updateClient = ApiClient.create(context);
        updateClient.setEndpoint("Production", "https://ota.lokalise.co/v2.0");

        // Headers are computed inside asMap, so locale, bundle id and prerelease flag are read
        // when the map is requested, not when configure runs.
        updateClient.setHeaders(new MapSource() {
            @Override
            public Map<String, String> asMap() {
                Map<String, String> headerMap = new ArrayMap<>();

                String appBuild = AppInfo.getBuild(context);
                Locale systemLocale = context.getResources().getConfiguration().locale;
                String language = systemLocale.getLanguage();
                String countryCode = systemLocale.getCountry();
                String appLang = language;

                // Example: language en with country US gives an app language of en_US. An empty
                // country leaves just en.
                if (!StringUtils.isEmpty(countryCode)) {
                    appLang = language + "_" + countryCode;
                }

                // The device language comes from the locale captured at startup, so a later
                // setLocale does not change this header.
                String countryDefault = LokaliseSDK.defaultCountry;
                String deviceLang = LokaliseSDK.defaultLanguage;
                if (!StringUtils.isEmpty(countryDefault)) {
                    deviceLang = deviceLang + "_" + countryDefault;
                }

                headerMap.put("X-Lokalise-Api-Key", apiKey);
                headerMap.put("X-Lokalise-Project-Id", projectId);
                headerMap.put("X-Lokalise-Current-Bundle", String.valueOf(storage.bundleId.get()));
                headerMap.put("X-Lokalise-Language", language);
                headerMap.put("X-Lokalise-Region", countryCode);
                headerMap.put("X-Lokalise-App-Language", appLang);
                headerMap.put("X-Lokalise-Device-Language", deviceLang);
                headerMap.put("X-Lokalise-SDK-Build", String.valueOf(145));
                headerMap.put("X-Lokalise-App-Build", appBuild);
                headerMap.put("X-Lokalise-UID", uid);

                if (LokaliseSDK.prerelease) {
                    headerMap.put("X-Lokalise-Prerelease", "1");
                }

                // Agent
                String appName = context.getPackageName();
                String phoneLang = systemLocale.toString();
                String phoneName = Build.MODEL + " (" + Build.DEVICE + ")";
                String androidVersion = Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";

                // The User-Agent is a semicolon-separated list: SDK build, platform, package, app
                // build, phone locale, model with device, and release with API level.
                headerMap.put("User-Agent", "Lokalise SDK; " + 145 + "; Android; " + appName + "; " + appBuild + "; " + phoneLang + "; " + phoneName + "; " + androidVersion + ";");

                return headerMap;
            }
        });
    }

    public static void setPrerelease(boolean value) {
        LokaliseSDK.prerelease = value;
    }

    /**
     * Persists language and region as the override, then applies them to the given context and to
     * its application context. An empty language leaves both storage and locale untouched.
     */
    private void storeLocale(Context context, String language, String region) {
        if (StringUtils.isEmpty(language)) {
            // nothing to do
            return;
        }

        // save the new locale
        storage.langOverride.set(language);
        storage.langOverrideCountry.set(region);

        applyLocaleToContext(context, language, region);

        // context must be non-null here, because getApplicationContext is called on it directly.
        applyLocaleToContext(context.getApplicationContext(), language, region);
    }

    public static void setLocale(String language, String region) {
        LokaliseSDK.get().setLocaleInternal(language, region);
    }

    public static void setCompatResources(boolean enable) {
        compatResources = enable;
    }

    private void resetOnAppChange(Context context) {
        // When the current build differs from the stored one, this zeroes the bundle id, records
        // the build and clears the tables. Stale translations then fall back to packaged text, and
        // the next update check, comparing against 0, downloads a bundle.
        String currentBuild = AppInfo.getBuild(context);
        if (!currentBuild.equals(storage.currentAppBuild.get())) {
            storage.bundleId.set(0L);
            storage.currentAppBuild.set(currentBuild);
            getTranslationStore(context).clearTables();
        }
    }

    private void setLocaleInternal(String language, String region) {
        storeLocale(context, language, region);
    }

    public static synchronized LokaliseSDK getOrCreate(Context context) {
        // Unlike init, this never calls configure. apiKey and projectId therefore stay null, and
        // checkForUpdate only logs a warning until init runs.
        if (instance == null) {
            final Context appContext = context.getApplicationContext();
            instance = new LokaliseSDK(appContext != null ? appContext : context);
        }

        return instance;
    }

    private void restoreLocale(Context context) {
        // The override is reapplied only when a language is stored. The stored region may be
        // empty.
        String language = storage.langOverride.get();
        String region = storage.langOverrideCountry.get();

        if (!StringUtils.isEmpty(language)) {
            storeLocale(context, language, region);
        }
    }

    public static void applyCompatibility() {
        // When appcompat reports that its tint resources should be used, this turns on compat
        // resources and disables vector-from-resources in AppCompatDelegate.
        if (VectorEnabledTintResources.shouldBeUsed()) {
            setCompatResources(true);

            AppCompatDelegate.setCompatVectorFromResourcesEnabled(false);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static synchronized LokaliseSDK get() {
        if (instance == null) {
            throw new NotInitializedException("Lokalise SDK was not initialised! Please call LokaliseSDK.init(<apiKey>, <projectId>) first.");
        }

        return instance;
    }

    /**
     * @return whether contexts get LokaliseCompatResources, set when VectorEnabledTintResources
     * should be used
     */
    public static boolean isCompatResourcesEnabled() {
        return compatResources;
    }

    private void restoreCurrentLocale() {
        restoreLocale(context);
    }

    private void captureSystemLocale() {
        // Early stage. Get system default internal locale
        if (defaultLocale == null) {
            // Only the first call records anything. Once defaultLocale is set, later calls keep
            // the original value.
            defaultLocale = Locale.getDefault();
            if (defaultLocale != null) {
                defaultLanguage = LokaliseSDK.defaultLocale.getLanguage();
                defaultCountry = LokaliseSDK.defaultLocale.getCountry();
            }
        }
    }

    public static void forceUpdate() {
        LokaliseSDK.get().checkForUpdate();
    }

    /**
     * Checks the Lokalise OTA API for the latest version of translations. If found, downloads
     * the corresponding translations and saves them locally.
     */
    private void checkForUpdate() {
        // Update checks are skipped in secondary processes and when the key or project id is null
        // or blank; a blank value is logged as a warning.
        if (isSecondaryProcess()) {
            return;
        }

        String errorMessage = null;

        if (apiKey == null || apiKey.trim().isEmpty()) {
            errorMessage = "API key is empty! Aborting update.";
        } else if (projectId == null || projectId.trim().isEmpty()) {
            errorMessage = "Project id is empty! Aborting update.";
        }

        if (errorMessage != null) {
            Log.w("LokaliseSDK", errorMessage);
            return;
        }

        ApiClient.getInstance().execute(ApiConfig.ANDROID_ENDPOINT, new ResponseCallback<ApiConfig.SyncResult>() {
            @Override
            public void onResponse(HttpRequest request, Holder<ApiConfig.SyncResult> holder) {
                super.onResponse(request, holder);

                try {
                    ApiConfig.SyncResult result = holder.getValue();

                    // A download starts only when status is null and error is present. error.keys
                    // is parsed as the latest bundle id and error.locale is used as the download
                    // url. Example: stored 4 with keys "7" downloads bundle 7, while keys "4" does
                    // nothing.
                    if ((result.status == null) && (result.error != null)) {
                        long latestId = Long.parseLong(result.error.keys);
                        if (storage.bundleId.get() != latestId) {
                            downloadTranslations(result.error.locale, latestId);
                        }
                    }
                } catch (Exception e) {
                    // A non-numeric keys value or a null holder value ends up here and is printed,
                    // and the stored bundle stays unchanged.
                    e.printStackTrace();
                }
            }
        });
    }

    public TranslationDbHelper getTranslationStore() {
        return getTranslationStore(context);
    }

    public TranslationDbHelper getTranslationStore(Context context) {
        // The store is created lazily with the first context given. Later calls return the same
        // store and ignore their argument, which is why refreshContext calls setContext.
        if (translationStore == null) {
            translationStore = new TranslationDbHelper(context);
        }

        return translationStore;
    }

    /**
     * Reapplies the stored override locale and switches to the given context.
     */
    @SuppressWarnings("unused")
    public void refreshContext(Context context) {
        // The override is applied to the passed context before that context replaces the stored
        // one, and the store is then pointed at the new context.
        restoreLocale(context);

        final Context appContext = context.getApplicationContext();
        this.context = appContext != null ? appContext : context;

        // update the assigned datastore
        getTranslationStore().setContext(this.context);
    }

    /**
     * @return true when the current process is not the app's main process
     */
    public boolean isSecondaryProcess() {
        if (bundleCheckEnabled) {
            String processName = ProcessName.getProcessName(context);
            String appProcessName = ProcessName.getAppProcessName(context);

            // When either process name is empty, this falls through to false, so an unknown name
            // counts as the main process.
            if (!StringUtils.isEmpty(processName) && !StringUtils.isEmpty(appProcessName)) {
                return !processName.equals(appProcessName);
            }
        }

        return false;
    }
}
