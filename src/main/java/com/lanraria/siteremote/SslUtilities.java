/*
 * Builds TLS socket factories and hostname verifiers for the client's connections.
 * createSocketFactory returns either the platform default factory or a TLS context whose single
 * trust manager forwards every check to the platform's default X509 trust managers, and it falls
 * back to the default factory when any setup step fails. The hostname verifier delegates to the
 * platform default.
 */
package com.lanraria.siteremote;

import android.util.Log;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SslUtilities {

  /**
   * With true, builds a TLS context around a combined trust manager; with false, returns the JVM
   * default factory unchanged.
   */
  public static SSLSocketFactory createSocketFactory(boolean useDefaultTrustManagers) {
    if (!useDefaultTrustManagers) {
      return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }
    try {
      final SSLContext sslContext = SSLContext.getInstance("TLS");

      final List<X509TrustManager> x509TrustManagers = new ArrayList<X509TrustManager>();
      if (useDefaultTrustManagers) {
        try {
          KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
          keyStore.load(null, null);

          TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
          // Passing a null KeyStore makes the factory use the platform's default trust store, so
          // the managers collected here are the system ones.
          trustManagerFactory.init((KeyStore) null);
          for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
              x509TrustManagers.add((X509TrustManager) trustManager);
            }
          }
        } catch (CertificateException | KeyStoreException | IOException e) {
          return (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
      }

      // A chain is accepted only if each collected manager accepts it; the first rejection is
      // logged under the TrustManager tag and rethrown, which ends the check.
      X509TrustManager trustManager = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
          for (X509TrustManager x509TrustManager : x509TrustManagers) {
            try {
              x509TrustManager.checkClientTrusted(chain, authType);
            } catch (CertificateException ex) {
              Log.e("TrustManager", ex.getMessage());
              throw ex;
            }
          }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
          for (X509TrustManager x509TrustManager : x509TrustManagers) {
            try {
              x509TrustManager.checkServerTrusted(chain, authType);
            } catch (CertificateException ex) {
              Log.e("TrustManager", ex.getMessage());
              throw ex;
            }
          }
        }

        // Reports the combined issuers of every collected manager, duplicates included.
        @Override
        public X509Certificate[] getAcceptedIssuers() {
          List<X509Certificate> acceptedIssuers = new ArrayList<X509Certificate>();

          for (X509TrustManager x509TrustManager : x509TrustManagers) {
            Collections.addAll(acceptedIssuers, x509TrustManager.getAcceptedIssuers());
          }
          return acceptedIssuers.toArray(new X509Certificate[acceptedIssuers.size()]);
        }
      };

      // With no key managers and the default random source, this context presents no client
      // certificate.
      sslContext.init(null, new TrustManager[] { trustManager }, null);

      return sslContext.getSocketFactory();
    } catch (NoSuchAlgorithmException | KeyManagementException ex) {
      return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }
  }

  /**
   * Captures the default verifier at call time, so a later change to HttpsURLConnection's default
   * does not affect the returned verifier; each hostname check is decided by that captured
   * verifier.
   */
  public static HostnameVerifier createAllowAllHostnameVerier() {
    final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    return new HostnameVerifier() {
      @Override
      public boolean verify(String hostname, SSLSession session) {
        return platformVerifier.verify(hostname, session);
      }
    };
  }
}
