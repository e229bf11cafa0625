package com.talvirel.unimobile.infrastructure.error

import app.typeface.TypefaceUtils

/**
 * Reports VPN errors to the log: the error's type, code, category, severity, raw and localized
 * message, and the caller's context. One instance is registered in Koin.
 */
class ErrorHandler {

    fun report(error: VPNServiceError, context: Map<String, Any?> = emptyMap()) {
        val code = error.getErrorCode()
        val metadata = linkedMapOf<String, Any?>(
            "type" to error.getErrorName(),
            "error_code" to code.code,
            "error_category" to code.category,
            "error_severity" to code.severity.name,
            "message" to error.errorMessage,
            "localized_message" to VPNServiceError.localizeMessage(error)
        )
        metadata.putAll(context)
        TypefaceUtils.logErrorWithMetadata(this, "VPN error reported", metadata, null)
    }
}
