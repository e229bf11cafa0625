package keepalive;

import b5.SerialDescriptor;
import d5.GeneratedSerializer;
import d5.IntSerializer;
import d5.PluginGeneratedSerialDescriptor;
import g4.Intrinsics;
import kotlinx.serialization.UnknownFieldException;
import z4.KSerializer;

/**
 * Serializer for ActiveRouteKey. group_id and sr_id are both required ints.
 */
public final class SrActiveSerializer implements GeneratedSerializer {
    public static final SrActiveSerializer INSTANCE = new SrActiveSerializer();
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new PluginGeneratedSerialDescriptor("com.talvirel.unimobile.keepalive.SrActive", INSTANCE, 2);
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
    public final Object deserialize(c5.b_2 decoder) {
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = descriptor;
        c5.a_2 beginStructure = decoder.e(pluginGeneratedSerialDescriptor);
        boolean reading = true;
        // Bit 1 marks group_id as read and bit 2 marks sr_id. The mask is passed to
        // ActiveRouteKey's constructor together with the values.
        int seenFlags = 0;
        int groupId = 0;
        int srId = 0;
        while (reading) {
            int index = beginStructure.t(pluginGeneratedSerialDescriptor);
            if (index == -1) {
                reading = false;
            } else if (index != 0) {
                if (index == 1) {
                    srId = beginStructure.D(pluginGeneratedSerialDescriptor, 1);
                    seenFlags |= 2;
                } else {
                    // Only indexes 0 and 1 are valid. Anything else throws.
                    throw new UnknownFieldException(index);
                }
            } else {
                groupId = beginStructure.D(pluginGeneratedSerialDescriptor, 0);
                seenFlags |= 1;
            }
        }
        beginStructure.u(pluginGeneratedSerialDescriptor);
        return new ActiveRouteKey(seenFlags, groupId, srId);
    }

    @Override
    public final void serialize(f5.v_2 encoder, Object value) {
        ActiveRouteKey self = (ActiveRouteKey) value;
        Intrinsics.checkNotNullParameter(self, "value");
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = descriptor;
        f5.v_2 output = encoder.a(pluginGeneratedSerialDescriptor);
        // Both elements are required, so both are always written with no default check.
        output.l(0, self.groupId, pluginGeneratedSerialDescriptor);
        output.l(1, self.srId, pluginGeneratedSerialDescriptor);
        output.v(pluginGeneratedSerialDescriptor);
    }
}
