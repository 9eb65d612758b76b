package com.teltatix.sdk;

import static com.teltatix.sdk.Harness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.teltatix.example.HostExample;
import com.teltatix.sdk.preferences.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class TWAHelperActivityTest {

    /**
     * JUnit runs this before every test, so each starts after Harness.resetSdk.
     */
    @Before
    public void reset() {
        Harness.resetSdk();
    }

    private static Intent deepLink(String host) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("teltatix://" + host));
    }

    /**
     * setup() takes the activity through create, start and resume, so any redirect or finish
     * triggered on opening has already happened.
     */
    private TWAHelperActivity open(Intent intent) {
        return Robolectric.buildActivity(TWAHelperActivity.class, intent).setup().get();
    }

    /** Opens the activity with location granted and returns the redirect it starts. */
    private Intent redirectOf(Intent intent) throws Exception {
        // With both location permissions granted no request is shown, so the activity moves on to
        // the redirect by itself; putExtra changes the caller's intent in place.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        TWAHelperActivity activity = open(intent.putExtra("redirect_with_params", true));
        // The redirect is read only once the activity is finishing.
        Harness.await(activity::isFinishing);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Expected advertising id; every redirect assertion compares against this helper's value.
     */
    private static String adId() {
        return sdk.support.MetricsHelper.getAdvertisingId(app());
    }

    @Test
    public void startDeepLinkStartsTheSdkAsksForLocationThenRedirectsWithTheAdId() throws Exception {
        TWAHelperActivity activity = open(deepLink("start")
                .putExtra("redirect_with_params", true)
                .putExtra("teltatix_meta.campaign", "spring"));

        assertTrue(TeltaTix.isReportingEnabled());
        assertEquals("http://localhost:8085", AppPreferences.ConnectionPreferences.getHost(app()));
        // Extras prefixed "teltatix_meta." are stored as metadata with the prefix removed, so
        // "teltatix_meta.campaign" becomes "campaign".
        assertEquals("spring", TeltaTix.getAllMeta().get("campaign"));
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        // While the location request is pending the activity stays open.
        assertFalse(activity.isFinishing());

        // Both permissions are denied, yet the redirect still follows: a refusal does not block
        // it.
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Harness.await(activity::isFinishing);
        Intent redirect = shadowOf(activity).getNextStartedActivity();
        assertEquals(HostExample.RedirectActivity.class.getName(), redirect.getComponent().getClassName());
        // By default the id goes into the URL fragment under the key "_jtodtmdoa" and the target
        // is the host app's RedirectActivity.
        assertEquals("https://www.example.com/welcome#_jtodtmdoa=" + adId(), redirect.getDataString());
    }

    @Test
    public void redirectParamsGoToTheQueryWithTheGivenKey() throws Exception {
        Intent redirect = redirectOf(deepLink("start")
                .putExtra("redirect_params_format", "query")
                .putExtra("adid_param_key", "uid"));
        // With format "query" and key "uid", the id moves to the query string as ?uid=<id>.
        assertEquals("https://www.example.com/welcome?uid=" + adId(), redirect.getDataString());
    }

    @Test
    public void redirectUrlFromExtrasIsTakenOnlyFromTheConfiguredOrigin() throws Exception {
        Intent sameOrigin = redirectOf(deepLink("start").putExtra("redirect_url", "https://WWW.example.com/other"));
        assertTrue(sameOrigin.getDataString().startsWith("https://WWW.example.com/other#"));

        Intent otherPort = redirectOf(deepLink("start").putExtra("redirect_url", "https://www.example.com:8443/x"));
        // The same host on port 8443 differs from the configured origin's default port, so the
        // configured /welcome URL is used instead.
        assertTrue(otherPort.getDataString().startsWith("https://www.example.com/welcome#"));

        Intent otherHost = redirectOf(deepLink("start").putExtra("redirect_url", "https://evil.example.org/welcome"));
        // A different host also falls back to the configured URL.
        assertTrue(otherHost.getDataString().startsWith("https://www.example.com/welcome#"));
    }

    /**
     * Copies the activity's meta-data bundle, sets one key and re-registers the activity info so
     * later meta-data lookups see the change; a null value stores a null entry under the key.
     */
    private static void setMetaData(String key, String value) throws Exception {
        ActivityInfo info = app().getPackageManager().getActivityInfo(
                new ComponentName(app(), TWAHelperActivity.class), PackageManager.GET_META_DATA);
        Bundle metaData = new Bundle(info.metaData);
        metaData.putString(key, value);
        info.metaData = metaData;
        shadowOf(app().getPackageManager()).addOrUpdateActivity(info);
    }

    @Test
    public void adIdIsRsaEncryptedWithTheConfiguredPublicKey() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The public key goes in as its X.509 encoding in default Base64, which may contain line
        // breaks.
        setMetaData("com.teltatix.sdk.ENCRYPTION_PUBLIC_KEY", Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT));

        String fragment = redirectOf(deepLink("start")).getData().getFragment();
        // Strips the fragment key to leave the encrypted value.
        String encrypted = fragment.substring("_jtodtmdoa=".length());
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        // Decrypting with PKCS#1 padding after URL-safe Base64 decoding must give back the plain
        // advertising id, which pins down both the cipher mode and the encoding.
        assertEquals(adId(), new String(cipher.doFinal(Base64.decode(encrypted, Base64.URL_SAFE))));
    }

    @Test
    public void withoutARedirectUrlTheRedirectActivityOpensWithNoData() throws Exception {
        setMetaData("com.teltatix.sdk.REDIRECT_URL", null);
        Intent redirect = redirectOf(deepLink("start"));
        assertEquals(HostExample.RedirectActivity.class.getName(), redirect.getComponent().getClassName());
        // With no redirect URL the redirect activity is still started, only without data.
        assertNull(redirect.getData());
    }

    @Test
    public void withoutRedirectParamsOrWithAnotherHostItOnlyFinishes() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        TWAHelperActivity started = open(deepLink("start"));
        // Without redirect_with_params the activity finishes during setup and starts nothing.
        assertTrue(started.isFinishing());
        assertNull(shadowOf(started).getNextStartedActivity());

        // The first half started the SDK, so it is reset before checking that another host leaves
        // it uninitialized.
        Harness.resetSdk();
        TWAHelperActivity other = open(deepLink("elsewhere"));
        assertTrue(other.isFinishing());
        assertFalse(TeltaTix.initialized);
    }

    @Test
    public void stopDeepLinkStopsTheSdk() {
        open(deepLink("start"));
        TWAHelperActivity stopped = open(deepLink("stop"));
        assertTrue(stopped.isFinishing());
        assertFalse(TeltaTix.initialized);
        assertFalse(TeltaTix.isReportingEnabled(app()));
        // Stopping leaves job 21572 pending; the TeltaTixTest stop test runs that same id as the
        // opt-out upload.
        assertNotNull(((android.app.job.JobScheduler) app().getSystemService(android.content.Context.JOB_SCHEDULER_SERVICE)).getPendingJob(21572));
    }
}
