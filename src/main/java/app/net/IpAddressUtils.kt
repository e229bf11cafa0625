package app.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import java.net.Inet4Address

/** IPv4 text checks and the device's physical (non-VPN) network: its interface, address and subnet. */
object IpAddressUtils {
    @JvmField val instance: IpAddressUtils = this

    @JvmStatic
    fun isValidIpv4(address: String?): Boolean {
        val parts = address?.split(".") ?: return false
        return parts.size == 4 && parts.all { p -> p.isNotEmpty() && p.length <= 3 && p.all { it.isDigit() } && p.toInt() <= 255 }
    }

    // The interface name and IPv4 address of the physical network, "unknown" where there is none.
    @JvmStatic
    fun getPhysicalInterface(context: Context): Pair<String, String> {
        val props = physicalLink(context)
        val ipv4 = props?.linkAddresses?.firstOrNull { it.address is Inet4Address }
        return Pair(props?.interfaceName ?: "unknown", ipv4?.address?.hostAddress ?: "unknown")
    }

    // The physical network's IPv4 subnet as (network address, prefix length).
    fun getLocalSubnet(context: Context): Pair<String, Int>? {
        val link = physicalLink(context)?.linkAddresses?.firstOrNull { it.address is Inet4Address } ?: return null
        val bytes = link.address.address
        for (i in bytes.indices) {
            val keep = (link.prefixLength - i * 8).coerceIn(0, 8)
            bytes[i] = (bytes[i].toInt() and (0xFF shl (8 - keep))).toByte()
        }
        return Pair(Inet4Address.getByAddress(bytes).hostAddress!!, link.prefixLength)
    }

    private fun physicalLink(context: Context): LinkProperties? {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
        val network = cm.allNetworks.firstOrNull {
            cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) != true
        } ?: return null
        return cm.getLinkProperties(network)
    }
}
