package filelog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import y2.LogFileManager

/** Prunes old log files, then writes queued entries to the log file as they arrive. */
class WriteTask(private val manager: LogFileManager) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        manager.deleteOldLogs()
        while (true) {
            manager.flushPending()
            manager.awaitEntries()
        }
    }
}

/** Flushes the queue every few seconds, so entries a failed write put back are written later. */
class FlushTask(private val manager: LogFileManager) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (true) {
            delay(5_000)
            manager.flushPending()
        }
    }
}
