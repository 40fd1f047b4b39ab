package unnamed

/**
 * Removes every email record whose address was already seen in an earlier record.
 */
fun AccountManifest.removeDuplicateEmails() {
    // The list is sorted by emailComparator, so for each address the primary or verified record is
    // kept. Addresses match case-sensitively here.
    val emails = getEmailRecords(false)
    val uniqueEmails = HashSet<String>(emails.size)
    for (email in emails) {
        if (!uniqueEmails.add(email.email)) {
            removeRecord(email)
        }
    }
}

/**
 * Deactivates device records of this device that belong to another application id.
 */
fun AccountManifest.clearStaleFlags() {
    val accountState = localAccountState
    records().ofType(DeviceInstance::class.java)
            .blockingIterable()
            .forEach {
                if (it.deviceId == accountState.deviceId && it.applicationId != accountState.applicationId) {
                    // Writes only when the flag is set, so already inactive records get no field
                    // change.
                    if (it.active) {
                        it.active = false
                    }
                }
            }
}
