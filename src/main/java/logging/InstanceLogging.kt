package logging

import app.typeface.TypefaceUtils

// The same log calls with the instance given first, as the TUN reader writes them.
fun logDebug(instance: Any, message: String) = TypefaceUtils.logDebug(instance, message)
fun logErrorMetadata(instance: Any, message: String, metadata: Map<String, Any?>) =
    TypefaceUtils.logErrorMetadata(instance, message, metadata)
fun logWarningMetadata(instance: Any, message: String, metadata: Map<String, Any?>) =
    TypefaceUtils.logWarningMetadata(instance, message, metadata)
fun logWarningWithMetadata(instance: Any, message: String, metadata: Map<String, Any?>, e: Throwable?) =
    TypefaceUtils.logWarningWithMetadata(instance, message, metadata, e)
