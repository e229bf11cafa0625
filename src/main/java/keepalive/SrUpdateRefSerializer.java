package keepalive;

import b5.SerialDescriptor;
import d5.BooleanSerializer;
import d5.GeneratedSerializer;
import d5.PluginGeneratedSerialDescriptor;
import d5.StringSerializer;
import g4.Intrinsics;
import kotlinx.serialization.UnknownFieldException;
import z4.KSerializer;

/**
 * Serializer for SrUpdateRef. All three elements are optional, so any of them may be missing from
 * the input.
 */
public final class SrUpdateRefSerializer implements GeneratedSerializer {
    public static final SrUpdateRefSerializer INSTANCE = new SrUpdateRefSerializer();
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new PluginGeneratedSerialDescriptor("com.talvirel.unimobile.keepalive.SRUpdateRef", INSTANCE, 3);
        pluginGeneratedSerialDescriptor.addElement("updated", true);
        pluginGeneratedSerialDescriptor.addElement("version", true);
        pluginGeneratedSerialDescriptor.addElement("hash", true);
        descriptor = pluginGeneratedSerialDescriptor;
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final KSerializer[] childSerializers() {
        return new KSerializer[]{BooleanSerializer.INSTANCE, StringSerializer.INSTANCE, StringSerializer.INSTANCE};
    }

    @Override
    public final Object deserialize(c5.b_2 decoder) {
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = descriptor;
        c5.a_2 beginStructure = decoder.e(pluginGeneratedSerialDescriptor);
        boolean updated = false;
        String version = null;
        String hash = null;
        // Bit 1 marks updated as read, bit 2 version and bit 4 hash. SrUpdateRef's constructor
        // uses this mask to fall back to false or "" for whatever was not read.
        int seenFlags = 0;
        boolean reading = true;
        while (reading) {
            // -1 ends the loop. Any index other than 0 to 2 throws UnknownFieldException rather
            // than being skipped.
            int index = beginStructure.t(pluginGeneratedSerialDescriptor);
            if (index == -1) {
                reading = false;
            } else {
                if (index != 0) {
                    if (index != 1) {
                        if (index == 2) {
                            hash = beginStructure.C(pluginGeneratedSerialDescriptor, 2);
                            seenFlags |= 4;
                        } else {
                            throw new UnknownFieldException(index);
                        }
                    } else {
                        version = beginStructure.C(pluginGeneratedSerialDescriptor, 1);
                        seenFlags |= 2;
                    }
                } else {
                    updated = beginStructure.i(pluginGeneratedSerialDescriptor, 0);
                    seenFlags |= 1;
                }
            }
        }
        beginStructure.u(pluginGeneratedSerialDescriptor);
        return new SrUpdateRef(seenFlags, updated, version, hash);
    }

    @Override
    public final void serialize(f5.v_2 encoder, Object value) {
        SrUpdateRef self = (SrUpdateRef) value;
        Intrinsics.checkNotNullParameter(self, "value");
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = descriptor;
        f5.v_2 output = encoder.a(pluginGeneratedSerialDescriptor);
        // updated is written only when it is true or output.w returns true. A false value left out
        // here decodes back to false through the constructor default.
        boolean encodeUpdated = output.w(pluginGeneratedSerialDescriptor) || self.updated;
        boolean updated = self.updated;
        if (encodeUpdated) {
            output.c(pluginGeneratedSerialDescriptor, 0, updated);
        }
        // version and hash follow the same rule against "". An empty string that is omitted comes
        // back as "" on decode, so the result is equal to the original.
        if (output.w(pluginGeneratedSerialDescriptor) || !Intrinsics.areEqual(self.version, "")) {
            output.u(pluginGeneratedSerialDescriptor, 1, self.version);
        }
        if (output.w(pluginGeneratedSerialDescriptor) || !Intrinsics.areEqual(self.hash, "")) {
            output.u(pluginGeneratedSerialDescriptor, 2, self.hash);
        }
        output.v(pluginGeneratedSerialDescriptor);
    }
}
