package unnamed;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;

/**
 * Random AES-256 keys and IVs. decrypt(data, password) is the remote configuration's scheme, which
 * is not part of this code: it fails with UnsupportedOperationException.
 */
public class AesKeyGenerator {

    public static Key generateKey() throws NoSuchAlgorithmException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        return generator.generateKey();
    }

    public static byte[] generateIv() {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        return iv;
    }

    public static String decrypt(byte[] data, String password) {
        throw new UnsupportedOperationException("remote configuration cipher not available");
    }
}
