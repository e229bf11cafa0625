package keepalive;

import b5.SerialDescriptor;
import d5.GeneratedSerializer;
import d5.PluginGeneratedSerialDescriptor;
import d5.StringSerializer;
import g4.Intrinsics;
import kotlinx.serialization.UnknownFieldException;
import z4.KSerializer;

/**
 * action is a required element and reason is optional. Decoding reports a missing action through
 * DeviceBindingAction's constructor.
 */
public final class DeviceBindingActionSerializer implements GeneratedSerializer {
    public static final DeviceBindingActionSerializer INSTANCE = new DeviceBindingActionSerializer();
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new PluginGeneratedSerialDescriptor("com.talvirel.unimobile.keepalive.DeviceBindingAction", INSTANCE, 2);
        pluginGeneratedSerialDescriptor.addElement("action", false);
        pluginGeneratedSerialDescriptor.addElement("reason", true);
        descriptor = pluginGeneratedSerialDescriptor;
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final KSerializer[] childSerializers() {
        StringSerializer stringSerializer = StringSerializer.INSTANCE;
        return new KSerializer[]{stringSerializer, a.a_2.h0(stringSerializer)};
    }

    @Override
    public final Object deserialize(c5.b_2 decoder) {
        String action = null;
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = descriptor;
        c5.a_2 beginStructure = decoder.e(pluginGeneratedSerialDescriptor);
        boolean reading = true;
        String reason = null;
        // Bit 1 marks action as read and bit 2 marks reason. The mask is checked by
        // DeviceBindingAction's constructor.
        int seenFlags = 0;
        while (reading) {
            int index = beginStructure.t(pluginGeneratedSerialDescriptor);
            if (index == -1) {
                reading = false;
            } else if (index != 0) {
                if (index == 1) {
                    // reason may legitimately be null. It is read through f with the nullable
                    // string serializer instead of C.
                    reason = (String) beginStructure.f(pluginGeneratedSerialDescriptor, 1, StringSerializer.INSTANCE, reason);
                    seenFlags |= 2;
                } else {
                    // Only indexes 0 and 1 exist. Any other index throws.
                    throw new UnknownFieldException(index);
                }
            } else {
                action = beginStructure.C(pluginGeneratedSerialDescriptor, 0);
                seenFlags |= 1;
            }
        }
        beginStructure.u(pluginGeneratedSerialDescriptor);
        return new DeviceBindingAction(seenFlags, action, reason);
    }

    @Override
    public final void serialize(f5.v_2 encoder, Object value) {
        DeviceBindingAction self = (DeviceBindingAction) value;
        Intrinsics.checkNotNullParameter(self, "value");
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = descriptor;
        f5.v_2 output = encoder.a(pluginGeneratedSerialDescriptor);
        // action is required, so it is written unconditionally.
        output.u(pluginGeneratedSerialDescriptor, 0, self.action);
        // A null reason is omitted unless output.w returns true. When it is absent, the
        // constructor restores it to null.
        if (output.w(pluginGeneratedSerialDescriptor) || self.reason != null) {
            output.p(pluginGeneratedSerialDescriptor, 1, StringSerializer.INSTANCE, self.reason);
        }
        output.v(pluginGeneratedSerialDescriptor);
    }
}
