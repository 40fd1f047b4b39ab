/*
 * For one ApiHost, builds a TLS socket factory and an X509 trust manager. Their key store holds
 * only the certificate that certificateStore returns for host.getTrust(). All the work happens in
 * the constructor, and any key store or TLS setup failure is rethrown as IllegalStateException
 * naming the host, so a constructed object always has both parts set.
 */
package unnamed;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TLS settings for one host: only the CA the host names as its trust is trusted.
 */
public class SslConfig {
    private final X509TrustManager trustManager;
    private final SSLSocketFactory socketFactory;

    public SslConfig(ApiHost host, CertificateStore certificateStore) {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading from a null stream creates an empty key store, so none of the platform's
            // default CA certificates are added.
            keyStore.load(null, null);
            Certificate ca = certificateStore.getCertificate(host.getTrust());
            // If no certificate is found, the store is left empty.
            if (ca != null) {
                keyStore.setCertificateEntry(host.getTrust(), ca);
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            TrustManager[] trustManagers = tmf.getTrustManagers();
            // The cast takes the first manager only. The same array goes into TlsSocketFactory, so
            // both getters draw on the one key store.
            trustManager = (X509TrustManager) trustManagers[0];
            socketFactory = new TlsSocketFactory(trustManagers);
        } catch (GeneralSecurityException | java.io.IOException e) {
            throw new IllegalStateException("Failed to set up TLS for " + host, e);
        }
    }

    public SSLSocketFactory getSocketFactory() {
        return socketFactory;
    }

    public X509TrustManager getTrustManager() {
        return trustManager;
    }
}
