package unnamed

/**
 * The VPN library's manager and its login call.
 */
class VpnModule(val drariRo: DrariRoManager) {
    val loginApi: LoginApi = LoginApi(drariRo)
}
