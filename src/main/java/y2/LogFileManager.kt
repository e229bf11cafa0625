/*
 * Buffers log entries in memory and writes them in batches to a rotating file under the app's
 * external files directory. Callers enqueue entries, which also signals a conflated channel; a
 * consumer waits on awaitEntries and then calls flushPending, which drains the queue fifty entries
 * at a time under a mutex. flushPending writes only when enabled is true and logFile has been set,
 * for example from createLogFile; otherwise polled entries are still removed from the queue. The
 * remaining methods export existing files as JSON or text, prune older log files and create
 * uniquely named new ones.
 */
package y2

import android.content.Context
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import kotlinx.coroutines.channels.Channel
import logging.logDebug
import logging.logDebugWithMetadata
import logging.logError
import logging.logInfo

class LogFileManager(private val context: Context) {
    companion object cache {
        @Volatile
        private var instance: LogFileManager? = null

        /**
         * Double-checked locking on the volatile field builds one instance, holding the
         * application context rather than whatever context the caller passed.
         */
        fun getInstance(context: Context): LogFileManager =
            instance ?: synchronized(this) { instance ?: LogFileManager(context.applicationContext).also { instance = it } }

        /** Stops the write and flush tasks and forgets the instance (the end of an emulated process). */
        fun shutdown() = synchronized(this) {
            // Cancelling the scope cancels every coroutine launched in it, and clearing enabled
            // stops any batch still running from writing.
            instance?.run { enabled = false; scope.cancel() }
            instance = null
        }
    }

    // Settings
    @JvmField var enabled = false

    // File management
    val logDirectory by lazy {
        // Resolved and created on first access only.
        File(context.getExternalFilesDir(null), "logs").apply {
            if (!exists()) mkdirs()
        }
    }

    /**
     * Current write target; flushPending swaps it for a fresh file when the size limit is
     * exceeded.
     */
    @JvmField var logFile: File? = null

    // Async coroutine scope for logging operations
    @JvmField val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Thread safety
    private val flushMutex = Mutex()

    // Jobs
    @JvmField var writeJob: Job? = null
    @JvmField var flushJob: Job? = null

    // Queue for pending log entries
    private val pendingLogs = ConcurrentLinkedDeque<LogEntry>()
    /**
     * Conflated, so several enqueues before one receive collapse into a single wake-up; the flush
     * that follows drains everything queued anyway.
     */
    private val arrivals = Channel<Unit>(Channel.CONFLATED)

    /** Queues an entry for the write task. */
    fun enqueue(entry: LogEntry) {
        // The entry is added before signalling so a woken reader always finds it in the queue.
        pendingLogs.add(entry)
        arrivals.trySend(Unit)
    }

    /** Suspends until an entry was queued since the last call. */
    suspend fun awaitEntries() = arrivals.receive()

    // Date formatters for log file names and timestamps
    private val fileDateFormat = ThreadLocal.withInitial { SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault()) }
    /**
     * Per-thread instances because SimpleDateFormat keeps mutable state and IO dispatcher threads
     * change between calls.
     */
    private val lineDateFormat = ThreadLocal.withInitial { SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()) }

    /**
     * The mutex serializes flushes so two callers cannot interleave batches or rotate the file
     * twice; for example, 120 queued entries drain as batches of 50, 50 and 20.
     */
    suspend fun flushPending() = flushMutex.withLock {
        while (pendingLogs.isNotEmpty()) {
            val count = withContext(Dispatchers.IO) {
                val batch = mutableListOf<LogEntry>()
                try {
                    // The size is read once; poll can still return null if the queue shrank
                    // meanwhile, which just yields a smaller batch.
                    repeat(minOf(50, pendingLogs.size)) {
                        pendingLogs.poll()?.let { batch.add(it) }
                    }
                    if (batch.isNotEmpty() && enabled) {
                        try {
                            logFile?.let { file ->
                                if (file.length() > 10 * 1024 * 1024) { // 10MB limit
                                    file.delete()
                                    logFile = createLogFile()
                                }

                                // Reads the field again, so after rotation the batch goes to the
                                // new file; the stream is opened in append mode for each batch.
                                val stream = FileOutputStream(logFile!!, true)
                                val writer = OutputStreamWriter(stream, Charsets.UTF_8)
                                // Closing the buffered writer closes the writer and file stream
                                // beneath it.
                                BufferedWriter(writer, 8192).use { bufferedWriter ->
                                    batch.forEach { entry ->
                                        bufferedWriter.write(formatEntry(entry))
                                        bufferedWriter.newLine()
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // A failed write is only logged; the batch still counts as processed
                            // and is not queued again.
                            logError("Failed to write logs to file", e)
                        }
                    }
                    batch.size
                } catch (e: Exception) {
                    logError("Error flushing pending logs", e)
                    // Only failures outside the file write put the batch back at the head, so it
                    // is retried first.
                    if (batch.isNotEmpty()) prependEntries(batch)
                    0
                }
            }
            // A zero count ends the loop, so a persistent failure cannot spin on the same entries
            // forever.
            if (count == 0) break
        }
    }

    fun exportAsJson(logFiles: Array<File>, outputFile: File) {
        try {
            val allEntries = mutableListOf<Map<String, String>>()
            logFiles.forEach { file ->
                file.readLines().forEach { line ->
                    parseLogLine(line)?.let { entry ->
                        allEntries.add(entry)
                    }
                }
            }

            // Each map becomes a JSON object; every listed file is read fully into memory first.
            val jsonArray = JSONArray(allEntries)
            val jsonContent = jsonArray.toString(2)

            outputFile.writeText(jsonContent)

            logDebugWithMetadata(
                "JSON export completed",
                mapOf("entries" to allEntries.size)
            )

        } catch (e: Exception) {
            logError("Failed to export logs as JSON", e)
            // Rethrown after logging so the caller learns the export failed.
            throw e
        }
    }

    fun exportAsText(logFiles: Array<File>, outputFile: File) {
        try {
            outputFile.bufferedWriter().use { writer ->
                logFiles.forEach { file ->
                    writer.appendLine("=== ${file.name} ===")
                    file.readLines().forEach { line ->
                        writer.appendLine(line)
                    }
                    writer.appendLine()
                }
            }

            logDebug("Text export completed")

        } catch (e: Exception) {
            logError("Failed to export logs as text", e)
            throw e
        }
    }

    private fun formatEntry(entry: LogEntry): String {
        val timestamp = lineDateFormat.get()?.format(Date(entry.timestamp)) ?: "unknown"
        // padEnd pads but never truncates, so longer priorities or tags push later columns right.
        val level = entry.priority.padEnd(5)
        val tag = entry.tag.padEnd(20)

        return "[$timestamp] $level [$tag] ${entry.message}"
    }

    private fun prependEntries(entries: List<LogEntry>) {
        // Added in reverse so the first entry ends up at the head, keeping the original order.
        entries.asReversed().forEach { pendingLogs.addFirst(it) }
    }

    private fun parseLogLine(line: String): Map<String, String>? {
        return try {
            // [timestamp] LEVEL [module] message
            val regex = Regex("^\\[([^\\]]+)\\]\\s+(\\w+)\\s+\\[([^\\]]+)\\]\\s+(.+)$")
            val match = regex.find(line)
            if (match != null) {
                val (timestamp, level, tag, message) = match.destructured
                val errorIndex = message.indexOf(" - Error: ")
                val cleanMessage = if (errorIndex != -1) message.substring(0, errorIndex) else message
                // Skips the ten characters of the " - Error: " marker.
                val errorPart = if (errorIndex != -1) message.substring(errorIndex + 10) else null

                mutableMapOf(
                    "timestamp" to timestamp,
                    "level" to level.trim().lowercase(),
                    "module" to tag.trim(),
                    "message" to cleanMessage
                ).apply {
                    if (errorPart != null) {
                        put("error", errorPart)
                    }
                }
            } else {
                // Lines that do not match, such as the text export's file headers, become info
                // entries stamped with the current time.
                mapOf(
                    "timestamp" to SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(Date()),
                    "level" to "info",
                    "module" to "unknown",
                    "message" to line
                )
            }
        } catch (e: Exception) {
            logError("Failed to parse log line: $line", e)
            null
        }
    }

    fun deleteOldLogs() {
        try {
            // Newest first, so dropping the first five leaves only the older files; a failed
            // directory listing returns null and ends the method.
            val logFiles = logDirectory.listFiles { file ->
                file.name.startsWith("applog_") && file.name.endsWith(".log")
            }?.sortedByDescending { it.lastModified() } ?: return

            if (logFiles.size > 5) {
                val filesToDelete = logFiles.drop(5)
                filesToDelete.forEach { file ->
                    if (file.delete()) {
                        logInfo("Deleted old log file: ${file.name}")
                    }
                }
            }
        } catch (e: Exception) {
            logError("Failed to cleanup old log files", e)
        }
    }

    fun createLogFile(): File {
        val timestamp = fileDateFormat.get()?.format(Date()) ?: "unknown"
        val baseName = "applog_$timestamp"
        var counter = 0
        var file: File

        // Adds -1, -2 and so on until the name is unused, for files created within the same
        // second.
        do {
            val suffix = if (counter == 0) "" else "-$counter"
            file = File(logDirectory, "$baseName$suffix.log")
            counter++
        } while (file.exists())

        // createNewFile returns false if the file appeared after the exists check.
        if (!file.createNewFile()) {
            throw IOException("Failed to create log file: ${file.absolutePath}")
        }

        return file
    }
}
