/*
 * Reloads the controller's server configuration from an encrypted file. It validates the file and
 * hashes its raw bytes. If the same domain and bytes were last applied, it skips the work;
 * otherwise it decrypts and applies them. lastServiceType, lastDomain and lastVersion serve as a
 * change cache shared with the controller. Every failure comes back as Result.failure, and all
 * failures except a failed apply also call clearServerList.
 */
package app.vpn.config

import app.typeface.TypefaceUtils
import crypto.ConfigDecryptor
import java.io.File
import kotlinx.coroutines.CoroutineScope
import validation.ConfigRepository

/**
 * The version argument is only logged and passed to decryption and applyConfiguration; it never
 * takes part in the change check.
 */
internal suspend fun VpnConfigController.ConfigReloadTask(
    scope: CoroutineScope,
    serviceType: String,
    domain: String,
    version: String,
    filePath: String,
): Result<Unit> {
    return try {
        // lastServiceType is set right after this, before validation, so it names the latest
        // request even when that request fails; only a failed apply sets it back to null.
        TypefaceUtils.logDebugWithMetadata(
            scope, "Received $serviceType reload request", mapOf(
                "domain" to domain,
                "version" to version,
                "file_path" to filePath,
                "service_type" to serviceType
            )
        )

        // Update the last server state
        lastServiceType = serviceType

        // Validate the config file
        val validationSuccess = ConfigRepository(context).isValidFile(filePath)
        if (!validationSuccess) {
            TypefaceUtils.logWarningWithMetadata(
                scope,
                "Configuration file validation failed",
                mapOf("file_path" to filePath),
                null
            )
            // A file that fails validation clears the current server list rather than keeping the
            // old one, and its hash with it. lastDomain is left as it was.
            clearServerList()
            return Result.failure(Exception("Configuration file validation failed"))
        }

        // Read the raw config file to hash its content
        val file = File(filePath)
        // These bytes are used only for hashing; decryption below reads the file again by its
        // path.
        val encrypted = file.readBytes()

        // Calculate hash of the encrypted content
        val contentHash = TypefaceUtils.sha256Hex(encrypted)

        // Check if content has actually changed
        if (lastDomain == domain && lastVersion == contentHash) {
            // Reached when both the domain and the raw-content hash match the last successful
            // apply. For example, the same file sent again as version 2 after version 1 is
            // skipped, because lastVersion holds a hash, not the version string.
            TypefaceUtils.logDebugWithMetadata(
                scope, "$serviceType content unchanged (hash match), skipping reload", mapOf(
                    "domain" to domain,
                    "content_hash" to "${contentHash.take(16)}...",
                    "version" to version
                )
            )
            return Result.success(Unit)
        }

        TypefaceUtils.logDebugWithMetadata(
            scope, "$serviceType content changed, proceeding with reload", mapOf(
                "domain" to domain,
                "old_hash" to "${lastVersion?.let { v -> v.take(16) } ?: "none"}...",
                "new_hash" to "${contentHash.take(16)}...",
                "version" to version
            )
        )

        // A null result is the decryption failure case: the list is cleared, while lastDomain and
        // lastVersion keep their old values.
        val configFile = ConfigDecryptor(context).decrypt(filePath, domain, serviceType, version)
        if (configFile == null) {
            TypefaceUtils.logWarningWithMetadata(
                scope, "Failed to decrypt configuration file", mapOf(
                    "domain" to domain, "version" to version, "file_path" to filePath
                ), null
            )
            clearServerList()
            return Result.failure(Exception("Failed to decrypt configuration file"))
        }

        TypefaceUtils.logInfoWithMetadata(
            scope, "Configuration file decrypted successfully", mapOf(
                "decrypted_length" to configFile.length
            )
        )

        // Apply the decrypted configuration
        val result = applyConfiguration(configFile, domain, version)

        if (result.isFailure) {
            // Reset cache on failure
            lastVersion = null
            lastServiceType = null

            val error = result.exceptionOrNull()
            TypefaceUtils.logWarningWithMetadata(
                scope, "Failed to update server list from configuration", mapOf(
                    "domain" to domain, "version" to version, "error" to (error?.message ?: "unknown")
                ), error
            )
            return Result.failure(error ?: Exception("Failed to update server list"))
        }

        // Commit hash and domain after successful application
        lastDomain = domain
        lastVersion = contentHash

        TypefaceUtils.logDebugWithMetadata(
            scope, "$serviceType reloaded successfully from configuration file", mapOf(
                "domain" to domain,
                "version" to version,
                "service_type" to serviceType,
                "content_hash" to "${contentHash.take(16)}..."
            )
        )
        Result.success(Unit)
    } catch (e: Exception) {
        // Any exception, for example from readBytes, clears the list just as the validation and
        // decryption failures do.
        clearServerList()
        TypefaceUtils.logWarningWithMetadata(
            scope, "Exception during $serviceType reload", mapOf(
                "domain" to domain,
                "version" to version,
                "file_path" to filePath,
                "service_type" to serviceType,
                "error" to (e.message ?: "unknown")
            ), e
        )
        Result.failure(e)
    }
}
