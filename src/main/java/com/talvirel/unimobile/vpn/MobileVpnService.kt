/*
 * Runs the Android VPN service that owns the connection controller, keeps itself in the foreground
 * with a status notification, and turns incoming intent actions into coroutine tasks on a
 * main-thread scope. The controller, connection repository and adapter are built lazily on first
 * access. The keepalive store is built on demand and wired into the controller's tunnel and
 * network stats. onCreate enters the foreground before launching the startup sequence. onDestroy
 * tears down keepalive, wake lock and receiver, runs the cleanup sequence to completion, then
 * cancels the scope and removes the notification.
 */
package com.talvirel.unimobile.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import app.crypto.mac.MacCalculator
import app.vpn.VpnConfigFactory
import app.vpn2.*
import com.talvirel.unimobile.MainActivity
import com.talvirel.unimobile.R
import java.net.DatagramSocket
import keepalive.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import logging.logDebug
import logging.logDebugWithMetadata
import logging.logError
import logging.logErrorWithMetadata
import logging.logInfo
import logging.logWarningWithMetadata
import receiver.ScreenStateReceiver
import tunnel.TunnelHandle
import vpn.state.*

@Suppress("unused")
class MobileVpnService : VpnService() {

    // Reading this before it is assigned throws; isAppDisallowed catches that and answers false.
    internal lateinit var vpnInterfaceManager: VpnConfigFactory

    // Synchronized lazy, so threads that race on first access all receive the process's one
    // controller from Koin, which the Flutter handler shares.
    internal val controller: VpnConnectionController by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        org.koin.java.KoinJavaComponent.get<VpnConnectionController>(VpnConnectionController::class.java)
    }

    // Built from the controller's state holder and admin client, so touching it also forces the
    // controller into existence.
    private val connectionRepository: ConnectionRepository by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        ConnectionRepository(controller.stateFlow, controller.adminClient)
    }
    internal fun getConnectionRepository(): ConnectionRepository = connectionRepository

    // onDestroy reads this too, so a service that never used the controller creates one during
    // teardown.
    private val vpnAdapter by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        controller.vpnAdapter
    }

    // Volatile so the lock-free first read in getKeepaliveManager sees a reference published by
    // another thread.
    @Volatile private var keepaliveManager: MetricsSessionStore? = null
    private val keepaliveLock = Any()

    // Created on first use; stays null when setup fails.
    internal fun getKeepaliveManager(): MetricsSessionStore? {
        // Double-checked locking: a fast read without the lock, then a re-check under
        // keepaliveLock so only one thread constructs the store.
        return keepaliveManager ?: synchronized(keepaliveLock) {
            keepaliveManager ?: try {
                // The scope field is declared further down, but this runs only after construction,
                // so it is already initialized here.
                MetricsSessionStore(this, scope).also { manager ->
                    manager.lifecycleCallback = KeepaliveCallback(this)
                    // Lifecycle, session and status callbacks each receive a separate
                    // KeepaliveCallback instance bound to this service.
                    manager.sessionCallback = KeepaliveCallback(this)
                    manager.macCalculator = MacCalculator(10)
                    manager.statusCallback = KeepaliveCallback(this)
                    // The tunnel handle must be assigned before attachTunnel is called, because
                    // attaching works on the controller's current handle.
                    controller.tunnelHandle = TunnelHandle(this, manager)
                    controller.attachTunnel()
                    // One stats object is shared by the store and its engine, if an engine exists,
                    // so both record into the same counters.
                    val stats = controller.createNetworkStats()
                    manager.networkStats = stats
                    manager.engine?.networkStats = stats
                    // The field is published only after all wiring is done, so the fast path never
                    // returns a half-configured store.
                    keepaliveManager = manager
                    logDebug("KeepaliveManager initialized (lazy)")
                }
            } catch (e: Exception) {
                logWarningWithMetadata("Failed to initialize KeepaliveManager",
                    mapOf("error" to (e.message ?: "unknown")), e)
                // On failure the field stays null, so the next call tries the whole setup again.
                null
            }
        }
    }

    // SupervisorJob keeps one failed task from cancelling its siblings. onDestroy cancels the
    // whole scope.
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    // Starts unknown and is overwritten only by checkVpnPermission.
    private val permissionStatus = MutableStateFlow<PermissionStatus>(PermissionUnknown)

    // Set true at the start of onDestroy and never reset in this class.
    @Volatile private var shuttingDown = false
    // Guards startForeground. It becomes true only after a successful call, so a failed attempt is
    // retried on the next command.
    private var foregroundStarted = false
    private var wakeLock: PowerManager.WakeLock? = null
    private var pendingRestart = false
    private var pendingStop = false
    private var lastEventTime = 0L
    private var screenStateReceiver: ScreenStateReceiver? = null

    private val channelName: String by lazy {
        this@MobileVpnService.getString(R.string.notif_channel_name)
    }
    private val notificationStrings: NotificationStrings by lazy {
        NotificationStrings(this@MobileVpnService)
    }

    // Any failure, including the lateinit config not yet being set, is logged and treated as not
    // disallowed.
    private fun isAppDisallowed(): Boolean {
        return try { vpnInterfaceManager.isAppDisallowed }
        catch (e: Exception) {
            logErrorWithMetadata("Failed to check app disallowed status",
                mapOf("error" to (e.message ?: "unknown")))
            false
        }
    }

    // If the config reports the app as disallowed, this returns true without calling protect.
    // Otherwise it returns VpnService.protect's result. Exceptions yield false.
    internal fun protectUdpSocket(socket: java.net.DatagramSocket): Boolean {
        return try {
            if (isAppDisallowed()) true else protect(socket)
        } catch (e: Exception) {
            logWarningWithMetadata("UDP socket protection failed",
                mapOf("error" to (e.message ?: "unknown")))
            false
        }
    }

    private fun startForegroundIfNeeded() {
        if (foregroundStarted) return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Channels exist only on API 26+. Re-creating the same id just updates its name
                // and description.
                val channel = NotificationChannel(
                    "vpn_service_channel",
                    getString(R.string.notif_channel_name),
                    NotificationManager.IMPORTANCE_LOW
                ).apply {
                    description = getString(R.string.notif_channel_desc)
                    setShowBadge(false)
                }
                getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
            }
            // The first notification text reflects whatever connection state is current at
            // promotion time.
            val initialState = controller.stateFlow.value
            val notification = buildNotification(initialState)

            // API 34+ requires a foreground service type, so the typed overload is used. Both
            // branches share notification id 1001.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(
                    1001,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED
                )
            } else {
                startForeground(1001, notification)
            }

            foregroundStarted = true
            logDebug("Foreground service started")
        } catch (e: Exception) {
            logWarningWithMetadata("Failed to start foreground service immediately",
                mapOf("error" to (e.message ?: "unknown")), e)
        }
    }

    // The when expression has no else branch, so it compiles only while it covers every
    // ConnectionState subtype.
    internal fun buildNotification(state: ConnectionState): Notification {
        val notifTitle  = channelName
        // Text strings come from NotificationStrings' context, while the title comes from
        // channelName.
        val context = notificationStrings.context
        val notifText   = when (state) {
            is Disconnected -> context.getString(R.string.notif_status_disconnected)
            is Connecting -> when (val target = state.mode) {
                is IwanMode -> context.getString(R.string.notif_status_connecting, target.server.name)
                is OperationGroup -> context.getString(R.string.notif_status_connecting_sr, target.groupName)
            }
            is Connected -> when (val target = state.mode) {
                is IwanMode -> context.getString(R.string.notif_status_connected, target.server.name)
                is OperationGroup -> context.getString(R.string.notif_status_connected_sr, target.groupName)
            }
            is Disconnecting -> context.getString(R.string.notif_status_disconnecting)
            is ConnectionError -> context.getString(R.string.notif_status_error, state.error.message ?: "")
        }
        val smallIconRes = R.drawable.ic_notification
        // NEW_TASK is needed to start an activity from a service context. CLEAR_TOP reuses an
        // existing MainActivity.
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request code 0 with UPDATE_CURRENT means every rebuild reuses one PendingIntent.
        // IMMUTABLE is mandatory from API 31.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // Must match the channel id created in startForegroundIfNeeded, or the notification has no
        // channel on API 26+.
        return NotificationCompat.Builder(this, "vpn_service_channel")
            .setContentTitle(notifTitle)
            .setContentText(notifText)
            .setSmallIcon(smallIconRes)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setAutoCancel(false)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    // The service enters the foreground before any work starts. Because Dispatchers.Main
    // dispatches, startupSequence runs only after onCreate returns.
    override fun onCreate() {
        super.onCreate()
        instance = this
        logDebug("VPN service created")
        startForegroundIfNeeded()
        getKeepaliveManager()
        scope.launch { startupSequence(this@MobileVpnService) }
    }

    // Example: max 256 MB, total 240, free 10 gives used 230, and 230*100/256 truncates to 89.
    // That exceeds 85, so the event is logged and a GC is requested.
    internal fun logMemoryUsage() {
        try {
            val runtime = Runtime.getRuntime()
            val maxMemory = runtime.maxMemory()
            val totalMemory = runtime.totalMemory()
            val freeMemory = runtime.freeMemory()
            val usedMemory = totalMemory - freeMemory
            val usedPercentage = (usedMemory * 100) / maxMemory
            if (usedPercentage > 85) {
                logErrorWithMetadata("High memory usage detected - suggesting GC",
                    mapOf("context" to "VPN Service",
                        "usage_percent" to usedPercentage, "used_mb" to (usedMemory / 1024 / 1024)))
                System.gc()
            }
        } catch (e: Exception) {
            logWarningWithMetadata("Failed to log memory usage",
                mapOf("context" to "VPN Service", "error" to (e.message ?: "unknown")))
        }
    }

    // prepare returns null when the user has already granted VPN consent, and an intent when
    // consent is still needed.
    internal fun checkVpnPermission() {
        try {
            val intent = prepare(this)
            val status = if (intent == null) PermissionGranted else PermissionDenied
            permissionStatus.value = status
        } catch (e: Exception) {
            permissionStatus.value =
                PermissionFailure("Permission check failed: ${e.message}", isRecoverable = true)
            logWarningWithMetadata("VPN permission check failed", emptyMap(), e)
        }
    }

    // The isHeld != true check covers both a missing lock and a released one. The lock has no
    // timeout and is released in onDestroy.
    internal fun acquireWakeLock() {
        try {
            if (wakeLock?.isHeld != true) {
                val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                val lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MobileVpn::VPNService")
                lock.acquire()
                wakeLock = lock
                logDebug("WakeLock acquired")
            }
        } catch (e: Exception) {
            logWarningWithMetadata("Failed to acquire WakeLock",
                mapOf("error" to (e.message ?: "unknown")), e)
        }
    }

    // The receiver instance is kept so onDestroy can unregister it.
    internal fun registerScreenStateReceiver() {
        try {
            screenStateReceiver = ScreenStateReceiver(this)
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_SCREEN_ON)
            }
            registerReceiver(screenStateReceiver, filter)
        } catch (e: Exception) {
            logWarningWithMetadata("Failed to register screen state receiver",
                mapOf("error" to (e.message ?: "unknown")), e)
        }
    }

    // Each teardown step has its own try, so one failure does not skip the steps after it. The
    // outer try catches anything left.
    override fun onDestroy() {
        super.onDestroy()
        val currentState = controller.stateFlow.value.status
        logDebugWithMetadata("VPN service destroying", mapOf("current_state" to currentState))
        shuttingDown = true
        // Clearing the static reference early stops other code from reaching a service that is
        // being torn down.
        instance = null
        logDebug("Cleaning up resources")

        vpnAdapter.vpnService = null
        vpnAdapter.logDebug("VPN service detached from adapter")

        try {
            try {
                keepaliveManager?.let { mgr ->
                    mgr.engine?.let { engine ->
                        engine.running = false
                        engine.scopeJob.cancel()
                    }
                    mgr.engine = null
                    // The scheduler is shut down and the engine detached, but keepaliveManager
                    // itself is not cleared here.
                    mgr.scheduler.shutdown()
                    mgr.logDebug("KeepaliveManager shut down permanently")
                }
            } catch (e: Exception) {
                logErrorWithMetadata("Failed to shutdown keepalive during cleanup",
                    mapOf("error" to (e.message ?: "unknown")), null)
            }

            try {
                wakeLock?.takeIf { it.isHeld }?.apply { release(); logDebug("WakeLock released") }
                wakeLock = null
            } catch (e: Exception) {
                logWarningWithMetadata("Failed to release WakeLock",
                    mapOf("error" to (e.message ?: "unknown")), e)
            }

            try {
                screenStateReceiver?.let { unregisterReceiver(it); screenStateReceiver = null }
            } catch (e: Exception) {
                logWarningWithMetadata("Failed to unregister screen state receiver",
                    mapOf("error" to (e.message ?: "unknown")), e)
            }

            try {
                // runBlocking waits for cleanup on this thread, because anything launched into
                // scope would be cancelled two steps later.
                runBlocking { cleanupSequence(this@MobileVpnService) }
            } catch (e: Exception) {
                logWarningWithMetadata("Error during synchronous cleanup",
                    mapOf("error" to (e.message ?: "unknown")), e)
            }

            // Cancels every outstanding connect, reconnect or revoke task launched from
            // onStartCommand or onRevoke.
            scope.cancel()

            if (foregroundStarted) {
                // STOP_FOREGROUND_REMOVE also removes the ongoing notification.
                stopForeground(STOP_FOREGROUND_REMOVE)
                foregroundStarted = false
                logDebug("Foreground service stopped")
            }

            logDebug("VPN service resources cleaned up successfully")
        } catch (e: Exception) {
            logWarningWithMetadata("Error during resource cleanup",
                mapOf("error" to (e.message ?: "unknown")), e)
        }

        logDebug("VPN service destroyed")
    }

    // Only logs and hands off to revokeHandler on the scope, which is still active at this point.
    override fun onRevoke() {
        val currentState = controller.stateFlow.value.status
        logErrorWithMetadata("VPN permission revoked by system",
            mapOf("current_state" to currentState))
        scope.launch { revokeHandler(this@MobileVpnService) }
    }

    // Every path returns START_STICKY, so the system may restart the service with a null intent,
    // which is handled by the early return.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action ?: "null"
        logDebugWithMetadata("VPN service command", mapOf("action" to action))
        // Retries foreground promotion in case the attempt in onCreate failed.
        if (!foregroundStarted) startForegroundIfNeeded()
        if (intent == null) {
            logInfo("Service restarted by system (null action)")
            return START_STICKY
        }
        when (intent.action) {
            "com.talvirel.unimobile.CONNECT" -> {
                // A CONNECT intent without a server extra is dropped without logging.
                val serverId = intent.getStringExtra("server")
                if (serverId != null) scope.launch { connectServer(this@MobileVpnService, serverId) }
            }
            "com.talvirel.unimobile.CONNECT_SR" -> {
                // -1 serves as the missing-extra sentinel, so a real group id of -1 is also
                // rejected.
                val groupId = intent.getIntExtra("group_id", -1)
                if (groupId == -1) {
                    logError("ACTION_CONNECT_SR missing group_id extra; ignoring intent")
                    return START_STICKY
                }
                scope.launch { connectSrGroup(groupId, this@MobileVpnService) }
            }
            "com.talvirel.unimobile.DISCONNECT" -> { scope.launch { disconnectVpn(this@MobileVpnService) } }
            "com.talvirel.unimobile.CHECK_PERMISSION" -> { scope.launch { checkPermissionTask(this@MobileVpnService) } }
            "com.talvirel.unimobile.RECONNECT" -> {
                // A missing reason defaults to user_initiated, and a missing lock duration
                // defaults to 0.
                val reason = intent.getStringExtra("reason") ?: "user_initiated"
                val lockDurationMs = intent.getLongExtra("lock_duration_ms", 0L)
                scope.launch { reconnectTask(lockDurationMs, this@MobileVpnService, reason) }
            }
            // Reached when the intent itself is non-null but carries no action.
            null -> logInfo("Service restarted by system (null action)")
            else -> logErrorWithMetadata("Unknown action received",
                mapOf("action" to (intent.action ?: "null")))
        }
        return START_STICKY
    }

    // Set in onCreate and cleared in onDestroy. Volatile so readers on other threads see the
    // latest value.
    companion object {
        @Volatile
        var instance: MobileVpnService? = null
            internal set
    }

}
