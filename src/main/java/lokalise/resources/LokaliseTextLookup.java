/*
 * Resolves strings, string arrays and plurals for the two Resources subclasses. It first asks the
 * SDK's translation store and, when the store has no entry, falls back to the raw lookups exposed
 * through ResourceProvider. Store entries are keyed by resource id plus a type code. The String
 * and formatting helpers are built on getText and getQuantityText.
 */
package lokalise.resources;

import android.content.Context;
import android.content.res.Resources;

import java.util.Map;

import localize.store.LocalizedText;
import localize.store.TranslationDbHelper;

@SuppressWarnings({"unused", "WeakerAccess"})
public class LokaliseTextLookup {
    ResourceProvider resources;
    LokaliseSDK sdk;

    public LokaliseTextLookup(Context context, ResourceProvider resources) {
        this.resources = resources;
        // Obtains the SDK singleton, creating it from context if init has not run yet.
        this.sdk = LokaliseSDK.getOrCreate(context);
    }

    public CharSequence getTextOrDefault(int id, CharSequence def) {
        CharSequence result = getText(id);
        return result != null ? result : def;
    }

    public String getString(int id) throws Resources.NotFoundException {
        return getText(id).toString();
    }

    public String getQuantityString(int id, int quantity) throws Resources.NotFoundException {
        return getQuantityText(id, quantity).toString();
    }

    public String formatQuantityString(int id, int quantity, Object... formatArgs) throws Resources.NotFoundException {
        // Formats with the JVM default locale, whereas formatString uses the locale of the
        // resources' configuration.
        return String.format(getQuantityString(id, quantity), formatArgs);
    }

    public String formatString(int id, Object... formatArgs) throws Resources.NotFoundException {
        final String template = getString(id);
        return String.format(resources.getConfiguration().locale, template, formatArgs);
    }

    public CharSequence getQuantityText(int id, int quantity) throws Resources.NotFoundException {
        // The placeholder plural's text for this quantity becomes the key into the stored plural
        // map, so the platform's plural rules pick the form. If that key is missing, "other" is
        // tried, then the packaged text.
        final String placeholderPlural = resources.getQuantityCharText(PluralIds.lokalise_placeholder_plural, quantity).toString();
        // The packaged text is fetched before the store is read, so an id missing from the
        // packaged resources throws NotFoundException even when the store holds it.
        CharSequence fallback = resources.getQuantityCharText(id, quantity);
        final TranslationDbHelper dbHelper = sdk.getTranslationStore();
        // type 2: plurals
        LocalizedText localizedText = dbHelper.getTranslation(id, 2);
        if (localizedText != null) {
            final Map<String, CharSequence> plurals = localizedText.getMap();
            if (plurals != null) {
                if (plurals.containsKey(placeholderPlural)) {
                    return plurals.get(placeholderPlural);
                }
                return plurals.containsKey("other") ? plurals.get("other") : fallback;
            }
        }
        return fallback;
    }

    public String[] getStringArray(int id) throws Resources.NotFoundException {
        boolean success = false;
        String[] result = null;
        final TranslationDbHelper dbHelper = sdk.getTranslationStore();
        // type 1: arrays
        LocalizedText localizedText = dbHelper.getTranslation(id, 1);

        // An entry whose text array is null falls back to the packaged array. Stored texts are
        // converted with toString, which drops styling.
        if (localizedText != null) {
            CharSequence[] textArray = localizedText.getTexts();
            if (textArray != null) {
                success = true;
                result = new String[textArray.length];
                for (int i = 0; i < textArray.length; i++) {
                    result[i] = textArray[i].toString();
                }
            }
        }

        return success ? result : resources.loadStringArray(id);
    }

    public CharSequence getText(int id) throws Resources.NotFoundException {
        // load from bundle first (type 0: strings)
        final TranslationDbHelper dbHelper = sdk.getTranslationStore();
        LocalizedText localizedText = dbHelper.getTranslation(id, 0);
        if (localizedText != null) {
            return localizedText.getText();
        }
        // otherwise get the original one
        return resources.loadText(id);
    }

    public CharSequence[] getTextArray(int id) throws Resources.NotFoundException {
        // Returns the String[] from getStringArray, so array items carry no spans.
        return getStringArray(id);
    }
}
