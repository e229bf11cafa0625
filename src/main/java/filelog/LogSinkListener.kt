package filelog

import android.util.Log
import logging.Logger
import y2.LogEntry
import y2.LogFileManager

/** The log tree that queues every log call for the log file of [manager]. */
class LogSinkListener(private val manager: LogFileManager) : Logger(2) {

    override fun write(priority: Int, tag: String?, message: String, t: Throwable?) {
        val level = when (priority) {
            Log.VERBOSE -> "VERBOSE"
            Log.DEBUG -> "DEBUG"
            Log.INFO -> "INFO"
            Log.WARN -> "WARN"
            else -> "ERROR"
        }
        val text = if (t == null) message else "$message - Error: ${t.message ?: t.javaClass.name}"
        manager.enqueue(LogEntry(System.currentTimeMillis(), level, tag ?: "App", text))
    }
}
