/*
 * Creates RSA key pairs and converts RSA keys to and from single-line Base64 strings, with public
 * keys in X.509 encoding and private keys in PKCS#8. The public functions only forward to private
 * helpers, and each decoder expects the format its matching encoder produces.
 */
package unnamed

import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

fun generateKeyPair() : KeyPair = createKeyPair()

fun encodeBase64PublicKey(key: PublicKey) : String = toBase64PublicKey(key)

fun decodeBase64PublicKey(base64Key: String) : PublicKey = fromBase64PublicKey(base64Key)

fun encodeBase64PrivateKey(key: PrivateKey) : String = toBase64PrivateKey(key)

fun decodeBase64PrivateKey(base64Key: String) : PrivateKey = fromBase64PrivateKey(base64Key)

/**
 * Returns a Base64-encoded string representation of the given [PrivateKey]
 */
private fun toBase64PrivateKey(key: PrivateKey) : String {
    val keyFactory = KeyFactory.getInstance("RSA")
    // The RSA factory is asked for the PKCS#8 bytes; a key it cannot express that way raises
    // InvalidKeySpecException.
    val keySpec = keyFactory.getKeySpec(key, PKCS8EncodedKeySpec::class.java)
    return Base64.encodeToString(keySpec.encoded, Base64.NO_WRAP)
}

/**
 * Returns a [PrivateKey] derived from a Base64-encoded String. We assume
 * the source string was encoded w/ [toBase64PrivateKey]
 */
private fun fromBase64PrivateKey(key: String) : PrivateKey {
    // NO_WRAP matches the encoder, which writes no line breaks; bytes that are not a valid PKCS#8
    // RSA key make generatePrivate throw InvalidKeySpecException.
    val privateKeySpec = PKCS8EncodedKeySpec(Base64.decode(key, Base64.NO_WRAP))
    val keyFactory = KeyFactory.getInstance("RSA")
    return keyFactory.generatePrivate(privateKeySpec)
}

/**
 * Returns a Base64-encoded String representation of the given [PublicKey]
 */
private fun toBase64PublicKey(key: PublicKey) : String {
    val keyFactory = KeyFactory.getInstance("RSA")
    val keySpec = keyFactory.getKeySpec(key, X509EncodedKeySpec::class.java)
    return Base64.encodeToString(keySpec.encoded, Base64.NO_WRAP)
}

private fun fromBase64PublicKey(key: String) : PublicKey {
    // Expects the X.509 bytes written by toBase64PublicKey; invalid key bytes make generatePublic
    // throw InvalidKeySpecException.
    val publicKeySpec = X509EncodedKeySpec(Base64.decode(key, Base64.NO_WRAP))
    val keyFactory = KeyFactory.getInstance("RSA")
    return keyFactory.generatePublic(publicKeySpec)
}

private fun createKeyPair(): KeyPair {
    val keyGen = KeyPairGenerator.getInstance("RSA")
    keyGen.initialize(2048) // key size in bits
    return keyGen.generateKeyPair()
}
