/*
 * Exercises several small SDK helpers under Robolectric: the installed-apps consent dialog, the
 * debug logger and its log file, public-key pinning, the telemetry client binding to a remote or
 * in-process service, the plain HTTP client, and a set of utilities such as the thread policy, the
 * error and metric stores, an item group and the Wi-Fi configuration builder. Each test drives the
 * real helper against shadowed framework services, a local HTTP server or a hand-written binder.
 * It then reads back what the helper left behind: preferences, stored metadata, log lines, file
 * contents or the request the fake peer received. Some tests set static flags on TeltaTix, and
 * each test starts only after Harness.resetSdk.
 */
package com.teltatix.sdk;

import static com.teltatix.sdk.Harness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.google.android.gms.common.internal.g_2;
import com.sun.net.httpserver.HttpServer;
import com.teltatix.sdk.preferences.AppPreferences;
import com.teltatix.sdk.preferences.MetaDataStore;
import com.teltatix.sdk.reporting.model.Report;
import com.teltatix.sdk.util.DebugLogger;
import com.teltatix.sdk.util.InstalledAppsPermissionDialogBuilder;
import com.teltatix.sdk.util.WifiConfigurationBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import android.net.wifi.WifiConfiguration;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import analytics.util.MetricsRecorder;
import analytics.util.PlayServicesErrorStore;
import app.dispatch.SwitchingThreadPolicy;
import app.geofence.model.Summary;
import app.net.CertificatePinning;
import app.net.HttpClient;
import app.net.HttpResponse;
import app.net.ReportUploader;
import app.wrapper.IObjectWrapper;
import telemetry.client.TelemetryClient;
import telemetry.client.TelemetryService;
import tasks.PendingTask;

@RunWith(RobolectricTestRunner.class)
public class SmallPiecesTest {

    /**
     * Interface descriptor the telemetry tests share: the remote binder checks each incoming
     * parcel against it, and the local service attaches itself under it so the client can find it
     * as an in-process object.
     */
    private static final String TELEMETRY = "com.google.android.gms.common.internal.service.IClientTelemetryService";

    /**
     * JUnit runs this before every test method, so each test begins after Harness.resetSdk
     * regardless of the order the tests run in.
     */
    @Before
    public void reset() {
        Harness.resetSdk();
    }

    @Test
    public void consentDialogButtonsStoreTheChoice() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDialog dialog = new InstalledAppsPermissionDialogBuilder(activity).show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button handlers may post work to the main looper, so it is drained before the
        // preference is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The default of false means this passes only if the positive button actually wrote true.
        assertTrue(AppPreferences.getPreferences(app()).getBoolean("collectingInstalledApps", false));

        dialog = new InstalledAppsPermissionDialogBuilder(activity).show();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The key already holds true from the first dialog, so reading false proves the negative
        // button overwrote it; the default of true also rules out the key simply being absent.
        assertFalse(AppPreferences.getPreferences(app()).getBoolean("collectingInstalledApps", true));
    }

    @Test
    public void debugModeLogsAndWritesTimestampedLinesAndTheReportJson() throws Exception {
        File logFile = new File(Environment.getExternalStorageDirectory(), "TeltaTix.txt");
        // With DEBUG_MODE off, info returns 0 and the message must not reach the log file, which
        // the later check for "quiet" confirms.
        assertEquals(0, DebugLogger.info(app(), "quiet"));

        TeltaTix.DEBUG_MODE = true;
        DebugLogger.info(app(), "hello");
        assertEquals("hello", ShadowLog.getLogsForTag("TeltaTix/DEBUG").get(0).msg);
        // The file is checked through Harness.await rather than at once, so the test does not
        // depend on the write having finished when info returns.
        Harness.await(() -> logFile.exists());
        Harness.await(() -> read(logFile).contains(": hello"));
        // Each file line is a date, a time with fractional seconds, a colon and the message;
        // "hello" must be the very first line because "quiet" was never written, and (?s) lets the
        // trailing .* span any later lines.
        assertTrue(read(logFile).matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d+: hello\\n.*"));
        assertFalse(read(logFile).contains("quiet"));

        // With SHOW_JSON on, the upload also writes the report JSON into the same debug file,
        // which the "time": 42 check reads back.
        TeltaTix.SHOW_JSON = true;
        try (Harness.ReportServer server = new Harness.ReportServer()) {
            AppPreferences.ConnectionPreferences.setHost(app(), server.host);
            AppPreferences.ConnectionPreferences.setApiKey(app(), "key");
            Report report = new Report();
            report.time = 42;
            // The fake server answers 201, and the uploader must hand back that status code.
            assertEquals(201, new ReportUploader(app()).upload(report).statusCode);
            assertTrue(read(logFile).contains("\"time\": 42"));
            // The server receives the report wrapped under a "report" key, with time still 42.
            assertEquals(42, server.reports().get(0).getJSONObject("report").getLong("time"));
        }
    }

    /**
     * Any read failure, including a file that does not exist yet, yields an empty string, so
     * polling conditions built on it keep returning false instead of throwing.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void keyPinningChecksOnlyHttpsAndOnlyWhenOn() throws Exception {
        // Pinning is off by default, so an https connection passes without an exception;
        // openConnection does not connect, so port 1 is never reached.
        CertificatePinning.enforcePinning(app(), (java.net.HttpURLConnection) new URL("https://localhost:1/").openConnection());

        AppPreferences.SettingsPreferences.putSetting(app(), "USE_PUBLIC_KEY_PINNING", true);
        // With pinning on, a plain http connection is still left alone.
        CertificatePinning.enforcePinning(app(), (java.net.HttpURLConnection) new URL("http://localhost:1/").openConnection());
        // With pinning on, an https connection makes enforcePinning throw; the assertion accepts
        // any Exception type.
        assertThrows(Exception.class, () -> CertificatePinning.enforcePinning(app(),
                (java.net.HttpURLConnection) new URL("https://localhost:1/").openConnection()));
    }

    /**
     * Registers the given binder with the shadowed application so a bindService call with this
     * action and package receives it; the client's intent must match both for the binding to
     * succeed.
     */
    private static void bindTelemetryService(IBinder binder) {
        Intent start = new Intent("com.google.android.gms.common.telemetry.service.START").setPackage("com.google.android.gms");
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName("com.google.android.gms", "TelemetryService"), binder);
    }

    @Test
    public void telemetryGoesToTheRemoteServiceAsAOneWayTransaction() {
        List<Object> received = new ArrayList<>();
        // A plain Binder with no attached interface returns null from queryLocalInterface, which
        // makes the client go through transact.
        bindTelemetryService(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // enforceInterface consumes the interface token and throws if it does not match
                // TELEMETRY, so the reads that follow start at the payload.
                data.enforceInterface(TELEMETRY);
                // Records the transaction code and flags, then the payload in the order the client
                // wrote it: an int, then the record's int and string.
                received.addAll(List.of(code, flags, data.readInt(), data.readInt(), data.readString()));
                return true;
            }
        });
        PendingTask task = new TelemetryClient(app()).requestTelemetry(new g_2(7, "startup"));
        // Draining the main looper delivers the bind callback and lets the task complete before
        // isSuccessful is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isSuccessful());
        // Expected trace: code 1, the one-way flag, a leading 1 ahead of the record, then the
        // record's 7 and "startup".
        assertEquals(List.of(1, IBinder.FLAG_ONEWAY, 1, 7, "startup"), received);
    }

    @Test
    public void telemetryGoesStraightToALocalService() {
        AtomicReference<g_2> received = new AtomicReference<>();
        // Attaching itself under TELEMETRY makes queryLocalInterface return this object, so the
        // client can call sendTelemetry directly instead of going through a parcel.
        class LocalService extends Binder implements TelemetryService {
            LocalService() {
                attachInterface(this, TELEMETRY);
            }

            @Override
            public void sendTelemetry(g_2 telemetryData) {
                received.set(telemetryData);
            }

            @Override
            public IBinder asBinder() {
                return this;
            }
        }
        bindTelemetryService(new LocalService());
        g_2 record = new g_2(7, "startup");
        PendingTask task = new TelemetryClient(app()).requestTelemetry(record);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isSuccessful());
        // assertSame proves the very object passed in arrived, which could not happen had it been
        // written to and read back from a parcel.
        assertSame(record, received.get());
    }

    @Test
    public void httpClientGetsWithQueryAndHeadersAndReadsErrorBodies() throws Exception {
        AtomicReference<String> seen = new AtomicReference<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The handler records the raw query and two request headers in one string, then answers
        // every path with the same two-line body.
        server.createContext("/", exchange -> {
            seen.set(exchange.getRequestURI().getRawQuery() + " " + exchange.getRequestHeaders().getFirst("Accept")
                    + " " + exchange.getRequestHeaders().getFirst("API-Key"));
            byte[] body = "line one\nline two".getBytes(StandardCharsets.UTF_8);
            // Only /missing gets 404; every other path gets 200.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The header map given to the constructor is expected on each request, as the API-Key
            // check in seen shows.
            HttpClient client = new HttpClient(app(), "http://localhost:" + server.getAddress().getPort(), Map.of("API-Key", "key"));
            HttpResponse ok = client.get("/status", Map.of("q", "a b"));
            assertEquals(200, ok.statusCode);
            // The body "line one\nline two" comes back as "line oneline two": lines are joined
            // with no separator.
            assertEquals("line oneline two", ok.body);
            // The space in "a b" is encoded as %20 rather than "+", and the client sends Accept:
            // application/json along with the constructor's API-Key.
            assertEquals("q=a%20b application/json key", seen.get());

            HttpResponse missing = client.get("/missing", Map.of());
            assertEquals(404, missing.statusCode);
            // A 404 still yields the response body, so error bodies are read as well.
            assertEquals("line oneline two", missing.body);
        } finally {
            // stop(0) runs in finally so the server shuts down even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void smallPiecesBehaveAsTheSdkRelies() throws Exception {
        IObjectWrapper.Stub wrapper = new IObjectWrapper.Stub();
        // The stub is expected to register itself under the IObjectWrapper descriptor, so looking
        // it up through its binder returns the same object.
        assertSame(wrapper, wrapper.asBinder().queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper"));

        // Under Robolectric the test thread is the main thread.
        assertTrue(SwitchingThreadPolicy.getInstance().isMainThread());
        // Starting at true means a false result can only come from the worker's own check; join
        // makes the worker's write visible before the assertion.
        AtomicBoolean onMain = new AtomicBoolean(true);
        Thread worker = new Thread(() -> onMain.set(SwitchingThreadPolicy.getInstance().isMainThread()));
        worker.start();
        worker.join();
        assertFalse(onMain.get());

        // A 400-character error is stored truncated to 300 characters.
        PlayServicesErrorStore.saveError(app(), "e".repeat(400));
        MetaDataStore store = new MetaDataStore(app());
        assertEquals(300, store.get("PLAY_SERVICES_ERROR").length());
        PlayServicesErrorStore.clearError(app());
        // Clearing removes the key, so get returns null rather than an empty string.
        assertNull(store.get("PLAY_SERVICES_ERROR"));

        MetricsRecorder.recordCount(app(), 6101);
        MetricsRecorder.recordCount(app(), 6101);
        // After two counts under key 6101 the stored value starts with 2, then a semicolon and
        // digits.
        assertTrue(store.get("6101").matches("2;\\d+"));
        MetricsRecorder.recordEvent(app(), 6101, "scheduling off");
        // recordEvent also raises the count, to 3, and appends its text after a further semicolon.
        assertTrue(store.get("6101").matches("3;\\d+;scheduling off"));

        List<String> values = new ArrayList<>(List.of("a"));
        Summary.ItemGroup group = new Summary.ItemGroup("group", values);
        // The group keeps a live view of the list it was given: an item added afterwards shows up
        // in group.values, while adding through group.values itself throws.
        values.add("b");
        assertEquals(List.of("a", "b"), group.values);
        assertThrows(UnsupportedOperationException.class, () -> group.values.add("c"));
    }

    @Test
    public void wifiConfigurationBuilderAppliesEachSecurityMode() {
        WifiConfiguration open = new WifiConfigurationBuilder().setSsid("Cafe")
                .setSecurityMode(WifiConfigurationBuilder.SecurityMode.OPEN).build();
        // setSsid wraps the name in quotes; setRawSsid below stores its value exactly as given.
        assertEquals("\"Cafe\"", open.SSID);
        assertTrue(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));

        WifiConfiguration wep = new WifiConfigurationBuilder().setRawSsid("0a1b").setPassword("secret")
                .setSecurityMode(WifiConfigurationBuilder.SecurityMode.WEP).build();
        assertEquals("0a1b", wep.SSID);
        // WEP puts the quoted password in key slot 0, transmits with index 0 and still sets key
        // management NONE.
        assertEquals("\"secret\"", wep.wepKeys[0]);
        assertEquals(0, wep.wepTxKeyIndex);
        assertTrue(wep.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));

        WifiConfiguration psk = new WifiConfigurationBuilder().setSsid("Home").setRawPassword("abcdef0123")
                .setSecurityMode(WifiConfigurationBuilder.SecurityMode.PSK).build();
        // setRawPassword stores the pre-shared key unquoted, and PSK leaves key management NONE
        // unset.
        assertEquals("abcdef0123", psk.preSharedKey);
        assertFalse(psk.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));

        // Building without a security mode throws NullPointerException.
        assertThrows(NullPointerException.class, () -> new WifiConfigurationBuilder().setSsid("x").build());
    }
}
