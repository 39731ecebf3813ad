/*
 * Describes a GET request to "/android" and plain data holders for a sync response and for
 * per-locale translation bundles, whose entries TranslationDbHelper.saveTranslations stores.
 */
package localize.model;

import app.http.request2.HttpRequest;

import java.util.List;

public class ApiConfig {
    public static final HttpRequest ANDROID_ENDPOINT = new HttpRequest("/android", HttpRequest.HttpMethod.GET);

    public static class SyncResult {
        public StatusInfo status = null;
        public ErrorInfo error = null;

        public static class StatusInfo {
        }

        public static class ErrorInfo {
            public String title;
            public String detail;
            public String keys;
            public String locale;
        }
    }


    public static class LocaleBundle {
        public String locale;
        public List<TranslationEntry> keys;
        /**
         * A value of 1 marks the bundle whose locale saveTranslations records as the default
         * language.
         */
        public int isDefault;
        public static class TranslationEntry {
            public int type;
            public String key;
            public String value;
        }
    }


}
