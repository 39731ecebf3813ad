package app.sdk.android.core.common.api.callback;

import app.http.request.HttpRequestController;
import app.http.request2.Holder;
import app.http.request2.HttpRequest;

/**
 * Receives the outcome of a request. The type argument of a subclass is the type the response body
 * is parsed into; a raw callback gets the body alone.
 */
public abstract class ResponseCallback<T> {

    /**
     * Called on the request's background thread. It is empty by default, so a subclass overrides
     * only what it needs.
     */
    public void onResponse(HttpRequest request, Holder<T> holder) {
    }

    /**
     * Called while the server answers 202 and the request is polled again.
     */
    public void onProgress(HttpRequest request, HttpRequestController.Progress progress) {
    }
}
