package unnamed;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

/**
 * Class responsible for holding the root certificates bundled as raw resources
 */
public class CertificateStore {

    private KeyStore keyStore;

    /**
     * Constructor of CertificateStore
     * @param context application context
     */
    CertificateStore(Context context) {
        // Both failure kinds become an unchecked exception, so construction fails instead of
        // leaving keyStore null.
        try {
            keyStore = loadKeyStore(context);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Failed to load key store", e);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to load key store", e);
        }
    }

    /**
     * Method to generate a keystore containing root certificates
     * @param context application context
     * @return a KeyStore
     * @throws GeneralSecurityException, IOException
     */
    private KeyStore loadKeyStore (Context context) throws GeneralSecurityException, IOException {
        // ids and names are parallel arrays: index i pairs a raw resource with its alias. Both
        // must keep the same length and order.
        int[] ids = new int[] {ResourceIds.RawRes.geotrust, ResourceIds.RawRes.drariro, ResourceIds.RawRes.comodo };

        String[] names = new String[] { "geotrust", "drariro", "comodo" };

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null stream and password creates an empty store. It must be initialised
        // before entries can be added.
        keyStore.load(null, null);

        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

        for (int i = 0; i < ids.length; i++) {
            InputStream certInputStream = new BufferedInputStream(context.getResources()
                    .openRawResource(ids[i]));
            Certificate certificate;
            try {
                certificate = certFactory.generateCertificate(certInputStream);
            } finally {
                certInputStream.close();
            }
            // Setting an alias that already exists replaces its certificate, so names must stay
            // distinct.
            keyStore.setCertificateEntry(names[i], certificate);
        }

        return keyStore;
    }

    /**
     * Method to get a certificate by an alias
     * @param alias the alias the certificate was stored under
     * @return the Certificate matching that alias, or null if it could not be fetched
     */
    public Certificate getCertificate(String alias) {
        try {
            // The keystore yields null for an alias it does not hold, so callers get null both for
            // unknown aliases and on failure.
            return keyStore.getCertificate(alias);
        } catch (KeyStoreException e) {
            Logger.error(e, "Failed to fetch certificate with alias (%s)", alias);
            return null;
        }
    }

    /**
     * Method to get contained keystore
     * @return the key store holding the root certificates
     */
    public KeyStore getKeyStore() {
        return keyStore;
    }
}
