package app.http.request2;

/**
 * Mutable box pairing a response's parsed value with its raw body.
 */
public class Holder<M> {

    M value;

    String body;

    public M getValue() {
        return value;
    }

    public void setValue(M value) {
        this.value = value;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }
}
