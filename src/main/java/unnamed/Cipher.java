package unnamed;

import android.util.Base64;

/**
 * Turns bytes into text and back. encode(byte[]) gives the readable side, decode(String) the kept
 * side; the other methods are named for the direction they are used in.
 */
public abstract class Cipher {

    public abstract String encode(byte[] bytes);

    public abstract byte[] decode(String text);

    public byte[] encode(String text) {
        return decode(text);
    }

    public String decrypt(byte[] bytes) {
        return encode(bytes);
    }

    public byte[] encrypt(String text) {
        return decode(text);
    }

    /**
     * A cipher that keeps text Base64-coded, so it does not sit in memory as it is.
     */
    public static Cipher create() {
        return new Cipher() {
            @Override
            public String encode(byte[] bytes) {
                return new String(Base64.decode(bytes, Base64.NO_WRAP));
            }

            @Override
            public byte[] decode(String text) {
                return Base64.encode(text.getBytes(), Base64.NO_WRAP);
            }
        };
    }
}
