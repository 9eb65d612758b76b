/*
 * Serializes a Report to gzip-compressed JSON and POSTs it to the reports endpoint of the
 * configured host through HttpClient. The constructor fixes the identifying headers once: API key,
 * platform, package name, app version and SDK version. upload validates the report into a
 * serializer, then opens and configures the POST and applies those headers. It then enforces
 * pinning, streams the JSON and reads the reply.
 */
package app.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.JsonWriter;

import com.teltatix.sdk.TeltaTix;
import com.teltatix.sdk.preferences.AppPreferences;
import com.teltatix.sdk.reporting.ReportValidator;
import com.teltatix.sdk.reporting.model.Report;
import sdk.support.MetricsHelper;
import com.teltatix.sdk.util.DebugLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import json.JsonSerializer;
import json.ProguardMappingException;

public class ReportUploader {

    public HttpClient client;
    public Context context;

    public ReportUploader(Context context) {
        this.context = context;

        Map<String, String> headers = new HashMap<>();
        headers.put("API-Key", AppPreferences.ConnectionPreferences.getApiKey(context));
        headers.put("Platform", "Android");
        headers.put("App-ID", context.getPackageName());

        String appVersion = "";
        PackageManager pm = context.getPackageManager();
        // If the package lookup fails, the exception is logged and App-Version is sent as an empty
        // string.
        try {
            PackageInfo appInfo = pm.getPackageInfo(context.getPackageName(), 0);
            appVersion = appInfo.versionName;
        } catch (PackageManager.NameNotFoundException ne) {
            MetricsHelper.logException(ne);
        }

        headers.put("App-Version", appVersion);
        headers.put("SDK-Version", "4.7.3");

        this.client = new HttpClient(
                context,
                AppPreferences.ConnectionPreferences.getHost(context),
                headers);
    }

    public HttpResponse upload(Report report) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, ProguardMappingException {

        // The report is turned into a serializer before any connection is opened
        JsonSerializer serializer = ReportValidator.validate(report);

        Map<String, String> params = new HashMap<>();
        // An empty params map means the endpoint URL gets no query string.
        HttpURLConnection connection = client.openConnection("/v2/android/reports/", params);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Connection", "Keep-Alive");
        // Content-Encoding matches the GZIPOutputStream wrapped around the body below;
        // Accept-Encoding asks for a compressed reply, which readResponse unzips.
        connection.addRequestProperty("Content-Encoding", "gzip");
        connection.addRequestProperty("Accept-Encoding", "gzip");

        client.applyRequestHeaders(connection);
        // Pinning connects before the output stream is opened, so a pin failure throws before any
        // report data is written.
        CertificatePinning.enforcePinning(client.appContext, connection);

        OutputStream out = new GZIPOutputStream(connection.getOutputStream());
        // The debug stream wraps the gzip stream, so it receives the uncompressed JSON before
        // compression.
        if (TeltaTix.DEBUG_MODE && TeltaTix.SHOW_JSON) {
            out = new DebugLogger.LogFileOutputStream(out);
        }
        try {
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
            writer.setIndent(" ");
            serializer.write(writer, serializer.root);
            // Closing the writer closes the whole stream chain, which writes the gzip trailer and
            // finishes the request body.
            writer.close();
        } finally {
            // This also runs when serialization throws, so the stream is closed either way; an
            // IllegalStateException from flushing or closing is ignored.
            try {
                out.flush();
                out.close();
            } catch (IllegalStateException e) {
            }
        }

        return client.readResponse(connection);
    }
}
