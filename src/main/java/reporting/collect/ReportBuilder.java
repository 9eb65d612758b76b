package reporting.collect;

import android.content.Context;

import com.teltatix.sdk.SdkSettings;
import com.teltatix.sdk.preferences.MetaDataStore;
import com.teltatix.sdk.reporting.model.Report;

import sdk.support.MetricsHelper;

import storage.CollectedData;

public class ReportBuilder {

    public final Context context;

    public Report report;

    public ReportBuilder(Context context) {
        this.context = context;
    }

    /**
     * Fills a new report with all data collected so far, the caller's metadata, and the
     * advertising id unless anonymous reporting is on. Reads the ad id, so call it off the main
     * thread.
     */
    public void fillReport() {
        report = new Report();
        report.time = System.currentTimeMillis();
        report.meta = new MetaDataStore(context).getAll();
        if (!SdkSettings.isReportingAnonymousEnabled(context)) {
            report.adId = MetricsHelper.getAdvertisingId(context);
        }
        report.events = CollectedData.read(context, CollectedData.EVENTS);
        report.wifiScans = CollectedData.read(context, CollectedData.WIFI_SCANS);
        report.wifiInfo = CollectedData.read(context, CollectedData.WIFI_INFO);
        report.geofenceTransitions = CollectedData.read(context, CollectedData.GEOFENCE_TRANSITIONS);
    }

    /**
     * Deletes the rows this report holds; rows collected since it was filled stay for the next.
     */
    public void clearReported() {
        CollectedData.deleteUpTo(context, CollectedData.EVENTS, report.events);
        CollectedData.deleteUpTo(context, CollectedData.WIFI_SCANS, report.wifiScans);
        CollectedData.deleteUpTo(context, CollectedData.WIFI_INFO, report.wifiInfo);
        CollectedData.deleteUpTo(context, CollectedData.GEOFENCE_TRANSITIONS, report.geofenceTransitions);
    }
}
