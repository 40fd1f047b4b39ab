package unnamed;

import com.drariro.sdk.dns.DNSRequest;

import java.security.Key;
import java.security.NoSuchAlgorithmException;

public class AesCryptoProvider {

    private PreferencesStore store;

    public AesCryptoProvider(PreferencesStore store) {
        this.store = store;
    }

    /**
     * Returns an AES cipher built from the stored key and IV. If none are stored yet,
     * they are generated and stored first, so that future configurations use the same encryption.
     */
    public Cipher getCipher() {
        // The key and IV are regenerated and stored together whenever either one is missing, so a
        // stored key is never paired with a freshly made IV.
        Key key = store.getTelemetryKey();
        byte[] iv = store.getTelemetryIv();
        if (key == null || iv == null) {
            try {
                key = AesKeyGenerator.generateKey();
                iv = AesKeyGenerator.generateIv();
                store.setTelemetryKey(key);
                store.setTelemetryIv(iv);
            } catch (NoSuchAlgorithmException e) {
                Logger.error(e, "Failed to initialize aes key");
                // A missing AES algorithm becomes an unchecked exception, so callers never receive
                // a null cipher.
                throw new IllegalStateException("Unable to create AES-256 crypto object", e);
            }
        }

        return new AesCodec(key.getEncoded(), iv);
    }

    /**
     * creates a random AES cipher that isn't stored in the phone's
     * preferences. Each call creates a distinctly new cipher object.
     */
    public Cipher createRandomCipher() {
        try {
            // Nothing here writes this key or IV to the store.
            Key key = AesKeyGenerator.generateKey();
            byte[] iv = AesKeyGenerator.generateIv();
            return new AesCodec(key.getEncoded(), iv);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Unable to create AES-256 crypto object", e);
        }
    }

    /**
     * Cipher based on the given passphrase
     */
    public Cipher createTextCipher(String passphrase) {
        return new PassphraseCodec(passphrase);
    }

    public Cipher createDnsCipher() {
        return new Cipher() {
            @Override
            public String encode(byte[] bytes) {
                // DNS-friendly form of the bytes, taken from the dnssec header
                return DNSRequest.getDnssecHeader(bytes)[1];
            }

            @Override
            public byte[] decode(String dns) {
                // the string is already DNS-friendly, so its bytes are passed on as is
                return dns.getBytes();
            }
        };
    }
}
