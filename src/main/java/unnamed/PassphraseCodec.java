package unnamed;

/**
 * The cipher for data sealed with a passphrase (the SDK's built-in configuration). The scheme is
 * not part of this code, so nothing is decoded or encoded: both directions fail with
 * UnsupportedOperationException.
 */
public class PassphraseCodec extends Cipher {
    private final String passphrase;

    public PassphraseCodec(String passphrase) {
        this.passphrase = passphrase;
    }

    @Override
    public String encode(byte[] bytes) {
        throw new UnsupportedOperationException("passphrase cipher not available");
    }

    @Override
    public byte[] decode(String text) {
        throw new UnsupportedOperationException("passphrase cipher not available");
    }
}
