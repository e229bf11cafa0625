package keepalive;

import java.util.Comparator;

/** Orders SR paths by the given comparator, then by SR id. */
public final class SrPathComparator implements Comparator<PathKey> {
    private final Comparator<PathKey> first;

    public SrPathComparator(Comparator<PathKey> first) {
        this.first = first;
    }

    @Override
    public int compare(PathKey a, PathKey b) {
        int c = first.compare(a, b);
        return c != 0 ? c : Integer.compare(a.srId, b.srId);
    }
}
