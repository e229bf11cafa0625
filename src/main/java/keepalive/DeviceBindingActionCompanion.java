/*
 * Returns the single shared DeviceBindingActionSerializer instance, the serializer for
 * DeviceBindingAction values.
 */
package keepalive;

import kotlinx.serialization.KSerializer;

public final class DeviceBindingActionCompanion {
    public final kotlinx.serialization.KSerializer<DeviceBindingAction> serializer() {
        return DeviceBindingActionSerializer.INSTANCE;
    }
}
