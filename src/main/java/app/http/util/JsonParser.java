/*
 * Parses JSON text into a requested type using one shared Gson instance in lenient mode. When
 * parsing fails it returns null instead of throwing.
 */
package app.http.util;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.lang.reflect.Type;

public class JsonParser {

    public static Gson gson = new Gson();

    public static <T> T fromJson(String response, Type type) {
        T res =  null;

        try {
            JsonReader reader = new JsonReader(new StringReader(response));
            // Lenient mode accepts non-strict JSON, such as unquoted names or single-quoted
            // strings.
            reader.setLenient(true);
            res = gson.fromJson(reader, type);
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

}
