package ordering;

import java.util.Comparator;

import keepalive.PathKey;

/** Orders paths by one of their ids: 5 by IWAN server id, 6 by SR group id. */
public final class IndexedComparator implements Comparator<PathKey> {
    private final int index;

    public IndexedComparator(int index) {
        this.index = index;
    }

    @Override
    public int compare(PathKey a, PathKey b) {
        switch (index) {
            case 5:
                return Integer.compare(a.serverId, b.serverId);
            case 6:
                return Integer.compare(a.groupId, b.groupId);
            default:
                throw new IllegalStateException("unknown comparator " + index);
        }
    }
}
