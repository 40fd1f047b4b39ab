/*
 * Every call builds a fresh AES/CBC/PKCS5Padding cipher from the stored key and IV, so calls share
 * no cipher state.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC with PKCS#5 padding under a fixed key and IV. encode(byte[]) decrypts to text,
 * decode(String) encrypts text. A wrong key fails with IllegalStateException.
 */
public class AesCodec extends Cipher {
    private final SecretKeySpec key;
    private final IvParameterSpec iv;

    public AesCodec(byte[] key, byte[] iv) {
        this.key = new SecretKeySpec(key, "AES");
        this.iv = new IvParameterSpec(iv);
    }

    @Override
    public String encode(byte[] bytes) {
        return new String(run(javax.crypto.Cipher.DECRYPT_MODE, bytes), StandardCharsets.UTF_8);
    }

    @Override
    public byte[] decode(String text) {
        return run(javax.crypto.Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8));
    }

    private byte[] run(int mode, byte[] input) {
        try {
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
            // A key that is not 16, 24 or 32 bytes, or an IV that is not 16 bytes, fails here.
            cipher.init(mode, key, iv);
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            // Corrupt ciphertext or bad padding on decryption is also wrapped here as an unchecked
            // exception.
            throw new IllegalStateException(e);
        }
    }
}
