/*
 * Sends an HttpRequest over HttpURLConnection and turns the reply into a Response, retrying on its
 * own where needed. execute builds the URL or POST body, adds headers (provided ones, request id,
 * retry count, an optional X-WSSE signature), reads the body and derives an error code from it.
 * From there it either resyncs the server clock and reruns, polls again on 202, retries after a
 * socket timeout, or returns. Retry state lives on the request itself (attempts, errors,
 * timeSynced and even its method), and the clock offset in serverClock feeds the signature.
 * initialize creates the single instance and may be called only once.
 */
package app.http.request;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import app.lib.sdk.core.common.ResponseParser;
import app.sdk.android.core.common.StringUtils;
import app.debug.settings.DebugSettings;
import app.debug.config.MapSource;
import app.debug.config.Switch;
import app.debug.config.TimedFormatter;
import app.http.request2.HttpRequest;
import app.http.params.ParamMap;
import app.lib.sdk.core.common.http.response.Response;
import app.http.util.JsonParser;
import app.http.util.QueryBuilder;
import app.prefs.Prefs;

public class HttpRequestController {

  /**
   * Upper bound on 202 polls; execute compares attempts against it through getMaxAttempts.
   */
  private static int maxAttempts = 40;

  private static HttpRequestController instance;

  private Context context;
  private String requestKeyField        = "request_key";
  /**
   * Holds the server-minus-device offset, stored through Prefs, which syncServerTime writes and
   * addSignatureHeader reads.
   */
  ServerClock    serverClock;
  /**
   * Used only when enabled and a TimedFormatter; otherwise no X-WSSE header is added.
   */
  Switch               signer;
  /**
   * Null until setHeaderProvider is called, in which case no provided headers are sent.
   */
  MapSource            headerProvider;
  DebugSettings        debugSettings;

  private HttpRequestController(Context context) {
    // The application context is kept when there is one, so the controller does not hold on to a
    // shorter-lived context.
    if (context.getApplicationContext() != null) context = context.getApplicationContext();
    this.context = context;
    serverClock = new ServerClock(new Prefs(context, "http_controller"));
    debugSettings = new DebugSettings(this.context);
  }

  public static int getMaxAttempts() {
    return maxAttempts;
  }

  /**
   * Synchronized so two threads cannot both create an instance; a second call throws instead of
   * replacing it.
   */
  synchronized static HttpRequestController initialize(Context context) {
    if (instance != null) {
      throw new RuntimeException("HTTPRequestController is already initialized!");
    }

    instance = new HttpRequestController(context);
    return instance;
  }

  /**
   * Nothing is written unless the apiLog debug setting is on; the log tag carries the request path
   * and short id.
   */
  private void log(int priority,  HttpRequest request, String tag, String message){
    if (!debugSettings.apiLog.get()) return;
    Log.println(priority,"HTTPRequest " + request.path + " " +
        request.getShortId(), tag + ": " + message);
  }

  private void logAssert(HttpRequest request, String tag, String message){
    log(Log.ASSERT, request, tag, message);
  }

  private void logInfo(HttpRequest request, String tag, String message){
    log(Log.INFO, request, tag, message);
  }

  /**
   * A missing or unparsable Date header throws inside the try, is caught, and leaves the stored
   * offset unchanged.
   */
  private void syncServerTime(String dateString, HttpRequest request) {
    try {
      Date          serverDate  = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(dateString);
      Calendar      localDate = Calendar.getInstance();
      long          serverTime  = ((serverDate.getTime()) / 1000);
      long          localTime   = (localDate.getTimeInMillis() / 1000);
      // The stored offset is kept 40 seconds behind the server clock
      long          newOffset   = ((serverTime - (40L + localTime)));
      logInfo(request, "Server time", serverTime + "");
      logInfo(request, "Device time", localTime + "");
      logInfo(request, "New offset", newOffset + "\n\n");
      // Worked example: server 1000 s, device 1100 s gives 1000 - (40 + 1100) = -140 s, stored as
      // -140000 ms.
      serverClock.timeOffset.setOffset(newOffset * 1000L);
    } catch (Exception e) {
    }
  }

  private void addProvidedHeaders(HttpURLConnection conn) {
    if(headerProvider != null) {
      for (Map.Entry<String, String> header : headerProvider.asMap().entrySet()) {
        addHeader(conn, header.getKey(), header.getValue());
      }
    }
  }

  /**
   * Writes one log line per header value, so a header with two values gives two lines.
   */
  private void logHeaders(Map<String, List<String>> headers, HttpRequest request){
    for(Map.Entry<String,List<String>> entry : headers.entrySet()){
      String header = entry.getKey();
      List<String> values = entry.getValue();
      for(int i = 0, len = values.size(); i < len; i++){
        // The signature header carries credentials and is not written to the log
        String value = "X-WSSE".equalsIgnoreCase(header) ? "***" : values.get(i);
        logInfo(request,header,value);
      }
    }
  }

  private boolean checkCancelled(HttpRequest request) {
    if (request.isCanceled()) {
      logAssert(request, "Request cancelled", Calendar.getInstance().getTimeInMillis() + "");
      return true;
    }
    return false;
  }

  /**
   * Empty values are skipped rather than sent; addRequestProperty appends, so a key already
   * present gains a second value.
   */
  private boolean addHeader(HttpURLConnection conn, String key, String value) {
    if (!StringUtils.isEmpty(value, false)) {
      conn.addRequestProperty(key, value);
      return true;
    } else {
      return false;
    }
  }

  private boolean addSignatureHeader(HttpURLConnection conn) {
    if (signer != null && signer.isEnabled() && signer instanceof TimedFormatter) {
      // The signed timestamp comes from serverClock, so a resync changes the signature sent on the
      // rerun.
      return addHeader(conn, "X-WSSE", (( TimedFormatter ) signer).format(serverClock.timeOffset.getTime()));
    } else {
      return false;
    }
  }

  private String readResponseBody(HttpURLConnection conn) throws Exception {
    InputStream is;
    // Status 400 and above deliver their body on the error stream, while getInputStream would
    // throw; with no body there is no error stream, and the body is empty.
    if (conn.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
      is = conn.getErrorStream();
      if (is == null) return "";
    } else {
      is = conn.getInputStream();
    }
    // The body is decoded as UTF-8 and read one char at a time until end of stream.
    BufferedReader data = new BufferedReader(new InputStreamReader(is, "UTF-8"));
    StringBuffer response = new StringBuffer();
    int read = 0;
    while (read != -1) {
      read = data.read();
      if (read != -1) {
        response.append(( char ) read);
      }
    }
    return response.toString();
  }

  /**
   * Returns null whenever the request is found cancelled; otherwise a Response whose error code is
   * 0 for unexpected exceptions, 408 for exhausted polls or timeouts, or the value derived from
   * the body or status.
   */
  Response execute(final HttpRequest request, String params) {

    if (checkCancelled(request)) return null;

    if (request.getListener() != null) {
      request.getListener().onRequest(request);
    }

    Response response = new Response();

    // Attempts only grow through 202 polling. Past maxAttempts (40) polls the result is a 408, and
    // each poll first waits 2 s, so polling gives up after roughly 80 s.
    if (request.getAttempts() > 0) {
      if (request.getAttempts() > getMaxAttempts()) {
        response.setErrorCode(HttpURLConnection.HTTP_CLIENT_TIMEOUT);
        return response;
      }
      try {
        Thread.sleep(2000);
      } catch (InterruptedException e) {
      }
    }

    String url     = request.getFullUrl();
    // Each timeout retry adds 2 s: errors 0 gives 5000 ms, errors 2 gives 9000 ms, and at most 5
    // errors gives 15000 ms.
    int    timeout = 5000 + ((request.getErrors() * 2) * 1000);

    HttpURLConnection conn = null;
    try {
      if (request.getAttempts() > 0 || request.getErrors() > 0)
        logAssert(request, "Request re-start", Calendar.getInstance().getTimeInMillis() +
                                             "");
      else
        logAssert(request, "Request start", Calendar.getInstance().getTimeInMillis() + "");
      logInfo(request, "Timeout value", timeout + "");
      logInfo(request, "URL", url);
      String postParams = null;
      if (!StringUtils.isEmpty(params)) {
        postParams = params;
        logInfo(request, "Parameters", postParams);
      }

      // GET sends params as a query string and POST as the body; for any other method they are
      // only logged.
      if (request.method == HttpRequest.HttpMethod.GET) {
        if (!StringUtils.isEmpty(params)) {
          url = url + "?" + params;
        }
        logInfo(request, "Final URL", url);
        logInfo(request, "Method", "GET");
      }

      // Cancellation is checked between each step so a cancelled request stops early; the finally
      // block still disconnects any open connection.
      if (checkCancelled(request)) return null;

      URL url_obj = new URL(url);
      conn = (HttpURLConnection) url_obj.openConnection();

      if (checkCancelled(request)) return null;

      addProvidedHeaders(conn);
      addHeader(conn, "X-Request-Id", request.getRequestId());
      if (request.getErrors() > 0) {
        addHeader(conn, "X-Retry", String.valueOf(request.getErrors()));
      }
      if (request.signed)  {
        addSignatureHeader(conn);
      }
      conn.setUseCaches(false);
      conn.setConnectTimeout(timeout);
      conn.setReadTimeout(timeout);

      if (checkCancelled(request)) return null;

      if (request.method == HttpRequest.HttpMethod.POST) {
        logInfo(request, "Method", "POST");
        conn.setRequestMethod("POST");
        if (!StringUtils.isEmpty(params)) {
          // Content-Length and the fixed streaming length use the UTF-8 byte count, not the char
          // count, so "é" counts as 2.
          byte[] bytes = postParams.getBytes("UTF-8");
          conn.setRequestProperty("Content-Length", Integer.toString(bytes.length));
          logHeaders(conn.getRequestProperties(), request);
          conn.setDoOutput(true);
          conn.setFixedLengthStreamingMode(bytes.length);
          OutputStream     os = conn.getOutputStream();
          BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
          writer.write(postParams);
          writer.flush();
          writer.close();
          os.close();
        }else{
          logHeaders(conn.getRequestProperties(), request);
        }
      }else{
        logHeaders(conn.getRequestProperties(), request);
      }

      if (checkCancelled(request)) return null;

      response.setBody(readResponseBody(conn));

      if (checkCancelled(request)) return null;

      response.setHttpCode(conn.getResponseCode());

      if (checkCancelled(request)) return null;

      // With an empty body the HTTP status becomes the error code, for example 500.
      if (StringUtils.isEmpty(response.getBody())) {
        response.setErrorCode(response.getHttpCode());
      }
      else {
        // A subcode, where the body has one, stands before the code.
        int subcode = ResponseParser.parseSubcode(response.getBody());
        response.setErrorCode(subcode != -1 ? subcode : ResponseParser.parseCode(response.getBody()));
      }
      logInfo(request, "Response status", response.getHttpCode() + "");
      logInfo(request, "Response text", response.getBody());

      // These four body codes are handled as clock errors.
      if (response.getErrorCode() == 100 ||
        response.getErrorCode() == 101 ||
        response.getErrorCode() == 1104 || response.getErrorCode() == 1105) {
        logAssert(request, "Server Date", conn.getHeaderField("Date"));
        // Resync the clock with the server once, then repeat the request
        if (!request.isTimeSynced()) {
          syncServerTime(conn.getHeaderField("Date"), request);
          request.setTimeSynced(true);
          // Re-runs the whole request on this thread with the clock corrected. The timeSynced flag
          // limits this to one resync, so a second clock error is returned to the caller instead
          // of looping.
          return execute(request, params);
        } else return response;
      } else {

        if (response.getHttpCode() == HttpURLConnection.HTTP_ACCEPTED) {
          // Accepted but not finished: poll the result with the returned request key
          if (request.method == HttpRequest.HttpMethod.POST) {
            // If the body is not JSON or has no key, method and params stay as they were and the
            // poll repeats the same POST.
            String requestKey = null;
            try {
              requestKey =
                new JSONObject(response.getBody()).optString(requestKeyField);
            } catch (Exception e) {
              e.printStackTrace();
            }
            if (!StringUtils.isEmpty(requestKey)) {
              // The next call then requests url?request_key=<key> as a GET, since the GET branch
              // appends params.
              request.method = HttpRequest.HttpMethod.GET;

              ParamMap paramMap = new ParamMap(1);
              paramMap.put(requestKeyField, requestKey);
              params = QueryBuilder.toQueryString(paramMap);
            }
          }

          // The callback is told even when progress could not be parsed, in which case it receives
          // null.
          if (request.getCallback() != null) {
            Progress progress = null;
            try {
              progress = JsonParser.fromJson(
                new JSONObject(response.getBody()).optString("progress"), Progress.class);
            } catch (Exception e) {
              e.printStackTrace();
            }
            request.getCallback().onProgress(request, progress);
          }

          request.incrementAttempts();
          // Resetting errors gives each poll the 5 s base timeout and a fresh set of timeout
          // retries.
          request.resetErrors();
          return execute(request, params);
        } else {
          // A non-200 status with no code in the body reports the status, for example 404; a 200
          // keeps -1.
          if (response.getHttpCode() != HttpURLConnection.HTTP_OK && response.getErrorCode() == -1) {
            response.setErrorCode(response.getHttpCode());
          }
          return response;
        }
      }
    } catch (SocketTimeoutException e) {
      logInfo(request, "EXCEPTION", e.getLocalizedMessage() != null
                                     ? e.getClass().getName() + " - " + e.getMessage()
                                     : e.getClass().getName());
      // Errors 0 to 4 each retry, so a request is tried six times with timeouts of 5, 7, 9, 11, 13
      // and 15 s before 408 is returned.
      if (request.getErrors() < 5) {
        request.incrementErrors();
        return execute(request, params);
      } else {
        response.setErrorCode(HttpURLConnection.HTTP_CLIENT_TIMEOUT);
        return response;
      }
    } catch (Exception e) {
      e.printStackTrace();
      logInfo(request, "EXCEPTION", e.getLocalizedMessage() != null
                                     ? e.getClass().getName() + " - " + e.getMessage()
                                     : e.getClass().getName());
      // Any other failure falls through to the final return with error code 0, keeping whatever
      // body was already read.
      response.setErrorCode(0);
    } finally {
      if (conn != null) conn.disconnect();
      // Because the counters are shared across recursive calls, "Request end" is logged only when
      // the request finished without a poll or timeout retry.
      if (!request.isCanceled() && request.getAttempts() == 0 && request.getErrors() == 0) {
        logAssert(request, "Request end", Calendar.getInstance().getTimeInMillis() + "");
      }
    }
    return response;
  }

  void setHeaderProvider(MapSource headerProvider) {
    this.headerProvider = headerProvider;
  }

  /**
   * Empty target type for JsonParser when reading the "progress" field of a 202 body.
   */
  public static class Progress {

  }
}
