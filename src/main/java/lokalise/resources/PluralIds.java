/*
 * Holds the resource id of the placeholder plural that LokaliseTextLookup reads.
 */
package lokalise.resources;

public final class PluralIds {
    public static final int lokalise_placeholder_plural = 2131689472;
}
