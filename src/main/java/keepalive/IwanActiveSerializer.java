/*
 * Serializes ActiveRoute as a structure with one required int element, server_id. deserialize
 * reads elements until the decoder reports -1, sets seenFlags to 1 once server_id is read, and
 * passes the flags and the value to the ActiveRoute constructor. serialize always writes serverId.
 */
package keepalive;

import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.IntSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.KSerializer;

public final class IwanActiveSerializer implements GeneratedSerializer<ActiveRoute> {
    public static final IwanActiveSerializer INSTANCE = new IwanActiveSerializer();
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new PluginGeneratedSerialDescriptor("com.talvirel.unimobile.keepalive.IwanActive", INSTANCE, 1);
        // false declares server_id as not optional. serialize writes it unconditionally.
        pluginGeneratedSerialDescriptor.addElement("server_id", false);
        descriptor = pluginGeneratedSerialDescriptor;
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final KSerializer[] childSerializers() {
        return new KSerializer[]{IntSerializer.INSTANCE};
    }

    @Override
    public final ActiveRoute deserialize(kotlinx.serialization.encoding.Decoder decoder) {
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = descriptor;
        kotlinx.serialization.encoding.CompositeDecoder beginStructure = decoder.beginStructure(pluginGeneratedSerialDescriptor);
        boolean reading = true;
        int seenFlags = 0;
        // Both a missing server_id and an explicit 0 leave serverId at 0. Only seenFlags staying 0
        // tells the two cases apart.
        int serverId = 0;
        while (reading) {
            int index = beginStructure.decodeElementIndex(pluginGeneratedSerialDescriptor);
            if (index == -1) {
                reading = false;
            } else if (index == 0) {
                serverId = beginStructure.decodeIntElement(pluginGeneratedSerialDescriptor, 0);
                // With a single element, plain assignment is enough. A repeated server_id keeps
                // the last value decoded.
                seenFlags = 1;
            } else {
                // Only index 0 is declared, so any other index is an unknown field.
                throw new UnknownFieldException(index);
            }
        }
        beginStructure.endStructure(pluginGeneratedSerialDescriptor);
        return new ActiveRoute(seenFlags, serverId);
    }

    @Override
    public final void serialize(kotlinx.serialization.encoding.Encoder encoder, ActiveRoute value) {
        ActiveRoute self = (ActiveRoute) value;
        Intrinsics.checkNotNullParameter(self, "value");
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = descriptor;
        kotlinx.serialization.encoding.CompositeEncoder output = encoder.beginStructure(pluginGeneratedSerialDescriptor);
        // There is no default check here, so the value is emitted even when it is 0.
        output.encodeIntElement(pluginGeneratedSerialDescriptor, 0, self.serverId);
        output.endStructure(pluginGeneratedSerialDescriptor);
    }
}
