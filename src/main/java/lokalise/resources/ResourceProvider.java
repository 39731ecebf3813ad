/*
 * Raw platform lookups that LokaliseTextLookup falls back to. Implementers call their superclass
 * so that the lookup never re-enters itself.
 */
package lokalise.resources;

import android.content.res.Configuration;
import android.content.res.Resources;

interface ResourceProvider {
    CharSequence getQuantityCharText(int id, int quantity) throws Resources.NotFoundException;

    String[] loadStringArray(int id);

    CharSequence loadText(int id) throws Resources.NotFoundException;

    Configuration getConfiguration();
}
