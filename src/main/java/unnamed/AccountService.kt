/*
 * Contract for anonymous sign-up, email login and verification status; network steps return an Rx
 * Completable or Single.
 */
package unnamed

import io.reactivex.Completable
import io.reactivex.Single

interface AccountService {
	fun signupAnonymously(@Suppress("UNUSED_PARAMETER") deviceId: String? = null): Completable
	fun isVerified(): Boolean
	fun requestAccess(email: String): Completable
	fun addEmail(email: String): Single<Boolean>
	fun login(code: String): Completable
}
