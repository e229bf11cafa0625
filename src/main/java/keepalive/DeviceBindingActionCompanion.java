package keepalive;

import z4.KSerializer;

public final class DeviceBindingActionCompanion {
    /**
     * Returns the single DeviceBindingActionSerializer instance for DeviceBindingAction.
     */
    public final KSerializer serializer() {
        return DeviceBindingActionSerializer.INSTANCE;
    }
}
