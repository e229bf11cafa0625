package telemetry

/** One SR probe: the full-path report it brought, if any, and the probed route (group id, SR id), if any. */
data class ProbeResponse(
    val report: PathReport?,
    val sample: Pair<Int, Int>?,
)
