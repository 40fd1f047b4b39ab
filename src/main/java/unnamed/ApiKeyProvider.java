package unnamed;

/**
 * Holds an API key in its cipher's kept form and gives the readable key on request, so the key
 * is not kept as plain text. A cipher that cannot read the key gives null.
 */
public class ApiKeyProvider {
    private final Cipher cipher;
    private final byte[] data;

    public ApiKeyProvider(Cipher cipher, String key) {
        this.cipher = cipher;
        this.data = cipher.decode(key);
    }

    public ApiKeyProvider(Cipher cipher, byte[] data) {
        this.cipher = cipher;
        this.data = data;
    }

    public String getApiKey() {
        return cipher.encode(data);
    }
}
