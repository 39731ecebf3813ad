/*
 * Subclass of the platform Resources that routes string, text, array and plural getters through a
 * LokaliseTextLookup, so translations saved in the SDK's store take priority over packaged ones.
 * The ResourceProvider methods call the superclass getters and give the lookup its route back to
 * packaged values when the store has no entry. Resource-naming and configuration calls pass
 * straight to the superclass.
 */
package lokalise.resources;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public class LokaliseResources extends Resources implements ResourceProvider {
    LokaliseTextLookup lookup;

    public LokaliseResources(Context context) {
        // Uses the context's current resources for display metrics and configuration.
        this(context, context.getResources());
    }

    public LokaliseResources(Context context, Resources resources) {
        this(context.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration(), context);
    }

    public LokaliseResources(AssetManager assets, DisplayMetrics metrics, Configuration config, Context context) {
        super(assets, metrics, config);
        // The lookup calls LokaliseSDK.getOrCreate, so creating this object also creates the SDK
        // singleton when none exists.
        lookup = new LokaliseTextLookup(context, this);
    }

    @SuppressWarnings("deprecation")
    @Override
    public CharSequence getQuantityCharText(int id, int quantity) throws NotFoundException {
        // The super call is needed here. The overridden getQuantityText goes to the lookup, which
        // calls back into this method, so routing through the override would loop forever.
        return super.getQuantityText(id, quantity);
    }

    @SuppressWarnings("deprecation")
    @Override
    public String[] loadStringArray(int id) {
        // This is the array fallback for the lookup. Calling super avoids re-entering the
        // overridden getStringArray.
        return super.getStringArray(id);
    }

    @SuppressWarnings("deprecation")
    @Override
    public CharSequence loadText(int id) throws NotFoundException {
        // This is the text fallback for the lookup. Calling super avoids re-entering the
        // overridden getText.
        return super.getText(id);
    }

    @SuppressWarnings("deprecation")
    @Override
    public Configuration getConfiguration() {
        return super.getConfiguration();
    }

    @Override
    public String getQuantityString(int id, int quantity) throws NotFoundException {
        // Returns the stored plural form when one exists and the packaged one otherwise.
        // Converting to String drops any styling.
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
        // The lookup formats the resolved template using the locale of this object's
        // configuration.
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
        // def is used only when the lookup yields a null text.
        return lookup.getTextOrDefault(id, def);
    }

    @Override
    public CharSequence[] getTextArray(int id) throws NotFoundException {
        return lookup.getTextArray(id);
    }
}
