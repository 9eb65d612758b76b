/*
 * Handles system and SDK broadcasts by starting SDK services or scheduling geofence work, after
 * making sure the SDK is initialized and reporting is enabled. onReceive chooses a branch by the
 * intent action. Power-connected and wifi-scan handling run only below Android O, while geofence
 * transitions are handed to a scheduled job only on O and later. Services are started through the
 * WakefulBroadcastReceiver helper.
 */
package com.teltatix.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;

import scheduling.GeofenceJob;

import com.teltatix.sdk.data.DataCollectingService;
import com.teltatix.sdk.reporting.SendingHelper;
import com.teltatix.sdk.reporting.SendingService;
import com.teltatix.sdk.util.DebugLogger;
import com.teltatix.sdk.util.WakefulBroadcastReceiver;

import analytics.util.ConnectivityUtils;
import analytics.util.DatabaseSizeGuard;
import analytics.util.MetricsRecorder;

public class SystemEventsReceiver extends WakefulBroadcastReceiver {

  /**
   * The componentName extra tags the service start with the component that caused it.
   */
  private void startSendingService(Context context) {
    Intent intent = new Intent(context, SendingService.class);
    intent.setAction("com.teltatix.sdk.SENDING_SERVICE_ACTION");
    intent.putExtra("componentName", "SystemEventsReceiver");
    WakefulBroadcastReceiver.startWakefulService(context, intent);
  }

  private void startWifiScanCollection(Context context) {
    Intent intent = new Intent(context, DataCollectingService.class);
    intent.setAction("com.teltatix.sdk.COLLECTING_WIFI_SCAN_RESULTS_SERVICE_ACTION");
    intent.putExtra("componentName", "SystemEventsReceiver");
    WakefulBroadcastReceiver.startWakefulService(context, intent);
  }

  private void handleGeofenceTransition(Context context, Intent intent) {
    GeofenceJob job = new GeofenceJob(intent);
    job.schedule(context);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    DebugLogger.debug(this, "onReceive");

    if (intent == null) {
      DebugLogger.warn(context, "SystemEventsReceiver - Intent is null");
      return;
    }

    // The receiver may run before anything else has set up the SDK, so it initializes here before
    // reading any SDK state.
    if (!TeltaTix.initialized)
      TeltaTix.initialize(context);

    // When reporting is off nothing else is handled. Below Android O this path also calls optOut
    // on every such broadcast.
    if (!TeltaTix.isReportingEnabled()) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        TeltaTix.optOut(context);
      return;
    }

    if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
      DebugLogger.debug(this, "boot completed");
      DebugLogger.debug(context, "SystemEventsReceiver - ACTION_BOOT_COMPLETED");
    } else if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {
      // On O and later, power-connected broadcasts end here without any action.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
          return;
      int code;
      // Trims the database before deciding whether to send, on both the offline and the online
      // path.
      DatabaseSizeGuard.trimOversizedDatabase(context);
      if (!ConnectivityUtils.isOnline(context)) {
        DebugLogger.warn(context, "SystemEventsReceiver - CONNECTIVITY_CHANGE - is offline");
        DebugLogger.debug(this, "can't start SendingService - is offline");
        // Every path except a started send falls through to record a code: 6003 when offline,
        // otherwise the non-zero code from checkShouldSend. A 0 starts SendingService and returns
        // before anything is recorded.
        code = 6003;
      } else {
        code = SendingHelper.checkShouldSend(context);
        if (code == 0) {
          DebugLogger.debug(context, "SystemEventsReceiver - CONNECTIVITY_CHANGE - is online");
          DebugLogger.debug(this, "Is Online -> Start SendingService");
          startSendingService(context);
          return;
        } else {
          DebugLogger.warn(context, "SystemEventsReceiver - report should not be send");
          DebugLogger.debug(this, "can't start SendingService - report should not be send");
        }
      }
      MetricsRecorder.recordCount(context, code);
    } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
          return;
      DebugLogger.debug(context, "SystemEventsReceiver - SCAN_RESULTS_AVAILABLE_ACTION");
      startWifiScanCollection(context);
    } else if ("com.teltatix.sdk.GEOFENCE_TRANSITIONS".equals(intent.getAction())) {
      DebugLogger.debug(context, "SystemEventsReceiver - GEOFENCE_TRANSITIONS");
      // Below O the action is only logged and no job is scheduled.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
          handleGeofenceTransition(context, intent);
    }
  }
}
