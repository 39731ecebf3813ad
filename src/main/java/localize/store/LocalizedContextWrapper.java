package localize.store;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.view.LayoutInflater;

import lokalise.resources.LokaliseCompatResources;
import lokalise.resources.LokaliseResources;
import lokalise.resources.LokaliseSDK;

public class LocalizedContextWrapper extends ContextWrapper {

    InflaterWrapper inflater;
    Resources localizedResources;

    public LocalizedContextWrapper(Context base) {
        super(base);
    }

    /**
     * Wraps the given context, refreshing the SDK with it first.
     *
     * @param context context to wrap
     *
     * @return wrapped context instance.
     */
    public static ContextWrapper wrap(Context context) {
        LokaliseSDK.applyCompatibility();
        if (null != context) {
            LokaliseSDK sdk = LokaliseSDK.getOrCreate(context);

            sdk.refreshContext(context);
        }
        return new LocalizedContextWrapper(context);
    }

    @Override
    public Resources getResources() {
        // Built once per wrapper and reused, so every lookup goes through the same translating
        // instance.
        if (null != localizedResources) return localizedResources;

        Resources retVal = super.getResources();

        // With compat resources enabled the compat subclass is used; both wrap the base resources
        // and read from the application context.
        if (LokaliseSDK.isCompatResourcesEnabled()) {
            localizedResources = new LokaliseCompatResources(getBaseContext().getApplicationContext(), retVal);
        } else {

            localizedResources = new LokaliseResources(getBaseContext().getApplicationContext(), retVal);
        }

        return localizedResources;
    }

    @Override
    public Object getSystemService(String name) {

        if (LAYOUT_INFLATER_SERVICE.equals(name)) {
            if (null == inflater) {
                // The inflater is built from the base context's inflater but bound to this
                // wrapper, so inflated views resolve text through the translated resources.
                inflater = new InflaterWrapper(LayoutInflater.from(getBaseContext()), this, false);
            }
            return inflater;
        }

        return super.getSystemService(name);
    }
}
