/*
 * Holds the target of one HTTP call, which is a host or base URL plus a path, along with its
 * method and signed flag. It also keeps state for a single run: a random request id, counters for
 * attempts and errors, a cancel flag and a time-sync flag. requestId stays null until reset()
 * runs, so reset() must come before getRequestId or getShortId. The method given to a constructor
 * is kept as the default that reset() restores, so a caller may change method for one run only.
 */
package app.http.request2;

import app.sdk.android.core.common.StringUtils;
import app.sdk.android.core.common.api.callback.ResponseCallback;

import java.io.Serializable;
import java.util.UUID;

/**
 * Describes one HTTP call plus its per-run state: id, attempt and error counts, cancel and
 * time-sync flags.
 */
public class HttpRequest implements Serializable {

    public String host;

    public String baseUrl;

    public String path;

    public boolean signed = false;

    /**
     * Kept apart from method so that reset() can restore it after a caller changes method for one
     * run.
     */
    private HttpMethod defaultMethod = HttpMethod.GET;
    public HttpMethod method = HttpMethod.GET;

    private ResponseCallback callback;

    private int attempts = 0;

    private int errors = 0;

    private String requestId;

    private boolean canceled = false;

    private Listener listener;

    private boolean timeSynced = false;

    public HttpRequest(String path) {
        super();
        this.path = path;
    }

    public HttpRequest(String path, HttpMethod method) {
        this(path);
        // Sets both fields, so the chosen method is also the one that reset() brings back.
        this.defaultMethod = this.method = method;
    }

    public HttpRequest(String host, String path, HttpMethod method) {
        this(path, method);
        this.host = host;
    }

    public ResponseCallback getCallback() {
        return callback;
    }

    public void setCallback(ResponseCallback callback) {
        this.callback = callback;
    }

    public void setTimeout(long timeout) {}

    public void setTimeSynced(boolean timeSynced) {
        this.timeSynced = timeSynced;
    }

    /**
     * A non-empty host takes precedence over baseUrl. For example, host "h" with path "/p" gives
     * "h/p", and an empty host gives baseUrl + "/p". The path is appended as it is, with no
     * separator added.
     */
    public String getFullUrl() {
        return (StringUtils.isEmpty(host) ? baseUrl : host) + path;
    }

    public int getAttempts() {
        return attempts;
    }

    public int getErrors() {
        return errors;
    }

    public Listener getListener() {
        return listener;
    }

    public String getRequestId() {
        return requestId;
    }

    /**
     * Takes the first six characters of the UUID set by reset(). A UUID string has 36 characters,
     * so the substring always fits once reset() has run.
     */
    public String getShortId() {
        return requestId.substring(0, 6);
    }

    public void incrementAttempts() {
        attempts ++;
    }

    public void incrementErrors() {
        errors ++;
    }

    /**
     * Starts a fresh run: new random id, method back to the constructor default, counters and
     * timeSynced flag cleared.
     */
    public void reset() {
        // Each run gets a new random UUID, so two runs of the same request carry distinct ids.
        requestId = UUID.randomUUID().toString();
        canceled = false;
        method = defaultMethod;
        // The counters start again from zero, so the attempt and error counts describe only the
        // current run.
        resetAttempts();
        resetErrors();
        setTimeSynced(false);
        setTimeout(0);
    }

    public void resetAttempts() {
        attempts = 0;
    }

    public void resetErrors() {
        errors = 0;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public boolean isTimeSynced() {
        return timeSynced;
    }

    public enum HttpMethod {
        GET,
        POST,
        PUT,
        DELETE
    }

    public interface Listener {

        void onRequest(HttpRequest request);

    }
}
