package localize.store;

import android.text.Html;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalizedText {
    private CharSequence text = null;
    private CharSequence[] texts = null;
    private Map<String, CharSequence> map = null;

    /**
     * Create localized content from it's string representation by it's type.
     *
     * @param type type of content: 0 string, 1 JSON array of strings, 2 JSON object of strings
     * @param json string representation
     */
    public LocalizedText(int type, String json) {
        // Content is parsed once here; only the field for the given type is set, the others stay
        // null.
        switch (type) {
            case 0:
                // Stored values are treated as HTML, so markup turns into styled text and entities
                // are decoded.
                text = Html.fromHtml(json);
                break;
            case 1:
                try {
                    JSONArray array = new JSONArray(json);
                    texts = new CharSequence[array.length()];
                    for (int i = 0; i < texts.length; i++) {
                        texts[i] = Html.fromHtml(array.getString(i));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case 2:
                try {
                    JSONObject object = new JSONObject(json);
                    Iterator<String> iterator = object.keys();
                    // On a parse error map may be empty or partial rather than null.
                    map = new HashMap<>(object.length());

                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        String content = object.getString(key);
                        map.put(key, Html.fromHtml(content));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            default:
                // Unknown types leave all three getters returning null.
                break;
        }
    }

    /**
     * Retrieve content for the map (type 2) dataset.
     * @return content data for map
     */
    public Map<String, CharSequence> getMap() {
        return map;
    }

    /**
     * Retrieve array of strings for the string array (type 1) dataset.
     * @return content
     */
    public CharSequence[] getTexts() {
        return texts;
    }

    /**
     * Retrieve current content string.
     * @return string content
     */
    public CharSequence getText() {
        return text;
    }

}
