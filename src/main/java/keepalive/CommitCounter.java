package keepalive;

/** A running sum ({@code generation}) and count ({@code seq}) of one metric in one bucket. */
public final class CommitCounter {
    public long generation;
    public long seq;
}
