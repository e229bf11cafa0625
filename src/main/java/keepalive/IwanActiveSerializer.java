package keepalive;

import b5.SerialDescriptor;
import d5.GeneratedSerializer;
import d5.IntSerializer;
import d5.PluginGeneratedSerialDescriptor;
import g4.Intrinsics;
import kotlinx.serialization.UnknownFieldException;
import z4.KSerializer;

/**
 * Serializer for ActiveRoute, which has the single required int server_id.
 */
public final class IwanActiveSerializer implements GeneratedSerializer {
    public static final IwanActiveSerializer INSTANCE = new IwanActiveSerializer();
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new PluginGeneratedSerialDescriptor("com.talvirel.unimobile.keepalive.IwanActive", INSTANCE, 1);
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
    public final Object deserialize(c5.b_2 decoder) {
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = descriptor;
        c5.a_2 beginStructure = decoder.e(pluginGeneratedSerialDescriptor);
        boolean reading = true;
        int seenFlags = 0;
        int serverId = 0;
        while (reading) {
            int index = beginStructure.t(pluginGeneratedSerialDescriptor);
            if (index == -1) {
                reading = false;
            } else if (index == 0) {
                serverId = beginStructure.D(pluginGeneratedSerialDescriptor, 0);
                // Assigned rather than OR-ed because there is only one element. A repeated
                // server_id keeps the last value.
                seenFlags = 1;
            } else {
                // Any index other than 0 throws UnknownFieldException.
                throw new UnknownFieldException(index);
            }
        }
        beginStructure.u(pluginGeneratedSerialDescriptor);
        return new ActiveRoute(seenFlags, serverId);
    }

    @Override
    public final void serialize(f5.v_2 encoder, Object value) {
        ActiveRoute self = (ActiveRoute) value;
        Intrinsics.checkNotNullParameter(self, "value");
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = descriptor;
        f5.v_2 output = encoder.a(pluginGeneratedSerialDescriptor);
        // server_id is required, so it is always written.
        output.l(0, self.serverId, pluginGeneratedSerialDescriptor);
        output.v(pluginGeneratedSerialDescriptor);
    }
}
