/*
 * Declares one boolean query telling callers whether something is turned on.
 */
package app.debug.config;

public interface Switch {

    boolean isEnabled();

}
