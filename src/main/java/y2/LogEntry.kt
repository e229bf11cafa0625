package y2

/** One log line waiting in [LogFileManager]'s queue; [priority] is the level name written to the file. */
data class LogEntry(val timestamp: Long, val priority: String, val tag: String, val message: String)
