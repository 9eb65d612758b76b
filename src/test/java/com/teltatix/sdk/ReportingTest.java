/*
 * Tests the reporting side: reports sent to the Python stub server with their headers, metadata
 * and clearing of sent data, and backoff growth with data kept on refusal. It also covers gzip and
 * empty response bodies, the order of reasons not to send, the pre-Oreo power-connected path
 * through SendingService, and the JSON serializer. Each test resets the SDK first, and most then
 * start it as if enabled in an earlier process, with host and key already stored. Fixed-status
 * servers are built on the JDK's HttpServer.
 */
package com.teltatix.sdk;

import static com.teltatix.sdk.Harness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.JsonWriter;

import com.sun.net.httpserver.HttpServer;
import com.teltatix.sdk.preferences.AppPreferences;
import com.teltatix.sdk.preferences.MetaDataStore;
import com.teltatix.sdk.reporting.ReportValidator;
import com.teltatix.sdk.reporting.SendingHelper;
import com.teltatix.sdk.reporting.SendingJobService;
import com.teltatix.sdk.reporting.SendingService;
import com.teltatix.sdk.scheduling.SchedulePeriod;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import app.net.HttpResponse;
import app.net.ReportUploader;
import collectors.EventsCollector;
import json.JsonSerializer;
import json.ProguardMappingException;
import reporting.collect.ReportBuilder;
import storage.CollectedData;

@RunWith(RobolectricTestRunner.class)
public class ReportingTest {

    /** Starts the SDK as a new process of an app that enabled reporting before. */
    private void startSdk(String host) {
        // Enabled, host and key are stored before initialize, so initialize finds them in
        // preferences as a restarted process would.
        AppPreferences.setEnabled(app(), true);
        AppPreferences.ConnectionPreferences.setHost(app(), host);
        AppPreferences.ConnectionPreferences.setApiKey(app(), "key");
        TeltaTix.initialize(app());
    }

    @Before
    public void reset() {
        Harness.resetSdk();
    }

    @Test
    public void reportingJobSendsWhatWasCollectedOnceWithMetadataAndHeaders() throws Exception {
        try (Harness.ReportServer server = new Harness.ReportServer()) {
            startSdk(server.host);
            // Metadata put now travels in the next report's meta object.
            TeltaTix.putMeta("campaign", "spring");
            EventsCollector.collect(app(), "first");
            JobScheduler jobScheduler = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // The sending job the SDK scheduled under 21571 is run as JobScheduler would run it.
            // The stub keeps the headers and body of each report it takes.
            Harness.runJob(SendingJobService.class, jobScheduler.getPendingJob(21571));

            JSONObject sent = server.reports().get(0);
            JSONObject headers = sent.getJSONObject("headers");
            assertEquals("key", headers.getString("API-Key"));
            assertEquals("Android", headers.getString("Platform"));
            assertEquals("com.teltatix.example", headers.getString("App-ID"));
            assertEquals("1.0", headers.getString("App-Version"));
            JSONObject report = sent.getJSONObject("report");
            assertEquals(1, report.getJSONArray("events").length());
            assertEquals("first", report.getJSONArray("events").getJSONObject(0).getString("name"));
            assertEquals("spring", report.getJSONObject("meta").getString("campaign"));
            assertTrue(report.isNull("adId"));
            // The report's time field is also stored as the last report timestamp.
            assertEquals(report.getLong("time"), AppPreferences.ReportPreferences.getReportTimestamp(app()));

            EventsCollector.collect(app(), "second");
            // With anonymous reporting off, the next report carries the advertising id where the
            // first one had null.
            TeltaTix.setAnonymousReportingEnabled(false);
            // A direct send returns true on success. The second report holds only the new event
            // because sent events are removed, as the empty table afterwards confirms.
            assertTrue(SendingHelper.sendReportIfEnabled(app(), false));
            JSONObject next = server.reports().get(1).getJSONObject("report");
            assertEquals(1, next.getJSONArray("events").length());
            assertEquals("second", next.getJSONArray("events").getJSONObject(0).getString("name"));
            assertEquals(sdk.support.MetricsHelper.getAdvertisingId(app()), next.getString("adId"));
            assertTrue(CollectedData.read(app(), CollectedData.EVENTS).isEmpty());
        }
    }

    @Test
    public void refusedReportsKeepTheDataAndStepTheBackoff() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Every request gets 500 with no body; the counter shows when the SDK skips the network
        // entirely.
        HttpServer failing = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        failing.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        try {
            startSdk("http://localhost:" + failing.getAddress().getPort());
            EventsCollector.collect(app(), "kept");

            // The first refusal sets the backoff to five minutes. A non-forced second call inside
            // it returns false without a request, so the count stays at 1.
            assertFalse(SendingHelper.sendReportIfEnabled(app(), false));
            assertEquals(SchedulePeriod.FIVE_MINUTES.getMillis(), AppPreferences.ReportPreferences.getReportingBackoff(app()));
            assertFalse(SendingHelper.sendReportIfEnabled(app(), false));
            assertEquals(1, requests.get());

            // Forced sends go out despite the backoff but still step it. The steps run from five
            // minutes to fifteen, then to an hour, then back to 0 on the fourth request.
            assertFalse(SendingHelper.sendReportIfEnabled(app(), true));
            assertEquals(SchedulePeriod.FIFTEEN_MINUTES.getMillis(), AppPreferences.ReportPreferences.getReportingBackoff(app()));
            SendingHelper.sendReportIfEnabled(app(), true);
            assertEquals(SchedulePeriod.HOUR.getMillis(), AppPreferences.ReportPreferences.getReportingBackoff(app()));
            SendingHelper.sendReportIfEnabled(app(), true);
            assertEquals(0, AppPreferences.ReportPreferences.getReportingBackoff(app()));
            assertEquals(4, requests.get());
            // Refused reports keep the event and leave the report timestamp at 0.
            assertEquals(1, CollectedData.read(app(), CollectedData.EVENTS).size());
            assertEquals(0, AppPreferences.ReportPreferences.getReportTimestamp(app()));
        } finally {
            failing.stop(0);
        }
    }

    @Test
    public void answersAreReadFromAGzipBodyOrAnErrorWithNoBody() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Answers 201 with a gzip-encoded body; upload returns the decompressed JSON text.
        server.createContext("/v2/android/reports/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            exchange.sendResponseHeaders(201, 0);
            try (OutputStream out = new GZIPOutputStream(exchange.getResponseBody())) {
                out.write("{\"message\":\"report taken\"}".getBytes(StandardCharsets.UTF_8));
            }
        });
        // Answers 503 with no body, which the client reads as an empty string.
        server.createContext("/empty", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        server.start();
        try {
            startSdk("http://localhost:" + server.getAddress().getPort());
            // fillReport fills builder.report from the collected data, and that report is what
            // gets uploaded.
            ReportBuilder builder = new ReportBuilder(app());
            builder.fillReport();
            ReportUploader uploader = new ReportUploader(app());
            assertEquals("{\"message\":\"report taken\"}", uploader.upload(builder.report).body);

            HttpResponse empty = uploader.client.get("/empty", new HashMap<>());
            assertEquals(503, empty.statusCode);
            assertEquals("", empty.body);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void checkShouldSendGivesTheFirstReasonNotToSend() {
        // Reasons come in order: disabled, then not started, then in backoff, then reported
        // recently; 0 means a send may go ahead.
        assertEquals(SendingHelper.REPORTING_DISABLED, SendingHelper.checkShouldSend(app()));
        AppPreferences.setEnabled(app(), true);
        assertEquals(SendingHelper.NOT_STARTED, SendingHelper.checkShouldSend(app()));
        startSdk("http://localhost:1");
        assertEquals(0, SendingHelper.checkShouldSend(app()));

        // One backoff step of five minutes with an attempt just now is in backoff. An attempt five
        // minutes and one millisecond ago is past it.
        AppPreferences.ReportPreferences.increaseReportingBackoff(app());
        AppPreferences.ReportPreferences.setLastReportAttempt(app(), System.currentTimeMillis());
        assertEquals(SendingHelper.IN_BACKOFF, SendingHelper.checkShouldSend(app()));
        AppPreferences.ReportPreferences.setLastReportAttempt(app(), System.currentTimeMillis() - SchedulePeriod.FIVE_MINUTES.getMillis() - 1);
        assertEquals(0, SendingHelper.checkShouldSend(app()));

        // A report one second ago gives REPORTED_RECENTLY even outside backoff.
        AppPreferences.ReportPreferences.setReportTimestamp(app(), System.currentTimeMillis() - 1000);
        assertEquals(SendingHelper.REPORTED_RECENTLY, SendingHelper.checkShouldSend(app()));
    }

    @Test
    public void powerConnectedBelowOreoTrimsTheDatabaseThenSendsWakefullyOrCountsWhy() throws Exception {
        startSdk("http://localhost:1");
        // At the default SDK level, power connected starts no service.
        Intent powerConnected = new Intent(Intent.ACTION_POWER_CONNECTED);
        new SystemEventsReceiver().onReceive(app(), powerConnected);
        assertNull(shadowOf(app()).getNextStartedService());

        Harness.setSdkInt(25);
        // At SDK 25, a database grown to 13 MiB (13 * 1024 * 1024 bytes) is deleted on power
        // connected. SendingService is then started under a wake lock.
        EventsCollector.collect(app(), "before trimming");
        File database = app().getDatabasePath(CollectedData.DATABASE_NAME);
        try (RandomAccessFile file = new RandomAccessFile(database, "rw")) {
            file.setLength(13 * 1024 * 1024);
        }
        new SystemEventsReceiver().onReceive(app(), powerConnected);
        assertFalse(database.exists());
        Intent sending = shadowOf(app()).getNextStartedService();
        assertEquals(SendingService.class.getName(), sending.getComponent().getClassName());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Handling the intent releases the wake lock. The send to localhost:1 fails and leaves the
        // SDK in backoff.
        Robolectric.buildService(SendingService.class).create().get().onHandleIntent(sending);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        new SystemEventsReceiver().onReceive(app(), powerConnected);
        // While in backoff the receiver counts the reason in MetaDataStore under the reason code,
        // as a value starting with the count and a semicolon.
        assertTrue(new MetaDataStore(app()).get(String.valueOf(SendingHelper.IN_BACKOFF)).startsWith("1;"));

        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, code 6003 is counted instead and reaches 2 over the two
        // broadcasts, and no service is started.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        new SystemEventsReceiver().onReceive(app(), powerConnected);
        new SystemEventsReceiver().onReceive(app(), powerConnected);
        assertTrue(new MetaDataStore(app()).get("6003").startsWith("2;"));
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void reportsWithReportingOffSendNothingAndBelowOreoTheReceiverOptsOut() {
        // With reporting never enabled, even a forced send returns false.
        assertFalse(SendingHelper.sendReportIfEnabled(app(), true));

        Harness.setSdkInt(25);
        // Below Oreo, with the opt-out not yet acknowledged, power connected starts a service with
        // the opt-out action.
        AppPreferences.setOptOutAcknowledged(app(), false);
        new SystemEventsReceiver().onReceive(app(), new Intent(Intent.ACTION_POWER_CONNECTED));
        assertEquals("com.teltatix.sdk.SENDING_SERVICE_OPT_OUT_ACTION", shadowOf(app()).getNextStartedService().getAction());
    }

    /**
     * Its public instance fields are written in declaration order; the static field is left out
     * and the null field is written as null.
     */
    public static class Row {
        public String name = "wifi";
        public List<Object> values = new ArrayList<>(List.of(1, 2.5, true));
        public Object missing;
        public static int ignored = 7;
    }

    /**
     * It has no public field, and the serializer refuses such a class.
     */
    private static class Stripped {
        private final int hidden = 1;
    }

    /**
     * Serializes value with a JsonSerializer built from that same value, then flushes to get the
     * text.
     */
    private static String toJson(Object value) throws Exception {
        StringWriter out = new StringWriter();
        JsonWriter writer = new JsonWriter(out);
        new JsonSerializer(value).write(writer, value);
        writer.flush();
        return out.toString();
    }

    @Test
    public void jsonSerializerMapsModelsMapsAndListsAndRefusesWhatItCannotMap() throws Exception {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("row", new Row());
        root.put("count", 3L);
        // 3L prints as 3 and 2.5 as 2.5, and the map keys keep their insertion order.
        assertEquals("{\"row\":{\"name\":\"wifi\",\"values\":[1,2.5,true],\"missing\":null},\"count\":3}", toJson(root));

        // A Date, a class with no public field and a null report each raise
        // ProguardMappingException.
        assertThrows(ProguardMappingException.class, () -> toJson(List.of(new Date())));
        assertThrows(ProguardMappingException.class, () -> toJson(new Stripped()));
        assertThrows(ProguardMappingException.class, () -> ReportValidator.validate(null));
    }
}
