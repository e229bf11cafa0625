package app.vpn2

import android.content.Context

/** The application's Android context, as the VPN service's Koin module hands it to what it builds. */
class AppContext(val context: Context)
