/*
 * Turns an authenticated protocol session into a running tunnel and returns the tunnel IP. It
 * works as an extension on VpnConnectionController, reading its session, settings, current server,
 * exclusion list and server IP cache. It resolves MTU, DNS and the tunnel address, then collects
 * the IPs that must bypass the VPN and builds a VpnConfig. After that it installs TUN, applies the
 * session, stores the interface in tunInterface, opens the data flow and starts the heartbeat,
 * strictly in that order. Every failure before install returns "" with nothing to undo; later
 * failures close or tear down what was created.
 */
package app.vpn2

import app.net.AddressProvider
import app.net.IpAddressUtils
import app.vpn.VpnConfigFactory
import vpn.config.VpnConfig
import vpn.config.RoutingMode

/**
 * Establish the VPN tunnel + data flow.
 *
 * Steps:
 * 1. Pull tunnel params from the protocol session (tunnelIp/gateway/dns/mtu)
 *    and the user settings.
 * 2. Pick the tunnel IP: the IP configured on the current server first, the
 *    session-assigned IP otherwise.
 * 3. Build the VPN config (server IPs excluded from the VPN, routing mode, MTU).
 * 4. Install TUN via [VpnConfigFactory.install].
 * 5. [VpnConnectionController.openTunnel] starts the data flow, then the
 *    heartbeat is started for the current server.
 *
 * Returns the tunnel IP, or an empty string on failure. When an exception is
 * thrown, [VpnConnectionController.teardownDataFlow] releases any resources
 * that were already created.
 */
internal suspend fun VpnConnectionController.establishTunnel(
    addressProvider: AddressProvider,
): String {
    // The nested `return ""` calls inside run, apply, getOrElse and onFailure are non-local
    // returns from establishTunnel, since those stdlib functions are inline. They skip the catch
    // block, so teardownDataFlow runs only when something throws.
    return try {
        logDebugModule("Establishing VPN tunnel with interface and data flow")

        // authSession is read once into a local so that every later use, including the state lock
        // near the end, sees the same session. A null session and a session outside the data state
        // both give the same warning and "".
        val session = authSession ?: run {
            logWarningModule("Failed to establish VPN tunnel - protocol not connected or not initialized")
            return ""
        }
        if (!session.isDataState()) {
            logWarningModule("Failed to establish VPN tunnel - protocol not connected or not initialized")
            return ""
        }

        val tunnelIpFromSession = session.getIp() ?: "10.0.0.1"
        val gatewayIp = session.getGateway() ?: "10.0.0.1"
        val cfg = settings.configuration

        // 1. MTU — respect user override if 576 <= custom <= 9000, else keep
        // state value or fallback 1400.
        var effectiveMtu = 1400
        // Worked cases: mode "custom" with customMtu 1280 uses 1280. Mode "custom" with 500 logs
        // an error and takes session.mtu, or keeps 1400 if that is null. Any other mode also takes
        // session.mtu or 1400. The session value is not range-checked here.
        if (cfg.mtuMode == "custom" && cfg.customMtu in 576..9000) {
            effectiveMtu = cfg.customMtu
            logDebugWithMetadataModule("Using custom MTU", mapOf("mtu" to effectiveMtu))
        } else if (cfg.mtuMode == "custom") {
            logErrorWithMetadataModule("Custom MTU out of range, using OPENACK MTU", mapOf("custom_mtu" to cfg.customMtu))
            session.mtu?.let { effectiveMtu = it }
        } else {
            session.mtu?.let { effectiveMtu = it }
        }

        // Both session DNS values are read in every mode, but only the default branch below passes
        // them on.
        val dns1 = session.getDns1()
        val dns2 = session.getDns2()

        // 2. DNS servers — handle three modes:
        // - "server" (default): derived from the session's DNS servers
        // - "custom": user-configured DNS1/DNS2
        // - "disabled": no DNS servers fed to TUN
        val dnsServers = when (cfg.dnsMode) {
            "custom" -> {
                // Blank entries are dropped, so "custom" with both fields blank yields an empty
                // list, just like "disabled". With only DNS2 set, it becomes the single entry.
                val servers = buildList {
                    if (cfg.customDns1.isNotBlank()) add(cfg.customDns1)
                    if (cfg.customDns2.isNotBlank()) add(cfg.customDns2)
                }
                logDebugWithMetadataModule("Using custom DNS servers", mapOf("dns_servers" to servers.toString()))
                servers
            }
            "disabled" -> {
                logDebugModule("DNS disabled by user configuration")
                emptyList<String>()
            }
            else -> {
                // Any dnsMode other than "custom" or "disabled", including unrecognised strings,
                // lands here.
                getDnsServers(
                    { message -> logDebugModule(message) },
                    { message -> logWarningModule(message) },
                    dns1,
                    dns2,
                    dnsOptimizer,
                )
            }
        }

        // 3. Tunnel IP — prefer the IP configured on the server entry; fall
        // back to the session-assigned IP when missing/invalid.
        val cs = currentServer
        val configuredIp = cs?.configuredIp
        logDebugWithMetadataModule(
            "Checking IP priority logic",
            mapOf(
                "current_server_id" to (cs?.id() ?: "null"),
                "current_server_name" to (cs?.name() ?: "null"),
                "configured_ip" to (configuredIp ?: "null"),
                "configured_ip_is_null" to (configuredIp == null),
                "configured_ip_is_empty" to (configuredIp.isNullOrEmpty()),
                "openack_tunnel_ip" to tunnelIpFromSession,
            ),
        )

        val tunnelIp: String = if (!configuredIp.isNullOrEmpty()) {
            logDebugWithMetadataModule(
                "Configured IP exists, validating",
                mapOf(
                    "configured_ip" to configuredIp,
                    "is_valid_ipv4" to IpAddressUtils.isValidIpv4(configuredIp),
                ),
            )
            if (IpAddressUtils.isValidIpv4(configuredIp)) {
                logDebugWithMetadataModule(
                    "Using configured IP from serverlist for TUN interface",
                    mapOf(
                        "ip" to configuredIp,
                        "server_id" to (cs?.id() ?: "unknown"),
                        "priority" to "1_CONFIGURED",
                    ),
                )
                configuredIp
            } else {
                logErrorWithMetadataModule(
                    "Configured IP from serverlist is invalid, falling back to OPENACK IP",
                    mapOf(
                        "invalid_ip" to configuredIp,
                        "server_id" to (cs?.id() ?: "unknown"),
                        "fallback_to" to tunnelIpFromSession,
                    ),
                )
                if (IpAddressUtils.isValidIpv4(tunnelIpFromSession)) {
                    tunnelIpFromSession
                } else {
                    logWarningWithMetadataModule("OPENACK tunnel IP is also invalid", mapOf("invalid_ip" to tunnelIpFromSession))
                    // Nothing has been built or installed yet, so returning "" here leaves no
                    // resources to release.
                    return ""
                }
            }
        } else {
            logDebugWithMetadataModule(
                "No configured IP, using OPENACK IP",
                mapOf(
                    "configured_ip_null" to (configuredIp == null),
                    "configured_ip_empty" to configuredIp.isNullOrEmpty(),
                    "openack_ip" to tunnelIpFromSession,
                    "is_valid_ipv4" to IpAddressUtils.isValidIpv4(tunnelIpFromSession),
                ),
            )
            if (IpAddressUtils.isValidIpv4(tunnelIpFromSession)) {
                logDebugWithMetadataModule(
                    "Using tunnel IP from OPENACK for TUN interface",
                    mapOf(
                        "ip" to tunnelIpFromSession,
                        "priority" to "2_OPENACK",
                    ),
                )
                tunnelIpFromSession
            } else {
                logWarningWithMetadataModule("OPENACK tunnel IP is invalid", mapOf("invalid_ip" to tunnelIpFromSession))
                return ""
            }
        }

        // 4. Map the DNS servers for the tunnel.
        val mapped = mapServers(dnsServers)
        // mapServers returns more than the DNS list. Its host and port are passed to applySession
        // after TUN is installed.
        val finalDnsServers = mapped.dnsServers

        logDebugWithMetadataModule(
            "VPN tunnel configuration retrieved",
            mapOf(
                "tunnel_ip" to tunnelIp,
                "gateway_ip" to gatewayIp,
                "dns_servers" to finalDnsServers.joinToString(","),
                "mtu" to effectiveMtu,
            ),
        )

        // 5. Build VpnConfig.
        val mgr = vpnConfigFactory ?: run {
            logWarningModule("VPN interface manager not available")
            return ""
        }

        // Exclude the current server IP and the cached server IPs.
        val excludedServerIps = arrayListOf<String>().apply {
            // A null hostAddress exits establishTunnel with "" through this inline apply. When
            // present, the current server IP is always the first exclusion.
            val currentServerIp = addressProvider.currentAddress().hostAddress ?: return ""
            add(currentServerIp)
            this@establishTunnel.logInfoWithMetadataModule(
                "Added current server IP to exclusions",
                mapOf("ip" to currentServerIp),
            )
        }

        // 5.0 Exclude the relay ingress IPs.
        val currentRelayIps = exclusionList.entries()
        // Relay entries are resolved to ingress IPs through resolveHost. A resolution error is
        // logged and swallowed, so the exclusions gathered so far still go into the config.
        if (currentRelayIps.isNotEmpty()) {
            try {
                for (ip in resolveIngressIps(currentRelayIps) { host -> resolveHost(host) }) {
                    // `contains` keeps the list free of duplicates when a relay or cached IP
                    // equals the current server IP. This is a linear scan per added IP.
                    if (!excludedServerIps.contains(ip)) {
                        excludedServerIps.add(ip)
                    }
                }
            } catch (e: Exception) {
                logErrorWithMetadataModule("Failed to collect SR ingress exclusions", mapOf("error" to (e.message ?: "unknown")))
            }
        }

        try {
            // If the cache throws, only the current server and relay IPs are excluded, and tunnel
            // setup continues.
            val allServerIps = serverIpCache.cachedIps()
            for (ip in allServerIps) {
                if (!excludedServerIps.contains(ip)) {
                    excludedServerIps.add(ip)
                }
            }
            logDebugWithMetadataModule(
                "Added cached server IPs to exclusions",
                mapOf(
                    "cached_server_ips" to allServerIps.size,
                    "total_excluded_ips" to excludedServerIps.size,
                ),
            )
        } catch (e: Exception) {
            logErrorWithMetadataModule("Failed to get server list for exclusions, using current server only", mapOf("error" to (e.message ?: "unknown")))
        }

        // Apply routing config from Settings — mode + optional custom routes.
        val routingConfig = cfg
        // routingConfig is the same settings object as cfg, so mode, custom routes and parseRoutes
        // all come from one snapshot.
        val routingMode = routingConfig.mode
        val customRoutes = routingConfig.customRoutes

        logDebugWithMetadataModule(
            "Applying routing configuration to VPN",
            mapOf(
                "mode" to routingMode.value,
                "custom_routes_count" to customRoutes.size,
                "custom_routes" to customRoutes.toString(),
            ),
        )

        // Fall back to a placeholder host when the current server has no address.
        val configServerAddress = currentServer?.address()?.takeIf { it.isNotBlank() }
            ?: "server.placeholder"
        // Every property set inside this apply goes to the builder. The `this@establishTunnel`
        // qualifiers are there to make specific log calls target the controller explicitly.
        val builder = VpnConfigFactory.builder().apply {
            localAddress = tunnelIp
            logInfoModule("Set local IP: $tunnelIp")

            serverAddress = configServerAddress
            serverPort = addressProvider.port
            logInfoModule("Set server address: $configServerAddress")

            setDnsServers(finalDnsServers)
            mtu = effectiveMtu

            when (routingMode) {
                // Global mode assigns the property directly and replaces includedRoutes with the
                // factory defaults. It does not call applyIpFilterRules.
                RoutingMode.ALL -> {
                    this.routingMode = RoutingMode.ALL
                    includedRoutes.apply {
                        clear()
                        addAll(VpnConfigFactory.defaultRoutes)
                    }
                    logInfoModule("Configured for global routing")
                    this@establishTunnel.logDebugModule(
                        "Applied global routing mode (all traffic through VPN, no IP filter rules)",
                    )
                }
                RoutingMode.IPFILTER -> {
                    setRoutingMode(RoutingMode.IPFILTER)
                    applyIpFilterRules(this)
                    this@establishTunnel.logDebugModule("Applied IP filter routing mode (server-provided rules)")
                }
                RoutingMode.CUSTOM -> {
                    setRoutingMode(RoutingMode.CUSTOM)
                    applyIpFilterRules(this)
                    val parsedRoutes = routingConfig.parseRoutes()
                    parsedRoutes.forEach { route -> addRoute(route.prefixLength, route.destination) }
                    this@establishTunnel.logDebugWithMetadataModule(
                        "Applied custom routing mode",
                        mapOf(
                            "routes_applied" to parsedRoutes.size,
                            "routes" to parsedRoutes.map { it.toCidr() },
                            "with_ip_filter_base" to true,
                        ),
                    )
                }
            }

            // Exclude individual server IPs
            addServerExclusions(excludedServerIps)

            // Exclude local network ranges
            excludedRoutes.addAll(VpnConfigFactory.defaultExcludedRoutes)
            logInfoModule("Added local network exclusions")

            excludeLocalSubnet(appContext)
        }

        // A build result that is not a VpnConfig is treated like a failed build and returns "".
        val vpnConfig = builder.build() as? VpnConfig ?: run {
            logWarningModule("Failed to create VPN configuration")
            return ""
        }

        // 6. Install TUN.
        val installedTun = mgr.install(vpnConfig).getOrElse { error ->
            logWarningWithMetadataModule("Failed to establish VPN interface", mapOf("error" to (error.message ?: "unknown")))
            return ""
        }
        logDebugWithMetadataModule(
            "VPN interface established successfully",
            mapOf("interface_fd" to installedTun.fd, "local_ip" to tunnelIp),
        )
        // applySession runs only once TUN exists. It uses the host and port chosen by mapServers
        // together with the current IPv6 setting.
        applySession(mapped.host, mapped.port, getSettings().ipv6Enabled)

        // 7. Check that the UDP socket is protected from the VPN.
        if (!addressProvider.isProtected()) {
            logErrorModule("Failed to protect UDP socket - may cause routing loops")
        } else {
            logDebugModule("UDP socket protected successfully after VPN creation")
        }
        // tunInterface is stored before openTunnel. If opening the data flow fails, the block
        // below closes the interface and clears the field before returning "".
        tunInterface = installedTun

        // 8. Start the TUN data flow.
        val openResult = openTunnel(installedTun, addressProvider)
        openResult.onFailure { error ->
            logWarningWithMetadataModule("Failed to start TUN data flow", mapOf("error" to (error.message ?: "unknown")))
            installedTun.close()
            tunInterface = null
            return ""
        }

        // 9. Heartbeat — started after the data flow is up. Without a current
        // server it cannot start.
        val heartbeatServerSafe = currentServer
        if (heartbeatServerSafe == null) {
            logWarningWithMetadataModule(
                "CRITICAL: currentServer is null - heartbeat will NOT start",
                mapOf(
                    "timing" to "after_udp_receiver_ready",
                    "current_server_available" to false,
                    "protocol_handler_available" to (authSession != null),
                    "note" to "This is the root cause of missing heartbeat packets",
                ),
            )
        } else {
            val protocolStateHolder = session.state
            // The protocol state is read under its holder's lock to get a consistent snapshot.
            // Here it is used only in log metadata.
            val protocolState = synchronized(protocolStateHolder.lock) { protocolStateHolder.current }
            logDebugWithMetadataModule(
                "Starting heartbeat with protocol state check",
                mapOf(
                    "server_id" to heartbeatServerSafe.id(),
                    "timing" to "after_udp_receiver_ready",
                    "current_server_available" to true,
                    "protocol_handler_available" to (authSession != null),
                    "protocol_state" to protocolState.name,
                ),
            )

            startHeartbeat(addressProvider, heartbeatServerSafe)

            // The heartbeat field is read after startHeartbeat only to record whether a manager
            // exists and is running.
            val heartbeatManager = heartbeat
            logDebugWithMetadataModule(
                "Heartbeat started after UDP receiver initialization",
                mapOf(
                    "server_id" to heartbeatServerSafe.id(),
                    "heartbeat_manager_created" to (heartbeatManager != null),
                    "heartbeat_manager_running" to (heartbeatManager?.isRunning == true),
                    "protocol_state" to protocolState.name,
                ),
            )
        }

        logDebugWithMetadataModule(
            "VPN tunnel established successfully with integrated data flow",
            mapOf(
                "tunnel_ip" to tunnelIp,
                "interface_fd" to installedTun.fd,
                "data_flow_active" to dataFlowActive.get(),
                "heartbeat_started" to (heartbeat != null),
            ),
        )
        tunnelIp
    } catch (e: Exception) {
        // Any Exception ends here, which includes CancellationException when this suspend function
        // is cancelled. teardownDataFlow then releases whatever was created, and the caller
        // receives "".
        logWarningWithMetadataModule("Tunnel establishment exception", mapOf("error" to (e.message ?: "unknown")), e)
        teardownDataFlow()
        ""
    }
}
