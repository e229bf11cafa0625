package vpn.state;

/** A connection through an SR group: the group, the SR entry used, and the group's name. */
public final class OperationGroup extends ConnectionMode {
    public final int srGroupId;
    public final int srId;
    public final String groupName;

    public OperationGroup(int srGroupId, int srId, String groupName) {
        this.srGroupId = srGroupId;
        this.srId = srId;
        this.groupName = groupName;
    }

    @Override
    public String toString() {
        return "OperationGroup(srGroupId=" + srGroupId + ", srId=" + srId + ", groupName=" + groupName + ")";
    }
}
