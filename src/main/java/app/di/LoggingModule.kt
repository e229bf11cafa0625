package app.di

import app.typeface.TypefaceUtils
import org.koin.dsl.module

object LoggingModule {

    val module = module {
    }

    /**
     * Logs [event] at [level] ("info", "warn", "error" or "debug", case-insensitive),
     * writing null field values as "null". Unknown levels are logged as info.
     */
    fun log(level: String, event: String, extra: Map<String, Any?>) {
        // Only values are mapped; keys and entry count stay as given.
        val fields = extra.mapValues { it.value ?: "null" }
        when (level.lowercase()) {
            "info" -> TypefaceUtils.logInfoGlobal(event, fields)
            "warn" -> TypefaceUtils.logWarningGlobal(event, fields)
            "error" -> TypefaceUtils.logErrorGlobal(event, fields)
            "debug" -> TypefaceUtils.logDebugGlobal(event, fields)
            else -> TypefaceUtils.logInfoGlobal(event, fields)
        }
    }

}
