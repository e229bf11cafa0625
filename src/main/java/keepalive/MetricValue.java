/*
 * Mutable holder of an averaged metric. valid marks whether value was actually computed or is the
 * default 0.
 */
package keepalive;

public final class MetricValue {
    public int value;
    public boolean valid;
}
