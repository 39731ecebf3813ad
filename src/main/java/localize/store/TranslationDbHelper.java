/*
 * Stores downloaded translations in SQLite and looks up the best one for a resource key and type.
 * saveTranslations replaces every row in one transaction, shares one keys row per key and type
 * across locales, and records the default-language bundle in LocalePrefs. loadTranslation queries
 * the configuration's locales plus the default language, ranks matches in that order and turns the
 * top row into a LocalizedText. The query text and its arguments are cached per
 * "language-country", and loads are synchronized because those cached fields are shared.
 */
package localize.store;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.Log;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import localize.model.ApiConfig;
import app.sdk.android.core.common.StringUtils;

public class TranslationDbHelper extends SQLiteOpenHelper {

    /**
     * Static, so all helper instances share the handle opened by the latest constructor; reads and
     * writes both go through it.
     */
    public static SQLiteDatabase readableDb;

    LocalePrefs prefs;
    Context context;

    /**
     * Starts empty so the first loadTranslation builds the query.
     */
    String cachedLocale = "";
    String query;
    String[] queryArgs;

    Resources resources;
    Configuration configuration;

    public TranslationDbHelper(Context context) {
        // Schema version 11: a different stored version makes onUpgrade or onDowngrade drop and
        // recreate both tables.
        super(context, "LokaliseSDK.db", null, 11);

        // The application context is used when available, so resources and prefs come from it
        // rather than from the passed-in context.
        if (context.getApplicationContext() != null) {
            context = context.getApplicationContext();
        }


        this.context = context;
        this.resources = context.getResources();
        this.configuration = resources.getConfiguration();

        this.prefs = new LocalePrefs(this.context);

        // Opening here runs onCreate or onUpgrade as needed, then onOpen, which enables
        // write-ahead logging.
        readableDb = getReadableDatabase();
    }

    public LocalizedText getTranslation(int id, int type) {
        // Maps a resource id to its entry name, e.g. R.string.title to "title", which is the key
        // stored in the keys table.
        String key = resources.getResourceEntryName(id);
        return loadTranslation(key, type);
    }

    /**
     * Load localised text from db.
     *
     * @param key  requested key
     * @param type 0 string, 1 string array, 2 text map
     *
     * @return localised string if found, null otherwise
     */
    synchronized public LocalizedText loadTranslation(final String key, int type) {
        if (StringUtils.isEmpty(key)) return null;
        String currentLocale = currentLocale();

        // Query text and argument array are rebuilt only when "language-country" changes or a
        // save stores a default language; otherwise the cached ones are reused, and slots 0 and 1
        // are overwritten per call.
        if (!cachedLocale.equals(currentLocale)) {

            // Re-read from the context so buildQueryArgs sees the current locale list rather than
            // one captured earlier.
            configuration = context.getResources().getConfiguration();
            queryArgs = buildQueryArgs();
            query = buildQuery();

            cachedLocale = currentLocale;
        }

        // These bind k.key and k.type; the type is bound as text, e.g. 1 becomes "1".
        queryArgs[0] = key;
        queryArgs[1] = type + "";

        Cursor cursor = readableDb.rawQuery(query, queryArgs);
        LocalizedText text = null;

        if (null != cursor && !cursor.isClosed()) {

            // LIMIT 1 yields at most one row; with no match the result stays null.
            if (cursor.moveToNext()) {
                // Column 0 is the stored type, column 1 the raw value that LocalizedText parses as
                // a string, a JSON array or a JSON object.
                text = new LocalizedText(cursor.getInt(0), cursor.getString(1));
            }
            cursor.close();
        }
        return text;
    }


    /**
     * DELETE all records from the translations and keys tables
     */
    public void clearTables() {
        // saveTranslations calls this inside its transaction, so a failed save also restores the
        // deleted rows.
        readableDb.execSQL("DELETE FROM translations");
        readableDb.execSQL("DELETE FROM keys");
    }

    /**
     * Replace active {@link Context} in this helper.
     *
     * @param context active context instance.
     */
    public void setContext(Context context) {
        // cachedLocale is not reset; the next loadTranslation rebuilds the query only if the new
        // configuration gives a different "language-country".
        this.context = context;
        this.resources = context.getResources();
        configuration = resources.getConfiguration();

    }

    /**
     * Persist list of specified locale bundles, replacing all stored ones.
     *
     * @param bundles list of locale bundles to store
     *
     * @return true if values persisted successful, false otherwise
     */
    public boolean saveTranslations(List<ApiConfig.LocaleBundle> bundles) {


        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            readableDb.beginTransaction();
        } else {
            // A non-exclusive transaction, together with write-ahead logging from onOpen, lets
            // reads go on during the save.
            readableDb.beginTransactionNonExclusive();
        }
        boolean saved = false;
        try {
            clearTables();

            ContentValues keysCv = new ContentValues();
            ContentValues cv = new ContentValues();

            for (ApiConfig.LocaleBundle bundle : bundles) {
                // Lowercased to match the values buildQueryArgs binds, e.g. "en-US" is stored as
                // "en-us".
                bundle.locale = bundle.locale.toLowerCase();
                // Stored as locale_length, e.g. 5 for "en-us" and 2 for "en".
                int len = bundle.locale.length();
                // Clearing cachedLocale makes the next load rebuild the query with the new
                // default; if several bundles are flagged, the last one wins.
                if (bundle.isDefault == 1) {
                    prefs.defaultLang.set(bundle.locale);
                    cachedLocale = "";
                }

                for (ApiConfig.LocaleBundle.TranslationEntry entry : bundle.keys) {

                    long keyId = -1;

                    // Reuses the id of a key and type already written by an earlier bundle instead
                    // of adding a keys row per locale.
                    Cursor keysCursor = readableDb.query("keys", new String[]{"_id"},
                            "key = ? AND type = ?",
                            new String[]{entry.key, String.valueOf(entry.type)}, null, null, null, "1");

                    if (null != keysCursor && !keysCursor.isClosed()) {
                        if (keysCursor.getCount() > 0 && keysCursor.moveToNext()) {
                            keyId = keysCursor.getLong(0);
                        }

                        keysCursor.close();
                    }

                    if (keyId == -1) {
                        // keysCv is reused across entries; both of its columns are overwritten
                        // before each insert.
                        keysCv.put("key", entry.key);
                        keysCv.put("type", entry.type);

                        keyId = readableDb.insertWithOnConflict("keys", null,
                                keysCv, SQLiteDatabase.CONFLICT_REPLACE);
                    }

                    // cv is reused as well; every column is set again on each pass, so nothing
                    // carries over from the previous entry.
                    cv.put("key_id", keyId);
                    cv.put("locale", bundle.locale);
                    cv.put("locale_length", len);
                    cv.put("value", entry.value);
                    cv.put("is_default", bundle.isDefault);


                    // The unique index on (key_id, locale) makes a repeated key in the same locale
                    // replace the earlier row.
                    readableDb.insertWithOnConflict("translations", null,
                            cv, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            // Reached only if every bundle was written; any exception skips it, so endTransaction
            // rolls back, including the clearTables deletions.
            readableDb.setTransactionSuccessful();
            saved = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                readableDb.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
                // A failing endTransaction also reports the save as failed.
                saved = false;
            }
        }

        return saved;
    }


    public String currentLocale() {
        String currentLanguage;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Uses only the first locale, e.g. en_US gives "en-US"; case is kept, since
            // loadTranslation uses this value only to detect locale changes.
            currentLanguage = configuration.getLocales().get(0).getLanguage() + "-" + configuration.getLocales().get(0).getCountry();
        } else {
            currentLanguage = configuration.locale.getLanguage() + "-" + configuration.locale.getCountry();
        }
        return currentLanguage;
    }

    /**
     * Requires queryArgs from buildQueryArgs. E.g. locales en_US and fr with default "de" give
     * args [key, type, "en-us", "en", "fr-", "fr", "de"], so the WHERE clause gets five "t.locale
     * = ?" terms and CASE ranks en-us 0, en 1, fr- 2, fr 3, de 4.
     */
    public String buildQuery() {
        StringBuilder orderCase = new StringBuilder();

        // locales are ranked in preference order, the default language last
        orderCase.append("CASE\n");
        // Each value becomes a double-quoted SQL literal with its inner quotes doubled; i - 2
        // turns the argument slot into a rank.
        for (int i = 2; i < queryArgs.length; i++) {
            orderCase.append("WHEN ")
                    .append("t.locale")
                    .append(" = \"")
                    .append(queryArgs[i].replace("\"", "\"\""))
                    .append("\"")
                    .append(" THEN ")
                    .append(i - 2)
                    .append("\n");

        }
        // The default language gets rank queryArgs.length - 2; CASE takes the first matching WHEN,
        // so a locale already listed keeps its earlier rank.
        if (!StringUtils.isEmpty(prefs.defaultLang.get())) {
            orderCase.append("WHEN ")
                    .append("t.locale")
                    .append(" = \"")
                    .append(prefs.defaultLang.get().replace("\"", "\"\""))
                    .append("\"")
                    .append(" THEN ")
                    .append(queryArgs.length - 2)
                    .append("\n");
        }
        orderCase.append("END ASC");


        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder
                .append("SELECT k.type, t.value")
                .append(" FROM keys k ")
                .append("  JOIN translations t")
                .append(" ON k._id = key_id")
                .append(" WHERE    k.key = ?")
                .append("    AND k.type = ?")
                .append("    AND (")
                .append(TextUtils.join(" OR ", Collections.nCopies(queryArgs.length - 2, "t.locale = ?")))
                .append("   )")
                .append(" ORDER BY ")
                .append(orderCase)
                .append(" LIMIT 1");
        return queryBuilder.toString();
    }

    /**
     * Slots 0 and 1 are left for key and type; per locale "language-country" is followed by "language",
     * the default language, if set, comes last.
     */
    public String[] buildQueryArgs() {
        // One extra trailing slot when a default language is stored.
        int extra = StringUtils.isEmpty(prefs.defaultLang.get()) ? 0 : 1;
        String[] retVal;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList locales = configuration.getLocales();
            // Two slots per locale plus key and type, e.g. two locales and a default give 7.
            retVal = new String[locales.size() * 2 + 2 + extra];

            int index = 2;
            for (int i = 0; i < locales.size(); i++) {
                Locale locale = locales.get(i);

                // The language goes in the odd slot and "language-country" in the slot before it,
                // e.g. slots 2 and 3 hold "en-us" and "en".
                retVal[index + 1] = locale.getLanguage().toLowerCase();

                String country = locale.getCountry();

                if (null != country) {
                    country = country.toLowerCase();
                    retVal[index] = retVal[index + 1] + "-" + country;
                } else {
                    retVal[index] = retVal[index + 1];
                }

                index += 2;
            }

            if (extra > 0) {
                // The default language, already lowercased by saveTranslations, fills the last
                // slot.
                retVal[retVal.length - 1] = prefs.defaultLang.get();
            }

        } else {
            // Before Android N only the single configuration locale is read, filling slots 2 and 3
            // plus the optional default.
            Locale locale = configuration.locale;

            retVal = new String[4 + extra];

            retVal[3] = locale.getLanguage().toLowerCase();

            String country = locale.getCountry();

            if (null != country) {
                country = country.toLowerCase();
                retVal[2] = retVal[3] + "-" + country;
            } else {
                retVal[2] = retVal[3];
            }

            if (extra > 0) {
                retVal[retVal.length - 1] = prefs.defaultLang.get();
            }

        }
        return retVal;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // keys has one row per key and type; translations has one value per key row and locale.
        db.execSQL("CREATE TABLE keys (_id INTEGER PRIMARY KEY,`key` TEXT,type INTEGER DEFAULT 0,updated_at INTEGER )");

        db.execSQL("CREATE TABLE translations (_id INTEGER PRIMARY KEY,key_id INTEGER NOT NULL CONSTRAINT fk_key REFERENCES keys(_id) ON DELETE CASCADE,value TEXT,locale TEXT,locale_length INTEGER DEFAULT 0,is_default INTEGER DEFAULT 0,updated_at INTEGER )");

        // These unique indexes are what CONFLICT_REPLACE in saveTranslations acts on.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_unique_key ON keys (`key`,type)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_unique_translation ON translations (key_id,locale)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_locale ON translations (locale)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_locale_length ON translations (locale_length)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_is_default ON translations (is_default)");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade is handled like an upgrade, dropping and recreating the tables.
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                db.enableWriteAheadLogging();
            } catch (Exception e) {
                // Failures are only logged; opening continues.
                Log.e("onOpen", e.getMessage());
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Stored translations are discarded on any version change and must be saved again.
        db.execSQL("DROP TABLE IF EXISTS keys");
        db.execSQL("DROP TABLE IF EXISTS translations");

        onCreate(db);
    }
}
