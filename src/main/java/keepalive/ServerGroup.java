package keepalive;

import java.util.ArrayList;

/** Collects the SR routes of one group while a snapshot is built. */
public final class ServerGroup {
    public final int groupId;
    public final ArrayList<SrEntryMetricTs> entries = new ArrayList<>();

    public ServerGroup(int groupId) {
        this.groupId = groupId;
    }
}
