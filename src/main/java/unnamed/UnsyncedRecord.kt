/*
 * Holds device-local account data as one record with a fixed id: sign-in and verification state,
 * the auth token, the application and device ids, and a generated RSA key pair. Each property is
 * stored through a delegate bound to a negative field number, with enum and key values mapped to
 * and from stored numbers or Base64 strings. create builds a fresh record, and completeSignIn
 * updates the token and both states together in one synchronizer transaction.
 */
package unnamed

import com.getkeepsafe.core.jvm.manifests.account.v2.models.LocalAccountState
import com.getkeepsafe.core.jvm.manifests.account.v2.models.SignInState
import java.security.GeneralSecurityException
import java.security.PrivateKey
import java.security.PublicKey
import java.util.UUID

class UnsyncedRecord : SyncRecord(98, false) {

    /**
     * Stored as the enum's long value, with the value of INITIAL passed as the default.
     */
    var localState: LocalAccountState by LongProperty(
            FieldArgs(this, -1L, true, true, false),
            { LocalAccountState.fromValue(it) },
            { it.value },
            LocalAccountState.INITIAL.value
    )

    var applicationId: String by ObjectDelegate<String>(FieldArgs(this, -2L, true, false, false), Defaults.none())

    var authToken: String? by NullableDelegate<String?>(FieldArgs(this, -3L, true, true, false), Defaults.none())

    var trackingId: String by StringDelegate(FieldArgs(this, -4L, true, false, false), "")

    var deviceId: String by StringDelegate(FieldArgs(this, -100L, true, false, false), "<no-id>")

    /**
     * Kept as a Base64 X.509 string and decoded on each read; the setter is private, so code
     * outside the class cannot replace the key.
     */
    var publicKey: PublicKey by MappedKeyPairDelegate(
            FieldArgs(this, -101L, true, true, false),
            ::decodeBase64PublicKey,
            ::encodeBase64PublicKey,
            Defaults.none()
    )
        private set

    var privateKey: PrivateKey by MappedKeyPairDelegate(
            FieldArgs(this, -102L, true, true, false),
            ::decodeBase64PrivateKey,
            ::encodeBase64PrivateKey,
            Defaults.none()
    )
        private set

    /**
     * Unlike the device keys, a null string reads as null, and a GeneralSecurityException while
     * decoding is logged and also read as null rather than thrown.
     */
    var accountPublicKey: PublicKey? by MappedKeyPairDelegate<PublicKey?, String?>(FieldArgs(this, -103L, true, true, false), { base64: String? ->
        try {
            base64?.let { decodeBase64PublicKey(it) }
        } catch (e: GeneralSecurityException) {
            LoggerHolder.logger?.logError(e, "UnsyncedDataRecord", "Error in key <-> base64 conversion")
            null
        }
    }, { key: PublicKey? -> key?.let { encodeBase64PublicKey(it) } }, Defaults.none())

    var signInState: SignInState by IntProperty(
            FieldArgs(this, -210L, true, true, false),
            { SignInState.fromValue(it) },
            { it.code },
            SignInState.INITIAL.code
    )

    private var invitationCode: String? by NullableDelegate<String?>(FieldArgs(this, -211L, true, true, false), Defaults.none())

    var manifestVersion: Long by LongDelegate(FieldArgs(this, -251L, true, false, false), 0L)

    /**
     * Every instance returns this same id.
     */
    override fun generateId(): String = "__unsynced_record"

    /**
     * Update the authentication info of this [UnsyncedRecord], marking
     * it as signed in and verified.
     */
    fun completeSignIn(authToken: String, trackingId: String) {
        val session = synchronizer
        // The lock and a single transaction make the token, tracking id and both states change
        // together; endUpdate runs even if a setter throws.
        synchronized(session.lock) {
            session.beginUpdate(true, ChangeSet.REASON_UNKNOWN)
            try {
                this.authToken = authToken
                this.trackingId = trackingId
                signInState = SignInState.COMPLETE
                localState = LocalAccountState.VERIFIED
            } finally {
                session.endUpdate()
            }
        }
    }

    /**
     * Both conditions are needed: a VERIFIED state with a null or empty token still counts as
     * unverified.
     */
    fun isVerified() = localState == LocalAccountState.VERIFIED && !authToken.isNullOrEmpty()

    companion object {
        fun create(deviceId: String) = UnsyncedRecord().apply {
            // sync sets the id before any property is assigned; each call makes a new application
            // id and key pair.
            sync()
            applicationId = UUID.randomUUID().toString()
            // Both keys come from this one generated pair, so the stored public key matches the
            // stored private key.
            val keyPair = generateKeyPair()
            privateKey = keyPair.private
            publicKey = keyPair.public
            this.deviceId = deviceId
        }
    }
}
