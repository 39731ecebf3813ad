/*
 * Declares one method that returns string keys mapped to string values.
 */
package app.debug.config;

import java.util.Map;

public interface MapSource {

    Map<String, String> asMap();

}
