package unnamed

/**
 * The VPN library's manager and its login call. LoginRepository reads the library's
 * DependencyContainer, which building the manager set up.
 */
class VpnModule(val drariRo: DrariRoManager) {
    val loginApi: LoginApi = LoginRepository()
}
