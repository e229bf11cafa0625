package keepalive;

import java.util.Map;

/** One bucket as rendered: its epoch minute and its averaged values by path and metric. */
public final class BucketSample {
    public final long windowMinutes;
    public final Map values;

    public BucketSample(long windowMinutes, Map values) {
        this.windowMinutes = windowMinutes;
        this.values = values;
    }
}
