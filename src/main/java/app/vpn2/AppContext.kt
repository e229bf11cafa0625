package app.vpn2

import android.content.Context

/** The application context of the connection layer, one in Koin. */
class AppContext(val context: Context)
