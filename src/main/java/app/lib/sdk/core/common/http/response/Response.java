package app.lib.sdk.core.common.http.response;

/**
 * Outcome of one HTTP exchange: the body, the HTTP status and the error code taken from either.
 */
public class Response {

    private String body;

    private int httpCode;

    /**
     * The body's code when it has one, else the HTTP status; 0 when no connection was made.
     */
    private int errorCode;

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public void setHttpCode(int httpCode) {
        this.httpCode = httpCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
