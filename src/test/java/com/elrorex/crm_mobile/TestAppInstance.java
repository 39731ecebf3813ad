package com.elrorex.crm_mobile;

import java.lang.reflect.Field;

import app.debug.settings.DebugSettings;
import app.http.request.ApiClient;
import lokalise.resources.LokaliseSDK;

/**
 * The app as a new process starts it: the singletons an earlier test made in this JVM are dropped,
 * and the translation endpoint is the one -Dota.url names, or a closed port of this machine.
 */
public class TestAppInstance extends AppInstance {

    @Override
    public void onCreate() {
        // These are cleared before super.onCreate so that they are rebuilt for this Application
        // and not reused from an earlier test.
        clear(LokaliseSDK.class, "instance");
        clear(ApiClient.class, "instance");
        clear(app.http.request.HttpRequestController.class, "instance");
        new DebugSettings(this).apiEnvironmentCustom.set(System.getProperty("ota.url", "http://127.0.0.1:9"));
        super.onCreate();
    }

    /**
     * The field must be static, since null is passed as the instance.
     */
    public static void clear(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            // Rethrown unchecked so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
