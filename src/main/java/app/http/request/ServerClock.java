package app.http.request;

import app.prefs.PrefBase;
import app.prefs.Prefs;
import app.prefs.values.LongPref;

/**
 * Device time corrected by the offset to the server's clock, kept in the given store.
 */
public class ServerClock extends PrefBase {

    /**
     * Stored under time_offset. It is 0 until set, so getTime is plain device time until then.
     */
    public final TimeOffset timeOffset = new TimeOffset(longPref("time_offset", 0L));

    public ServerClock(Prefs prefs) {
        super(prefs);
    }

    public static class TimeOffset {

        private final LongPref offset;

        TimeOffset(LongPref offset) {
            this.offset = offset;
        }

        public void setOffset(long offset) {
            this.offset.set(offset);
        }

        /**
         * The device time in milliseconds plus the stored offset.
         */
        public long getTime() {
            // E.g. device time 1,000,000 with an offset of -40,000 gives 960,000.
            return System.currentTimeMillis() + offset.get();
        }
    }
}
