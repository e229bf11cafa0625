/*
 * Each index maps to one constructor call. Every dependency comes from scope.get(), which Koin
 * resolves by the type of the parameter it fills; the parameters holder is never read.
 */
package app.vpn2

import app.routing.RoutingConfigStore
import app.vpn.VpnPermissionChecker
import app.vpn.config.VpnConfigController
import com.talvirel.unimobile.infrastructure.error.ErrorHandler
import app.auth.PermissionDeniedCreator
import client.MonitoringClient
import dns.DnsEngine
import dns.DnsEngineCore
import dns.DnsEngineState
import dns.DnsRoutes
import dnsconfig.DnsConfig
import dnsconfig.DnsSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import service.ServiceEngine

/**
 * The Koin definitions of vpn.config.FunctionDispatcher's modules, one index per registered type:
 * builds the instance from the scope's other singletons.
 */
class FactoryLambda(val index: Int) : (Scope, ParametersHolder) -> Any {

    /**
     * Only indices 3 to 18 are defined; any other index throws, so each registration must pass an
     * index listed here.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): Any = when (index) {
        3 -> ErrorHandler()
        4 -> RoutingConfigStore()
        5 -> PermissionDeniedCreator()
        6 -> MonitoringClient(16)
        7 -> VpnPermissionChecker(scope.get())
        8 -> VpnConfigController(scope.get())
        9 -> DnsSettings(scope.get(), scope.get(), scope.get())
        11 -> DnsConfig()
        12 -> AppContext(scope.get())
        13 -> DnsRoutes()
        14 -> DnsEngineCore()
        15 -> ServiceEngine(scope.get(), scope.get(), scope.get())
        16 -> DnsEngineState()
        // These constructors take their arguments by type, so each type asked for must be
        // registered under another index or elsewhere in the modules.
        17 -> DnsEngine(scope.get(), scope.get(), scope.get(), scope.get())
        // The SupervisorJob keeps one failing child from cancelling the other coroutines in this
        // shared IO scope.
        10 -> CoroutineScope(SupervisorJob() + Dispatchers.IO)
        18 -> VpnConnectionController(scope.get(), null)
        else -> throw IllegalStateException("No definition for index $index")
    }
}
