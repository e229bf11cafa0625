package com.talvirel.unimobile.vpn

import android.content.Context

/** Where the VPN consent stands, as the service last checked it. */
sealed class PermissionStatus
object PermissionUnknown : PermissionStatus()
object PermissionGranted : PermissionStatus()
object PermissionDenied : PermissionStatus()
class PermissionFailure(val message: String, val isRecoverable: Boolean) : PermissionStatus()

/** The context the notification texts are read from. */
class NotificationStrings(val context: Context)
