/*
 * Checks an HTTPS server's certificate chain against a configured set of public-key pins when the
 * SDK settings turn pinning on. It throws SSLPeerUnverifiedException when no pin matches.
 * enforcePinning connects, has the platform trust manager validate the server chain through
 * X509TrustManagerExtensions, then hashes each public key in the validated chain and compares it
 * with the pins. Plain HTTP connections, and connections made while pinning is off, pass through
 * without connecting.
 */
package app.net;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.http.X509TrustManagerExtensions;
import android.os.Build;
import android.util.Base64;

import com.teltatix.sdk.Config;
import com.teltatix.sdk.SdkSettings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CertificatePinning {

    public static void enforcePinning(Context context, HttpURLConnection connection)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        if (connection instanceof HttpsURLConnection) {
            if (SdkSettings.shouldUsePublicKeyPinning(context)) {
                // Connecting is what makes getServerCertificates usable, so callers must set every
                // request property before this call; a connected HttpURLConnection rejects further
                // header changes.
                connection.connect();

                Set<String> sslPublicKeyPins = Config.HTTPS_PUBLIC_KEY_PINS;
                HttpsURLConnection https = (HttpsURLConnection) connection;
                MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                Certificate[] certificateChain = https.getServerCertificates();
                X509Certificate[] x509Chain = Arrays.copyOf(certificateChain, certificateChain.length, X509Certificate[].class);
                String host = https.getURL().getHost();

                // checkServerTrusted validates the chain against the default trust store and
                // returns the cleaned chain, so pins are matched only against a chain the platform
                // accepts; an untrusted chain throws CertificateException instead. With no
                // X509TrustManager the list is empty and the check below fails.
                List<X509Certificate> x509Certificates = getTrustManagerExtensions() != null ? getTrustManagerExtensions().checkServerTrusted(x509Chain, "RSA", host)
                        : Collections.emptyList();

                boolean verified = false;

                for (Certificate x509Certificate : x509Certificates) {
                    byte[] bytes = x509Certificate.getPublicKey().getEncoded();
                    sha256.update(bytes, 0, bytes.length);
                    // The pin is the Base64 SHA-256 of the key's DER encoding; digest() also
                    // resets the digest, so one MessageDigest serves each certificate in turn.
                    String pin = Base64.encodeToString(sha256.digest(), Base64.NO_WRAP);
                    if (sslPublicKeyPins.contains(pin)) {
                        verified = true;
                        break;
                    }
                }

                if (!verified) {
                    throw new SSLPeerUnverifiedException("Certificate pinning failure");
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static X509TrustManagerExtensions getTrustManagerExtensions() throws KeyStoreException, NoSuchAlgorithmException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        TrustManager[] trustManagers = factory.getTrustManagers();
        for (TrustManager trustManager : trustManagers) {
            if (trustManager instanceof X509TrustManager) {
                return new X509TrustManagerExtensions((X509TrustManager) trustManager);
            }
        }
        return null;
    }
}
