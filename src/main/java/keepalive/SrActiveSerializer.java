/*
 * Serializes ActiveRouteKey as a structure of two required ints: group_id at index 0 and sr_id at
 * index 1. deserialize reads elements in whatever order the decoder returns them until -1, records
 * each in seenFlags, then builds ActiveRouteKey from the flags and values. serialize always writes
 * both ints.
 */
package keepalive;

import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.IntSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.KSerializer;

public final class SrActiveSerializer implements GeneratedSerializer<ActiveRouteKey> {
    public static final SrActiveSerializer INSTANCE = new SrActiveSerializer();
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new PluginGeneratedSerialDescriptor("com.talvirel.unimobile.keepalive.SrActive", INSTANCE, 2);
        // Both elements are declared non-optional (false), and their order fixes indices 0 and 1.
        pluginGeneratedSerialDescriptor.addElement("group_id", false);
        pluginGeneratedSerialDescriptor.addElement("sr_id", false);
        descriptor = pluginGeneratedSerialDescriptor;
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final KSerializer[] childSerializers() {
        IntSerializer intSerializer = IntSerializer.INSTANCE;
        return new KSerializer[]{intSerializer, intSerializer};
    }

    @Override
    public final ActiveRouteKey deserialize(kotlinx.serialization.encoding.Decoder decoder) {
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = descriptor;
        kotlinx.serialization.encoding.CompositeDecoder beginStructure = decoder.beginStructure(pluginGeneratedSerialDescriptor);
        boolean reading = true;
        // Bit 1 marks group_id as read and bit 2 marks sr_id. A complete input gives 3, and an
        // input with only sr_id gives 2.
        int seenFlags = 0;
        int groupId = 0;
        // Both ids default to 0, so seenFlags is the only record of whether a 0 came from the
        // input.
        int srId = 0;
        while (reading) {
            int index = beginStructure.decodeElementIndex(pluginGeneratedSerialDescriptor);
            if (index == -1) {
                reading = false;
            } else if (index != 0) {
                if (index == 1) {
                    srId = beginStructure.decodeIntElement(pluginGeneratedSerialDescriptor, 1);
                    seenFlags |= 2;
                } else {
                    // Any index other than 0 or 1 raises UnknownFieldException.
                    throw new UnknownFieldException(index);
                }
            } else {
                groupId = beginStructure.decodeIntElement(pluginGeneratedSerialDescriptor, 0);
                seenFlags |= 1;
            }
        }
        beginStructure.endStructure(pluginGeneratedSerialDescriptor);
        return new ActiveRouteKey(seenFlags, groupId, srId);
    }

    @Override
    public final void serialize(kotlinx.serialization.encoding.Encoder encoder, ActiveRouteKey value) {
        ActiveRouteKey self = (ActiveRouteKey) value;
        Intrinsics.checkNotNullParameter(self, "value");
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = descriptor;
        kotlinx.serialization.encoding.CompositeEncoder output = encoder.beginStructure(pluginGeneratedSerialDescriptor);
        // Written unconditionally, including 0 values, which matches the required declaration.
        output.encodeIntElement(pluginGeneratedSerialDescriptor, 0, self.groupId);
        output.encodeIntElement(pluginGeneratedSerialDescriptor, 1, self.srId);
        output.endStructure(pluginGeneratedSerialDescriptor);
    }
}
