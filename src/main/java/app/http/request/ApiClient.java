package app.http.request;

import android.content.Context;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

import app.debug.config.MapSource;
import app.http.params.ParamMap;
import app.http.request2.Holder;
import app.http.request2.HttpRequest;
import app.http.util.JsonParser;
import app.http.util.QueryBuilder;
import app.lib.sdk.core.common.http.response.Response;
import app.sdk.android.core.common.StringUtils;
import app.sdk.android.core.common.api.callback.ResponseCallback;

/**
 * Front of HttpRequestController: holds the named endpoints and runs each request on its own
 * thread, reporting to the request's callback there.
 */
public class ApiClient {

    /**
     * Null until create has run, so getInstance returns null before then.
     */
    private static ApiClient instance;

    final HttpRequestController controller;

    // Kept in registration order: the first one is the fallback.
    private final Map<String, String> endpoints = new LinkedHashMap<>();

    private ApiClient(HttpRequestController controller) {
        this.controller = controller;
    }

    /**
     * The controller is initialized once; later calls keep the one client.
     */
    public static synchronized ApiClient create(Context context) {
        // Once the client exists, the context of a later call is ignored.
        if (instance == null) {
            instance = new ApiClient(HttpRequestController.initialize(context));
        }
        return instance;
    }

    public static ApiClient getInstance() {
        return instance;
    }

    /**
     * Registering a name again replaces its URL but keeps its first position, so the fallback
     * stays the same.
     */
    public void setEndpoint(String name, String url) {
        endpoints.put(name, url);
    }

    public void setHeaders(MapSource headers) {
        controller.setHeaderProvider(headers);
    }

    /**
     * The debug settings choose the base URL: a custom one when set, else the endpoint named by
     * api_environment, else the first registered.
     */
    String getBaseUrl() {
        // Read on every call, so a change to the debug settings applies to the next request.
        String custom = controller.debugSettings.apiEnvironmentCustom.get();
        if (!StringUtils.isEmpty(custom)) {
            return custom;
        }
        String named = endpoints.get(controller.debugSettings.apiEnvironment.get());
        // With no custom URL and no endpoints the result is null. E.g. apiEnvironment "Unknown"
        // with Production registered before Staging gives Production's URL.
        return named != null || endpoints.isEmpty() ? named : endpoints.values().iterator().next();
    }

    public void execute(HttpRequest request, ResponseCallback callback) {
        execute(request, null, callback);
    }

    /**
     * The parameters go into the query of a GET and into the body of a POST.
     */
    @SuppressWarnings("unchecked")
    public void execute(final HttpRequest request, final ParamMap params, final ResponseCallback callback) {
        request.reset();
        // The base URL is fixed when the request is handed over, not when its thread runs.
        request.baseUrl = getBaseUrl();
        request.setCallback(callback);
        // Built on the caller's thread, so changes made to params after this call don't reach the
        // request.
        final String query = params == null ? null : QueryBuilder.toQueryString(params);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocks this thread for the whole exchange, including any retries and polling.
                Response response = controller.execute(request, query);
                // null: the request was cancelled
                if (response == null) {
                    // In that case the callback is never called.
                    return;
                }
                Holder holder = new Holder();
                holder.setBody(response.getBody());
                // Only the callback's direct superclass is read. An anonymous
                // ResponseCallback<Echo> gives Echo. A raw callback or a deeper subclass leaves
                // the value null.
                Type type = callback.getClass().getGenericSuperclass();
                if (type instanceof ParameterizedType) {
                    holder.setValue(JsonParser.fromJson(response.getBody(), ((ParameterizedType) type).getActualTypeArguments()[0]));
                }
                // Runs on this background thread, not on the main thread.
                callback.onResponse(request, holder);
            }
        }).start();
    }
}
