package telemetry

/** A full-path measurement of one SR route: round trip, lost packets, and when it was taken. */
data class PathReport(
    val rtt: UInt,
    val lost: Int,
    val groupId: Int,
    val srId: Int,
    val timestamp: Long,
)
