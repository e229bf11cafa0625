package keepalive;

/** A running sum and count of one metric in one bucket. */
public final class CommitCounter {
    public long sum;
    public long count;
}
