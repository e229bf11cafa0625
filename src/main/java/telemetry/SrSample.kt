package telemetry

/** One SR route's measured latency. */
data class SrSample(
    val groupId: Int,
    val srId: Int,
    val value: Int,
)
