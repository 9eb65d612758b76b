/*
 * Runs as a short-lived activity opened by a URI whose host is start or stop; any other host, or
 * no URI, just finishes. Start launches the SDK, copies prefixed intent extras into SDK meta-data
 * and may request location permissions. It then either finishes or opens a configured activity
 * with a redirect URI that carries the ad id. Stop shuts the SDK down. Settings come from
 * SdkConfig, loaded first in onCreate, and per-launch options come from intent extras. When
 * permissions are requested, the redirect waits for onRequestPermissionsResult.
 */
package com.teltatix.sdk;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import com.teltatix.sdk.preferences.MetaDataException;
import com.teltatix.sdk.util.DebugLogger;

import analytics.util.PermissionUtils;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

public class TWAHelperActivity extends Activity {
  /**
   * Where appendAdIdToRedirect puts the ad id: QUERY adds a query parameter, FRAGMENT replaces the
   * fragment.
   */
  public enum RedirectParamsFormat {
      QUERY,
      FRAGMENT
  }

  public static final String REDIRECT_URL_EXTRAS_KEY = "redirect_url";
  public static final String REDIRECT_WITH_PARAMS_EXTRAS_KEY = "redirect_with_params";
  public static final String ADID_PARAM_KEY_EXTRAS_KEY = "adid_param_key";
  public static final String ADID_PARAM_KEY_DEFAULT_VALUE = "_jtodtmdoa";
  public static final String REDIRECT_PARAMS_FORMAT_KEY = "redirect_params_format";
  public static final boolean REDIRECT_WITH_PARAMS_DEFAULT_VALUE = false;
  public static final RedirectParamsFormat REDIRECT_PARAMS_FORMAT_DEFAULT_VALUE = RedirectParamsFormat.FRAGMENT;

  /**
   * Extras whose key starts with this prefix are copied into SDK meta-data by applyMetaExtras.
   */
  public static final String TELTATIX_EXTRAS_PREFIX = "teltatix_meta.";

  public static final String START_HOST = "start";
  public static final String STOP_HOST = "stop";

  /**
   * Assigned in onCreate and read by most methods here, so none of those may run before onCreate.
   */
  private SdkConfig config;

  /**
   * Starts the SDK with host and key from config and applies meta extras before the permission
   * step decides when to redirect.
   */
  private void startTeltaTix() {
    TeltaTix.start(getApplicationContext(), config.getHost(), config.getApiKey());
    TeltaTix.setReportingEnabled(true);

    applyMetaExtras();

    // The condition short-circuits: requestLocationPermissions runs only on M or later with
    // permissions still missing. If it returns false because nothing can be requested, the
    // redirect happens now; if it returns true, onRequestPermissionsResult does it.
    boolean canRequestPermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    // hasNeededLocationPermissions is true when location access is already granted (and
    // background access, where checked). The redirect then happens at once.
    if (hasNeededLocationPermissions(this) || !canRequestPermissions || !requestLocationPermissions()) {
      handleRedirect();
    }
  }

  /**
   * A permission is listed only when it is not yet granted and PermissionUtils.hasPermission is
   * true for it; otherwise it is never requested. Background location is added only on Q or later
   * when targetsApi30 is false.
   */
  @SuppressLint("InlinedApi")
  public String[] getMissingPermissions(Context context) {
    List<String> missingPermissions = new ArrayList<>();

    if (context.checkCallingOrSelfPermission(permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
      PermissionUtils.hasPermission(context, permission.ACCESS_FINE_LOCATION)) {
      missingPermissions.add(permission.ACCESS_FINE_LOCATION);
    }

    if (context.checkCallingOrSelfPermission(permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
      PermissionUtils.hasPermission(context, permission.ACCESS_COARSE_LOCATION)) {
      missingPermissions.add(permission.ACCESS_COARSE_LOCATION);
    }

    boolean needsBackgroundPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    if (needsBackgroundPermission && !PermissionUtils.targetsApi30(context)
      && context.checkCallingOrSelfPermission(permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED
      && PermissionUtils.hasPermission(context, permission.ACCESS_BACKGROUND_LOCATION)) {
      missingPermissions.add(permission.ACCESS_BACKGROUND_LOCATION);
    }

    return missingPermissions.toArray(new String[0]);
  }

  /**
   * Fine or coarse access is required first. On Q and later, background access is also needed
   * unless targetsApi30 is true, which matches the set getMissingPermissions would request.
   */
  public boolean hasNeededLocationPermissions(Context context) {
    boolean hasLocationPermission = hasLocationAccess(context);
    if(!hasLocationPermission){
      return false;
    }

    boolean needsBackgroundPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    if (needsBackgroundPermission && !PermissionUtils.targetsApi30(context)) {
      return context.checkCallingOrSelfPermission(permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
    return true;
  }

  /**
   * Static bridges that let the anonymous callback in launchRedirectTarget reach private state of
   * the captured activity.
   */
  public static Uri buildRedirectUri(TWAHelperActivity activity, String adId) {
    return activity.appendAdIdToRedirect(adId);
  }

  public static SdkConfig getConfig(TWAHelperActivity activity) {
    return activity.config;
  }

  /**
   * An extra can override the parameter name used for the ad id; with no extras, or no such extra,
   * the default constant is used.
   */
  private String getAdIdParamKey() {
      Bundle extras = getIntent().getExtras();
      if (extras == null)
        return ADID_PARAM_KEY_DEFAULT_VALUE;

      return extras.getString(ADID_PARAM_KEY_EXTRAS_KEY, ADID_PARAM_KEY_DEFAULT_VALUE);
  }

  /**
   * Returns null only when there is no redirect URL. When encryptAdId returns null, the URL is
   * returned with no ad id. With no public key configured, the plain ad id is attached. For
   * example, QUERY with parameter name id adds ?id=<value> to the URL.
   */
  private Uri appendAdIdToRedirect(String adId) {
    Uri uri = getRedirectUrl();
    // Without a redirect URL there is nothing to attach the ad id to.
    if (uri == null)
      return null;
    Uri.Builder uriBuilder = uri.buildUpon();

    String encryptedAdId = encryptAdId(adId);
    String adIdParam = getAdIdParamKey();

    if (encryptedAdId != null) {
      RedirectParamsFormat redirectParamsFormat = getRedirectParamsFormat();

      if (RedirectParamsFormat.FRAGMENT.equals(redirectParamsFormat)) {
        // encodedFragment replaces any existing fragment and inserts the text without escaping;
        // the URL-safe Base64 from encryptAdId needs none.
        uriBuilder.encodedFragment(adIdParam + "=" + encryptedAdId);
        return uriBuilder.build();
      } else if (RedirectParamsFormat.QUERY.equals(redirectParamsFormat)) {
        uriBuilder.appendQueryParameter(adIdParam, encryptedAdId);
        return uriBuilder.build();
      }
    }

    return uriBuilder.build();
  }



  /**
   * Matching is case-insensitive through toUpperCase, so "query" selects QUERY. An unknown value
   * such as "path" makes valueOf throw.
   */
  private RedirectParamsFormat getRedirectParamsFormat() {
    Bundle extras = getIntent().getExtras();
    if (extras == null)
      return REDIRECT_PARAMS_FORMAT_DEFAULT_VALUE;

    String format = extras.getString(REDIRECT_PARAMS_FORMAT_KEY);
    if (format == null)
      return REDIRECT_PARAMS_FORMAT_DEFAULT_VALUE;

    try {
      return RedirectParamsFormat.valueOf(format.toUpperCase());
    } catch (Exception ex) {
      // Swallow, fallback to default value - FRAGMENT
    }
    return REDIRECT_PARAMS_FORMAT_DEFAULT_VALUE;
  }

  private boolean hasLocationAccess(Context context) {
    return PermissionUtils.hasFineLocation(context) || PermissionUtils.hasCoarseLocation(context);
  }

  /**
   * Unless the redirect_with_params extra is true, the activity just finishes and launches
   * nothing.
   */
  private void handleRedirect() {
    if (isRedirectWithParams()) {
      launchRedirectTarget();
    } else {
      finish();
    }
  }

  /**
   * The activity finishes only inside the callback, so it stays open until getUserAdId calls back.
   */
  private void launchRedirectTarget() {
    final TWAHelperActivity self = this;
    TeltaTix.getUserAdId(new UserIdCallback() {
      @Override
      public void onResult(String adId) {
        try {
          // The redirect activity is a class name from config. If it cannot be loaded, the stack
          // trace is printed and the activity finishes without launching anything.
          Intent intent = new Intent(self, Class.forName(TWAHelperActivity.getConfig(self).getRedirectActivity()));
          intent.setData(TWAHelperActivity.buildRedirectUri(self, adId));
          launchIntent(intent);
          finish();
        } catch (ClassNotFoundException e) {
          e.printStackTrace();
          finish();
        }
      }
    });
  }

  // Expected extras format: teltatix_meta.<key>=<value>
  private void applyMetaExtras() {
    Bundle extras = getIntent().getExtras();
    if (extras == null)
      return;

    // A MetaDataException for one key is printed and skipped, so the remaining keys are still
    // applied.
    for (String key: extras.keySet()) {
      try {
        // The prefix is stripped, so extra "teltatix_meta.campaign" becomes meta key
        // "campaign". Bundle.getString yields null for non-String values.
        if (key.startsWith(TELTATIX_EXTRAS_PREFIX))
          TeltaTix.putMeta(key.substring(TELTATIX_EXTRAS_PREFIX.length()), extras.getString(key));
      } catch (MetaDataException e) {
        e.printStackTrace();
      }
    }
  }

  private boolean isRedirectWithParams() {
    Bundle extras = getIntent().getExtras();
    if (extras == null)
      return false;

    return extras.getBoolean(REDIRECT_WITH_PARAMS_EXTRAS_KEY, REDIRECT_WITH_PARAMS_DEFAULT_VALUE);
  }

  /**
   * Stop does no redirect and closes straight after stopping the SDK.
   */
  private void stopTeltaTix() {
    TeltaTix.stop(getApplicationContext());
    finish();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Config must load before the host dispatch, since start and the redirect helpers read it.
    config = SdkConfig.fromContext(this);

    Uri data = getIntent().getData();
    if (data != null) {
      String host = data.getHost();
      if (START_HOST.equals(host))
        startTeltaTix();
      else if (STOP_HOST.equals(host))
        stopTeltaTix();
      else
        finish();
    } else {
      finish();
    }
  }

  /**
   * Returns the ad id unchanged when no public key is configured, and null on any failure, such as
   * a malformed key or a null ad id. The key is Base64 X.509-encoded RSA. The output is URL-safe
   * Base64 without padding or line breaks, so it fits in a URI.
   */
  public String encryptAdId(String adId) {
    try {
        String encodedKey = config.getEncryptionPublicKey();
        if (encodedKey == null || encodedKey.length() == 0) {
          DebugLogger.warn(this, "No public key found, ADID will not be encrypted");
          return adId;
        }

        byte[] encoded = Base64.decode(encodedKey, Base64.DEFAULT);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encoded);

        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey key = keyFactory.generatePublic(keySpec);

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);

        byte[] encrypted = cipher.doFinal(adId.getBytes());
        return Base64.encodeToString(encrypted, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    } catch(Exception ex) {
        ex.printStackTrace();
        return null;
    }
  }

  public void launchIntent(Intent intent) {
    startActivity(intent);
  }

  /**
   * A URL from extras is used only when no URL is configured or it shares scheme, host and port
   * with the configured one. With configured scheme https and host h, an extra with host H and any
   * path is accepted, while one with scheme http falls back to the configured URL. Returns null
   * when neither source gives a URL.
   */
  public Uri getRedirectUrl() {
    String configuredUrl = config.getRedirectUrl();
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      String redirectUrl = extras.getString(REDIRECT_URL_EXTRAS_KEY);
      if (redirectUrl != null) {
        Uri redirectUri = Uri.parse(redirectUrl);
        if (configuredUrl == null || hasSameOrigin(redirectUri, Uri.parse(configuredUrl))) {
          return redirectUri;
        }
        DebugLogger.warn(this, "Redirect URL from extras does not match the configured redirect URL");
      }
    }

    return configuredUrl == null ? null : Uri.parse(configuredUrl);
  }

  /**
   * Scheme and host compare case-insensitively, and a candidate without scheme or host never
   * matches. Ports compare exactly, so an explicit 443 against an implicit port (-1) counts as
   * different.
   */
  private static boolean hasSameOrigin(Uri candidate, Uri reference) {
    return candidate.getScheme() != null && candidate.getScheme().equalsIgnoreCase(reference.getScheme())
      && candidate.getHost() != null && candidate.getHost().equalsIgnoreCase(reference.getHost())
      && candidate.getPort() == reference.getPort();
  }

  /**
   * Returns true only when a request was actually made; startTeltaTix then leaves the redirect to
   * onRequestPermissionsResult. Callers must be on Android M or later, which startTeltaTix checks
   * first.
   */
  public boolean requestLocationPermissions() {
    String[] missingPermissions = getMissingPermissions(this);
    if (missingPermissions.length > 0) {
      requestPermissions(missingPermissions, config.getLocationPermissionRequestCode());
      return true;
    }

    return false;
  }

  /**
   * The redirect goes ahead whatever the user granted; only a different request code finishes
   * without redirecting.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == config.getLocationPermissionRequestCode()) {
      handleRedirect();
    } else {
      finish();
    }
  }
}
