/*
 * Passes each call's arguments unchanged to the logging function of the same level and shape, so
 * debug, info, warning and error can each be logged with or without a metadata map.
 */
package app.vpn2

import logging.logDebug
import logging.logDebugWithMetadata
import logging.logError
import logging.logErrorWithMetadata
import logging.logInfo
import logging.logInfoWithMetadata
import logging.logWarning
import logging.logWarningWithMetadata

// The tunnel steps' names for the app logger (logging.*), on any receiver.
internal fun Any.logDebugModule(message: String) = logDebug(message)
internal fun Any.logInfoModule(message: String) = logInfo(message)
internal fun Any.logWarningModule(message: String) = logWarning(message)
internal fun Any.logErrorModule(message: String) = logError(message)
internal fun Any.logDebugWithMetadataModule(message: String, metadata: Map<String, Any?>) = logDebugWithMetadata(message, metadata)
internal fun Any.logInfoWithMetadataModule(message: String, metadata: Map<String, Any?>) = logInfoWithMetadata(message, metadata)
internal fun Any.logErrorWithMetadataModule(message: String, metadata: Map<String, Any?>) = logErrorWithMetadata(message, metadata)
/**
 * Only the warning with metadata takes a throwable as well; it defaults to null and is passed on
 * with the message and map.
 */
internal fun Any.logWarningWithMetadataModule(message: String, metadata: Map<String, Any?>, e: Throwable? = null) =
    logWarningWithMetadata(message, metadata, e)
