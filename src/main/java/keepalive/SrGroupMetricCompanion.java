package keepalive;

public final class SrGroupMetricCompanion {
    /**
     * Always returns the single SrGroupMetricSerializer.INSTANCE; no new serializer is built.
     */
    public final z4.a_2 serializer() {
        return SrGroupMetricSerializer.INSTANCE;
    }
}
