package lokalise.resources.store.listener;

/**
 * Told when a new translation bundle has been stored.
 */
public interface UpdateListener {

    /**
     * previous is the value before the new bundle was stored; current is the value after.
     */
    void onUpdate(long previous, long current);

}
