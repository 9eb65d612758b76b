/*
 * Sends JSON-oriented HTTP requests relative to a base URL and reads the reply into an
 * HttpResponse. A request goes through openConnection, then method and properties, then
 * applyRequestHeaders, then CertificatePinning.enforcePinning, and only then readResponse. get
 * follows exactly this sequence, and ReportUploader.upload reuses the same steps for its POST. The
 * base URL and shared header map are fixed at construction and applied to every request.
 */
package app.net;

import android.content.Context;
import android.net.Uri;

import sdk.support.MetricsHelper;
import com.teltatix.sdk.util.DebugLogger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class HttpClient {

    /**
     * Milliseconds, used as both the connect and the read timeout, so a stalled request can wait
     * about 30 s in each phase.
     */
    private final static int CONNECTION_TIMEOUT = 30000;
    public String baseUrl;
    public Map<String, String> headers;
    public Context appContext;

    public HttpClient(Context context, String baseUrl, Map<String, String> headers) {
        // Keeps the application context rather than the one passed in, so an Activity given to the
        // constructor is not held by the client.
        this.appContext = context.getApplicationContext();
        this.baseUrl = baseUrl;
        this.headers = headers;
    }

    public HttpResponse get(String endpoint, Map<String, String> params)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

        DebugLogger.info(appContext, "Sending 'GET' request to:" + baseUrl + endpoint);
        DebugLogger.debug(this, "Sending 'GET' request to: " + baseUrl + endpoint);

        HttpURLConnection connection = openConnection(endpoint, params);
        connection.setDoOutput(false);
        connection.setRequestMethod("GET");

        // Headers must be set before enforcePinning, which may connect the request and freeze its
        // properties.
        applyRequestHeaders(connection);
        CertificatePinning.enforcePinning(appContext, connection);

        return readResponse(connection);
    }

    public HttpURLConnection openConnection(String endpoint, Map<String, String> params) throws IOException {

        // endpoint is appended to baseUrl as plain text, so it must carry its own leading slash.
        // Each param becomes an encoded query pair, e.g. {q: "a b"} gives ?q=a%20b. params must
        // not be null, and an empty map adds no query.
        Uri.Builder builder = Uri.parse(baseUrl + endpoint).buildUpon();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }

        URL url = new URL(builder.build().toString());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(CONNECTION_TIMEOUT);
        connection.setReadTimeout(CONNECTION_TIMEOUT);

        return connection;
    }

    public final void applyRequestHeaders(HttpURLConnection connection) {
        // Defaults go in first; setRequestProperty replaces an earlier value for the same key, so
        // an entry in headers can override Accept or Accept-Charset.
        connection.setRequestProperty("Accept-Charset", "utf-8");
        connection.setRequestProperty("Accept", "application/json");

        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Reads the whole body as text, gunzipping a gzip body, and always disconnects, even when
     * reading fails.
     */
    public HttpResponse readResponse(HttpURLConnection connection) throws IOException {

        HttpResponse response = new HttpResponse();
        // getResponseCode sends the request and waits for the status if that has not happened yet.
        response.statusCode = connection.getResponseCode();
        response.message = connection.getResponseMessage();

        BufferedReader reader = null;
        StringBuffer buffer = new StringBuffer();
        try {
            // Statuses of 400 and above are read from the error stream, so a 404 still yields its
            // body text instead of getInputStream throwing.
            boolean isError = connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST;
            InputStream inputStream = isError ?
                    connection.getErrorStream() :
                    connection.getInputStream();
            // An error status with no body has no error stream; the body is then empty. A request
            // that sets Accept-Encoding itself gets a gzip body back as it was sent.
            if (inputStream == null)
                inputStream = new ByteArrayInputStream(new byte[0]);
            else if ("gzip".equalsIgnoreCase(connection.getContentEncoding()))
                inputStream = new GZIPInputStream(inputStream);

            reader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            // readLine drops line terminators, so a body of "a\nb" is stored as "ab".
            while ((line = reader.readLine()) != null)
                buffer.append(line);

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    MetricsHelper.logException(e);
                }
            }
            connection.disconnect();
        }
        // Reached only when reading succeeded; an exception above propagates after the finally
        // block and no HttpResponse is returned.
        response.body = buffer.toString();

        DebugLogger.debug(this, "Response code: " + response.statusCode);
        DebugLogger.debug(this, "Response message: " + response.message);
        DebugLogger.debug(this, "Response body: " + response.body);

        DebugLogger.debug(appContext, "HttpClient - Response code: " + response.statusCode);
        DebugLogger.debug(appContext, "HttpClient - Response message: " + response.message);
        DebugLogger.debug(appContext, "HttpClient - Response body: " + response.body);

        return response;
    }
}
