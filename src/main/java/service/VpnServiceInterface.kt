package service

/**
 * What the Flutter bridge asks of the VPN side when the Dart side initializes the backend; the program's
 * implementation is registered in Koin.
 */
interface VpnServiceInterface {
    /** True once the VPN side is ready. */
    fun isInitialized(): Boolean

    /** Makes the VPN side ready; a failure says why. */
    suspend fun initialize(): Result<*>
}
