package util

import org.koin.core.context.GlobalContext
import service.ServiceEngine

/** Process-wide DNS engine control, as the application's end calls it. */
object DnsQuery {

    /** Ends what the DNS engine started, if Koin (and so the engine) is running. */
    @JvmStatic
    fun shutdown() {
        GlobalContext.getOrNull()?.getOrNull<ServiceEngine>()?.shutdown()
    }
}
