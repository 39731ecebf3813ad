package app.http.request2;

/**
 * Mutable box pairing a value with a display label.
 */
public class Holder<M> {

    M value;

    String label;

    public M getValue() {
        return value;
    }

    public void setValue(M value) {
        this.value = value;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
