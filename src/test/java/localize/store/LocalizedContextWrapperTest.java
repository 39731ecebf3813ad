/*
 * Checks that LocalizedContextWrapper.wrap gives a context whose Resources serve stored
 * translations and keep the same instance across calls. Its LayoutInflater, and any clone of it,
 * stays bound to the wrapper, so a view inflated through it shows the stored text. The compat flag
 * on LokaliseSDK switches which Resources type the wrapper uses.
 */
package localize.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import lokalise.resources.LokaliseCompatResources;
import lokalise.resources.LokaliseResources;
import lokalise.resources.LokaliseSDK;
import lokalise.resources.LokaliseSDKTest;

@RunWith(RobolectricTestRunner.class)
public class LocalizedContextWrapperTest {

    @Test
    public void wrapperTranslatesThroughItsResourcesAndItsInflater() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // "yes" is stored for "en" with text that differs from the packaged string, so the view
        // below shows which source answered.
        LokaliseSDKTest.store(
                "[{\"locale\":\"en\",\"keys\":[{\"type\":0,\"key\":\"yes\",\"value\":\"Yes, stored\"}]}]");

        Context wrapped = LocalizedContextWrapper.wrap(app);
        assertTrue(wrapped.getResources() instanceof LokaliseResources);
        assertFalse(wrapped.getResources() instanceof LokaliseCompatResources);
        assertSame(wrapped.getResources(), wrapped.getResources());

        LayoutInflater inflater = LayoutInflater.from(wrapped);
        assertSame(wrapped, inflater.getContext());
        assertSame(wrapped, inflater.cloneInContext(wrapped).getContext());
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, "@string/yes").build();
        // The "@string/yes" attribute is resolved through the wrapper's Resources, which gives the
        // stored text.
        TextView view = (TextView) inflater.onCreateView(wrapped, null, "TextView", attrs);
        assertEquals("Yes, stored", view.getText().toString());

        LokaliseSDK.setCompatResources(true);
        try {
            assertTrue(LocalizedContextWrapper.wrap(app).getResources() instanceof LokaliseCompatResources);
        } finally {
            // The flag is static on LokaliseSDK, so it is put back even when the assertion fails;
            // otherwise later tests in the same JVM would see it still set.
            LokaliseSDK.setCompatResources(false);
        }
    }
}
