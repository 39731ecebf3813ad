package app.http.params;

import androidx.collection.ArrayMap;

import java.io.Serializable;

/**
 * Parameter map whose entries QueryBuilder reads by position through keyAt and valueAt.
 */
public class ParamMap extends ArrayMap<String, Object> implements Serializable {

    public ParamMap() {
    }

    public ParamMap(int capacity) {
        super(capacity);
    }
}
