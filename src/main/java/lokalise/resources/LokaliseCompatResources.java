/*
 * Wraps an app's Resources in the appcompat vector-tint resources and sends every string, text,
 * array and plural getter through a LokaliseTextLookup, so a translation saved in the SDK's store
 * wins over the packaged one. The ResourceProvider methods call the superclass directly and are
 * the lookup's only way back to packaged values when the store has no entry.
 */
package lokalise.resources;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.appcompat.widget.VectorEnabledTintResources;

/**
 * Same routing as LokaliseResources, built on top of VectorEnabledTintResources.
 */
public class LokaliseCompatResources extends VectorEnabledTintResources implements ResourceProvider {
    LokaliseTextLookup lookup;

    /**
     * Building the lookup calls LokaliseSDK.getOrCreate, so the first instance made also creates
     * the SDK singleton from this context if init has not run yet.
     */
    public LokaliseCompatResources(Context context, Resources resources) {
        super(context, resources);
        this.lookup = new LokaliseTextLookup(context, this);
    }

    @SuppressWarnings("deprecation")
    @Override
    public CharSequence getQuantityCharText(int id, int quantity) throws NotFoundException {
        // Calls super rather than this.getQuantityText. The override asks the lookup, and the
        // lookup's fallback calls this method, so going through the override would recurse without
        // end.
        return super.getQuantityText(id, quantity);
    }

    @SuppressWarnings("deprecation")
    @Override
    public String[] loadStringArray(int id) {
        // This is the array fallback for the lookup's getStringArray. The super call keeps it from
        // re-entering the override.
        return super.getStringArray(id);
    }

    @SuppressWarnings("deprecation")
    @Override
    public CharSequence loadText(int id) throws NotFoundException {
        // This is the text fallback used by the lookup's getText when the store has no type 0
        // entry.
        return super.getText(id);
    }

    @SuppressWarnings("deprecation")
    @Override
    public Configuration getConfiguration() {
        return super.getConfiguration();
    }

    @Override
    public String getQuantityString(int id, int quantity) throws NotFoundException {
        return lookup.getQuantityString(id, quantity);
    }

    @Override
    public String getQuantityString(int id, int quantity, Object... formatArgs) throws NotFoundException {
        return lookup.formatQuantityString(id, quantity, formatArgs);
    }

    @Override
    public CharSequence getQuantityText(int id, int quantity) throws NotFoundException {
        return lookup.getQuantityText(id, quantity);
    }

    @Override
    public String getResourceEntryName(int id) throws NotFoundException {
        return super.getResourceEntryName(id);
    }

    @Override
    public String getResourceName(int id) throws NotFoundException {
        return super.getResourceName(id);
    }

    @Override
    public String getResourcePackageName(int id) throws NotFoundException {
        return super.getResourcePackageName(id);
    }

    @Override
    public String getResourceTypeName(int id) throws NotFoundException {
        return super.getResourceTypeName(id);
    }

    @Override
    public String getString(int id) throws NotFoundException {
        return lookup.getString(id);
    }

    @Override
    public String getString(int id, Object... formatArgs) throws NotFoundException {
        return lookup.formatString(id, formatArgs);
    }

    @Override
    public String[] getStringArray(int id) throws NotFoundException {
        return lookup.getStringArray(id);
    }

    @Override
    public CharSequence getText(int id) throws NotFoundException {
        return lookup.getText(id);
    }

    @Override
    public CharSequence getText(int id, CharSequence def) {
        // def is returned only when the lookup's text comes back null.
        return lookup.getTextOrDefault(id, def);
    }

    @Override
    public CharSequence[] getTextArray(int id) throws NotFoundException {
        return lookup.getTextArray(id);
    }
}
