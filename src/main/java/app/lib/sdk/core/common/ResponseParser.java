package app.lib.sdk.core.common;

import org.json.JSONObject;

/**
 * Reads the integer "code" and "subcode" of a JSON response body; -1 where there is none.
 */
public class ResponseParser {

    public static int parseCode(String body) {
        return parseInt(body, "code");
    }

    public static int parseSubcode(String body) {
        return parseInt(body, "subcode");
    }

    private static int parseInt(String body, String name) {
        try {
            // A missing key gives -1, and so does any parse failure, including a null body.
            return new JSONObject(body).optInt(name, -1);
        } catch (Exception e) {
            return -1;
        }
    }
}
