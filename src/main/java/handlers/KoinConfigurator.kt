/*
 * Registers the application under both Context and Application, then passes that module, the
 * FunctionDispatcher modules and the app.di modules to Koin in a single modules call. The opcode
 * field does not affect what gets registered.
 */
package handlers

import android.app.Application
import android.content.Context
import app.di.CoreModule
import app.di.LoggingModule
import app.di.NetworkModule
import app.di.StorageModule
import app.vpn.config.VpnConfigController
import org.koin.core.KoinApplication
import org.koin.core.module.Module
import org.koin.dsl.module
import service.VpnServiceInterface
import vpn.config.FunctionDispatcher

/**
 * The Koin set-up that MainApplication starts (opcode 0, the only one): the application as the Android
 * context, the modules of FunctionDispatcher's opcodes 19-22, then the app.di modules.
 */
class KoinConfigurator(val opcode: Int, private val app: Application) : (KoinApplication) -> Unit {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(koin: KoinApplication) {
        koin.modules(
            module {
                // The same Application instance answers lookups by either type, so code asking for
                // a plain Context gets the application.
                single<Context> { app }
                single<Application> { app }
                // Resolves through the container's VpnConfigController definition. Koin singles
                // are built on first request, so that definition only has to exist when
                // VpnServiceInterface is first asked for.
                single<VpnServiceInterface> { get<VpnConfigController>() }
            },
            module(false, FunctionDispatcher(19) as Module.() -> Unit),
            module(false, FunctionDispatcher(20) as Module.() -> Unit),
            module(false, FunctionDispatcher(21) as Module.() -> Unit),
            module(false, FunctionDispatcher(22) as Module.() -> Unit),
            CoreModule.module,
            NetworkModule.module,
            StorageModule.module,
            LoggingModule.module,
        )
    }
}
