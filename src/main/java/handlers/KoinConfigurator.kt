package handlers

import android.app.Application
import android.content.Context
import app.di.CoreModule
import app.di.LoggingModule
import app.di.NetworkModule
import app.di.StorageModule
import app.vpn.VpnPermissionChecker
import app.vpn.config.VpnConfigController
import org.koin.core.KoinApplication
import org.koin.dsl.module
import service.VpnServiceInterface

/**
 * The Koin set-up that MainApplication starts (opcode 0, the only one): the application as the Android
 * context, then the app.di modules.
 */
class KoinConfigurator(val opcode: Int, private val app: Application) : (KoinApplication) -> Unit {

    override fun invoke(koin: KoinApplication) {
        koin.modules(
            module {
                single<Context> { app }
                single<Application> { app }
                single { VpnPermissionChecker(get()) }
                single { VpnConfigController(get()) }
                single<VpnServiceInterface> { get<VpnConfigController>() }
            },
            CoreModule.module,
            NetworkModule.module,
            StorageModule.module,
            LoggingModule.module,
        )
    }
}
