/*
 * Continues a protocol start by handing the input to bootstrapRuntime.
 */
package app.vpn2

import app.vpn2.VpnConnectionController

internal suspend fun VpnConnectionController.protocolStartContinuation(input: ProtocolInput): Any? = bootstrapRuntime(input)
