package provider

import com.talvirel.unimobile.vpn.MobileVpnService

/** Gives the keepalive engine the VPN service it reads the connection from. */
class VpnProvider(val service: MobileVpnService)
