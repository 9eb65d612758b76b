/*
 * Checks at runtime that the host app's manifest declares what the SDK relies on, logging one line
 * per item and returning whether every item passed. runChecks fetches the package's permissions,
 * services and receivers through getPackageInfo and its application meta-data in a separate
 * lookup. It then runs the checks in turn and finally starts a background upload to see whether
 * the server answers. Each check takes its PackageInfo or ApplicationInfo as an argument and
 * treats null input as declaring nothing, so the checks can also be called on their own. runChecks
 * returns nothing; its outcome appears only in the log.
 */
package com.teltatix.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import reporting.collect.ReportBuilder;

import com.teltatix.sdk.data.DataCollectingService;
import com.teltatix.sdk.reporting.SendingService;
import com.teltatix.sdk.scheduling.ScheduledTaskReceiver;

import analytics.util.ConnectivityUtils;

import app.net.HttpResponse;
import app.net.ReportUploader;

import sdk.support.MetricsHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IntegrationChecker {

  private static final String LOG_TAG = "KoalaSDK/Integration";

  /**
   * Permissions whose absence checkPermissions logs as an error and counts as failure; the wifi,
   * geofence and storage groups below each have their own method.
   */
  private static final String[] REQUIRED_PERMISSIONS = {
    Manifest.permission.INTERNET,
    Manifest.permission.RECEIVE_BOOT_COMPLETED,
    Manifest.permission.ACCESS_NETWORK_STATE,
    Manifest.permission.WAKE_LOCK
  };

  private static final String[] STORAGE_PERMISSIONS = {
    Manifest.permission.WRITE_EXTERNAL_STORAGE
  };

  private static final String[] WIFI_PERMISSIONS = {
    Manifest.permission.ACCESS_WIFI_STATE
  };

  private static final String[] GEOFENCE_PERMISSIONS = {
    Manifest.permission.ACCESS_FINE_LOCATION
  };

  /**
   * Class names matched by exact string comparison against the component names read from the
   * manifest by checkServices.
   */
  private static final String[] SERVICES = {
    SendingService.class.getName(),
    DataCollectingService.class.getName()
  };

  private static final String[] RECEIVERS = {
    SystemEventsReceiver.class.getName(),
    ScheduledTaskReceiver.class.getName()
  };

  private PackageManager packageManager;

  private Context context;

  public IntegrationChecker(Context context) {
    this.context = context;
    this.packageManager = context.getPackageManager();
  }

  /**
   * Flattens a component array from PackageInfo into a list of names; a null array yields an empty
   * list, so callers can use contains without a null check.
   */
  private List<String> getComponentNames(PackageItemInfo[] items) {
    List<String> componentNames = new ArrayList();
    if (items != null) {
      for (PackageItemInfo item : items) {
        componentNames.add(item.name);
      }
    }
    return componentNames;
  }

  /**
   * Builds a full report and uploads it on a new thread, so the calling thread does not wait on
   * network I/O. The outcome is only logged. Any exception is passed to MetricsHelper.logException
   * instead of being thrown, since no caller is left to receive it.
   */
  private void connectToServer() {
    new Thread(new Runnable() {
        @Override
        public void run() {
            try {
                Log.i(LOG_TAG, "Connecting to server...");
                if (!ConnectivityUtils.isOnline(context)) {
                    Log.e(LOG_TAG, "Connecting to server ... failed (no internet connection)");
                }
                ReportUploader uploader = new ReportUploader(context);
                ReportBuilder builder = new ReportBuilder(context);
                builder.fillReport();
                HttpResponse response = uploader.upload(builder.report);

                // Only 200 through 299 count as success: 204 logs ok, while 301 or 500 logs failed
                // with the server's message.
                if (response.statusCode >= 200 && response.statusCode < 300) {
                    Log.i(LOG_TAG, "Connecting to server ...ok (" + response.statusCode + ")");
                } else {
                    Log.e(LOG_TAG, "Connecting to server ...failed (" + response.statusCode + " - " + response.message + ")");
                }
            } catch (Exception ex) {
                MetricsHelper.logException(ex);
            }
        }
    }).start();
  }

  /**
   * A null ApplicationInfo or null meta-data is replaced by an empty Bundle, so the key check
   * below fails and logs instead of throwing.
   */
  public boolean checkGooglePlayServices(ApplicationInfo applicationInfo) {
    final String GOOGLE_PLAY_SERVICES_VERSION_META_KEY = "com.google.android.gms.version";

    Bundle metaData;

    if (applicationInfo != null && applicationInfo.metaData != null)
      metaData = applicationInfo.metaData;
    else
      metaData = new Bundle();

    if (!metaData.containsKey(GOOGLE_PLAY_SERVICES_VERSION_META_KEY)) {
      Log.e(LOG_TAG, GOOGLE_PLAY_SERVICES_VERSION_META_KEY + " has to be declared in AndroidManifest.xml ");
      return false;
    }

    // The declared value is compared as a plain integer, so 10298000 fails and 11020000 passes.
    // Bundle.getInt yields 0 when the value is not an int, which also fails.
    int GOOGLE_PLAY_SERVICES_MIN_VERSION_CODE = 11000000;
    int version = metaData.getInt(GOOGLE_PLAY_SERVICES_VERSION_META_KEY);
    if (version < GOOGLE_PLAY_SERVICES_MIN_VERSION_CODE) {
      Log.e(LOG_TAG, GOOGLE_PLAY_SERVICES_VERSION_META_KEY + " is to old. Minimal version of Google Play Services is 11.0.0");
      return false;
    }

    Log.i(LOG_TAG, GOOGLE_PLAY_SERVICES_VERSION_META_KEY + " ...ok");

    return true;
  }

  /**
   * Every required permission is checked and logged even after one is missing, so a single run
   * lists all gaps. The result is true only if none were missing, and null requestedPermissions
   * counts as an empty list.
   */
  public boolean checkPermissions(PackageInfo packageInfo) {
    List<String> requestedPermissions;
    if (packageInfo != null && packageInfo.requestedPermissions != null)
      requestedPermissions = Arrays.asList(packageInfo.requestedPermissions);
    else
      requestedPermissions = new ArrayList();

    boolean isValid = true;

    for (String permission : IntegrationChecker.REQUIRED_PERMISSIONS) {
      if (!requestedPermissions.contains(permission)) {
        isValid = false;
        Log.e(LOG_TAG, "Permission " + permission + " has to be declared in AndroidManifest.xml");
      } else {
        Log.i(LOG_TAG, "Permission " + permission + " ...ok");
      }
    }

    return isValid;
  }

  /**
   * Matches the same way as checkPermissions, but a missing permission is only a warning.
   * shouldBeLogged false silences all output while still returning the result, so callers can
   * query it quietly.
   */
  public boolean checkGeofencePermissions(PackageInfo packageInfo, boolean shouldBeLogged) {
    List<String> requestedPermissions;
    if (packageInfo != null && packageInfo.requestedPermissions != null)
      requestedPermissions = Arrays.asList(packageInfo.requestedPermissions);
    else
      requestedPermissions = new ArrayList();

    boolean isValid = true;

    for (String permission : IntegrationChecker.GEOFENCE_PERMISSIONS) {
      if (!requestedPermissions.contains(permission)) {
        isValid = false;
        if (shouldBeLogged) {
          Log.w(LOG_TAG, "Permission " + permission + " should be declared in AndroidManifest.xml in order to handle geofencing");
        } 
      } else {
        if (shouldBeLogged) {
          Log.i(LOG_TAG, "Permission " + permission + " ...ok");
        }
      }
    }

    return isValid;
  }

  /**
   * The three flags make one lookup fill requestedPermissions, services and receivers. Without
   * GET_SERVICES or GET_RECEIVERS those arrays stay null, and the component checks would report
   * every entry as missing.
   */
  public PackageInfo getPackageInfo() throws PackageManager.NameNotFoundException {
    return packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS);
  }

  /**
   * Unlike the other permission checks, this one never logs; it only reports whether every storage
   * permission is declared.
   */
  public boolean checkStoragePermissions(PackageInfo packageInfo) {
    List<String> requestedPermissions;
    if (packageInfo != null && packageInfo.requestedPermissions != null)
      requestedPermissions = Arrays.asList(packageInfo.requestedPermissions);
    else
      requestedPermissions = new ArrayList();

    boolean isValid = true;

   for (String permission : IntegrationChecker.STORAGE_PERMISSIONS) {
      if (!requestedPermissions.contains(permission)) {
        isValid = false;
      }
    }

    return isValid;
  }

  public boolean checkWifiPermissions(PackageInfo packageInfo, boolean shouldBeLogged) {
    List<String> requestedPermissions;
    if (packageInfo != null && packageInfo.requestedPermissions != null)
      requestedPermissions = Arrays.asList(packageInfo.requestedPermissions);
    else
      requestedPermissions = new ArrayList();

    boolean isValid = true;

    for (String permission : IntegrationChecker.WIFI_PERMISSIONS) {
      if (!requestedPermissions.contains(permission)) {
        isValid = false;
        if (shouldBeLogged) {
          Log.w(LOG_TAG, "Permission " + permission + " should be declared in AndroidManifest.xml in order to collect network information");
        } 
      } else {
        if (shouldBeLogged) {
          Log.i(LOG_TAG, "Permission " + permission + " ...ok");
        }
      }
    }

    return isValid;
  }

  /**
   * getApplicationInfo is a separate lookup because the Play Services version sits in application
   * meta-data, which getPackageInfo's flags do not request. Either lookup throws
   * NameNotFoundException before any check runs.
   */
  public void runChecks() throws PackageManager.NameNotFoundException {
    PackageInfo packageInfo = getPackageInfo();
    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

    checkPermissions(packageInfo);
    checkWifiPermissions(packageInfo, true);
    checkGeofencePermissions(packageInfo, true);
    checkServices(packageInfo);
    checkReceivers(packageInfo);
    checkGooglePlayServices(applicationInfo);
    // Runs last and returns at once; its result shows up later in the log, written from the
    // background thread.
    connectToServer();
  }

  /**
   * With a null PackageInfo every receiver is logged as missing and the result is false; otherwise
   * each name in RECEIVERS must match a declared receiver exactly.
   */
  public boolean checkReceivers(PackageInfo packageInfo) {
    List<String> receivers;
    if (packageInfo != null)
      receivers = getComponentNames(packageInfo.receivers);
    else
      receivers = new ArrayList<String>();

    boolean isValid = true;

    for (String receiverName : IntegrationChecker.RECEIVERS) {
      if (!receivers.contains(receiverName)) {
        isValid = false;
        Log.e(LOG_TAG, "Broadcast Receiver " + receiverName + " has to be declared in AndroidManifest.xml");
      } else {
        Log.i(LOG_TAG, "Broadcast Receiver " + receiverName + " ...ok");
      }
    }

    return isValid;
  }

  /**
   * Follows the same pattern as checkReceivers over the service entries: each missing service is
   * logged as an error, and the loop goes on to the next one.
   */
  public boolean checkServices(PackageInfo packageInfo) {
    List<String> services;
    if (packageInfo != null)
      services = getComponentNames(packageInfo.services);
    else
      services = new ArrayList<String>();

    boolean isValid = true;

    for (String serviceName : IntegrationChecker.SERVICES) {
      if (!services.contains(serviceName)) {
        isValid = false;
        Log.e(LOG_TAG, "Service " + serviceName + " has to be declared in AndroidManifest.xml");
      } else {
        Log.i(LOG_TAG, "Service " + serviceName + " ...ok");
      }
    }

    return isValid;
  }
}
