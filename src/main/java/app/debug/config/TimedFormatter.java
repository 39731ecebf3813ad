/*
 * Adds to the on/off query a method that turns a long duration into text.
 */
package app.debug.config;

public interface TimedFormatter extends Switch {

    String format(long duration);

}
