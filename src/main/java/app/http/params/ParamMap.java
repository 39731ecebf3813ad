package app.http.params;

import java.io.Serializable;

/**
 * Parameter map whose entries QueryBuilder reads by position through b (key) and d (value).
 */
public class ParamMap extends f.e.a<String, Object> implements Serializable {

    public ParamMap() {
    }

    public ParamMap(int capacity) {
        super(capacity);
    }
}
