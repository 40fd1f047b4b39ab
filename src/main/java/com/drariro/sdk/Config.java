/*
 * Builds the SDK configuration either by decrypting and parsing a JSON payload or from
 * caller-supplied defaults. load derives a password from the class's embedded key material. parse
 * uses that password to get a text cipher from the AesCryptoProvider, decrypts the bytes, and
 * hands the JSON to Gson, which has two registered deserializers that build the product and
 * telemetry sections and check their required keys. If either section is still missing after
 * parsing, an IllegalArgumentException is thrown, so a parsed Config always has both sections. A
 * Config from fromDefaults has only product.
 */
package com.drariro.sdk;

import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import unnamed.AesCryptoProvider;
import unnamed.ApiKeyProvider;
import unnamed.Cipher;
import unnamed.PasswordHasher;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Holds the two sections in private fields, filled either by Gson reflection in parse or directly
 * by fromDefaults; the getters return the stored references as they are.
 */
public class Config {

    private ProductConfig product;
    private TelemetryConfig telemetry;

    /**
     * Don't allow anyone to use new.
     */
    Config() {

    }

    /**
     * Hashes the static key material with PasswordHasher and delegates to parse; the static array
     * is initialised when the class loads, before any call to load can run.
     */
    public static Config load(AesCryptoProvider decryptor, byte[] ciphertext) {
        return parse(decryptor, PasswordHasher.hash(encodedKey), ciphertext);
    }

    /**
     * Package-private so tests or callers in this package can supply the password directly.
     * Failures from decryption or from Gson, such as malformed JSON, propagate unchanged to the
     * caller.
     */
    static Config parse(AesCryptoProvider decryptor, String password, byte[] cipherText) {

        String jsonPayload = decryptor.createTextCipher(password).decrypt(cipherText);

        // register the field deserializers, build the parser and read the payload
        Config config = new com.google.gson.GsonBuilder()
                .registerTypeAdapter(ProductConfig.class, new ProductDeserializer(decryptor))
                .registerTypeAdapter(TelemetryConfig.class, new TelemetryDeserializer(decryptor))
                .create()
                .fromJson(jsonPayload, Config.class);

        // Gson runs the registered deserializers only for keys present in the payload, so an
        // absent product or telemetry key leaves the field null; these checks turn that into an
        // explicit error.
        if (config.getProduct() == null) {
            throw new IllegalArgumentException("Missing product field in configuration data");
        }
        if (config.getTelemetry() == null) {
            throw new IllegalArgumentException("Missing telemetry field in configuration data");
        }

        return config;
    }

    /**
     * Skips decryption entirely and leaves telemetry null, so getTelemetry() returns null for
     * configurations built this way, unlike those from parse.
     */
    public static Config fromDefaults(ApiKeyProvider productId, String code) {

        Config config = new Config();
        config.product = new ProductConfig();
        config.product.productId = productId;
        config.product.code = code;

        config.telemetry = null;

        return config;
    }

    public ProductConfig getProduct() {
        return this.product;
    }

    public TelemetryConfig getTelemetry() {
        return this.telemetry;
    }

    /**
     * Builds a ProductConfig from the product JSON object. Both id and code must be present,
     * otherwise the IllegalArgumentException from checkProductField escapes through Gson's
     * fromJson.
     */
    static class ProductDeserializer implements JsonDeserializer<ProductConfig> {

        private AesCryptoProvider decryptor;

        ProductDeserializer(AesCryptoProvider decryptor) {
            this.decryptor = decryptor;
        }

        public ProductConfig deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            final JsonObject jObject = json.getAsJsonObject();
            final ProductConfig product = new ProductConfig();

            checkProductField(jObject, "id");
            checkProductField(jObject, "code");

            // The id string is wrapped in an ApiKeyProvider together with the Cipher from
            // Cipher.create(); code is kept as the plain string.
            product.productId = new ApiKeyProvider(Cipher.create(), jObject.get("id").getAsString());
            product.code = jObject.get("code").getAsString();

            return product;
        }

        private void checkProductField(JsonObject jObject, String field) {
            if (!jObject.has(field)) {
                throw new IllegalArgumentException("Missing product field " + field + " in configuration data");
            }
        }
    }

    /**
     * Requires auth, domain and trust. Only auth is wrapped, in an ApiKeyProvider using the
     * provider's createRandomCipher(); domain and trust stay plain strings.
     */
    static class TelemetryDeserializer implements JsonDeserializer<TelemetryConfig> {

        private AesCryptoProvider decryptor;

        TelemetryDeserializer(AesCryptoProvider decrypor) {
            this.decryptor = decrypor;
        }

        public TelemetryConfig deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            final JsonObject jObject = json.getAsJsonObject();
            final TelemetryConfig telemetry = new TelemetryConfig();

            checkTelemetryField(jObject, "auth");
            checkTelemetryField(jObject, "domain");
            checkTelemetryField(jObject, "trust");

            telemetry.auth = new ApiKeyProvider(decryptor.createRandomCipher(), jObject.get("auth").getAsString());
            telemetry.domain = jObject.get("domain").getAsString();
            telemetry.trust = jObject.get("trust").getAsString();

            return telemetry;
        }

        private void checkTelemetryField(JsonObject jObject, String field) {
            if (!jObject.has(field)) {
                throw new IllegalArgumentException("Missing telemetry field " + field + " in configuration data");
            }
        }
    }

    /**
     * Plain holders with public fields and package-private constructors: only code in this package
     * creates them, but any caller can read or reassign the fields.
     */
    public static class ProductConfig {
        public ApiKeyProvider productId;
        public String code;

        ProductConfig() {

        }
    }

    public static class TelemetryConfig {
        public String domain;
        public ApiKeyProvider auth;
        public String trust;

        TelemetryConfig() {

        }
    }

    /**
     * Key material used to decrypt the configuration data
     */
    private static final byte[] encodedKey = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
}
