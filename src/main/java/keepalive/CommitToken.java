package keepalive;

/** What a snapshot covered: the tracker generation and the highest closed-bucket sequence. */
public final class CommitToken {
    public final long generation;
    public final long seq;

    public CommitToken(long generation, long seq) {
        this.generation = generation;
        this.seq = seq;
    }
}
