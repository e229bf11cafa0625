/*
 * Converts DeviceBindingAction to and from kotlinx.serialization's structured form using a
 * two-element descriptor: action at index 0, which is required, and reason at index 1, which is
 * optional and nullable. deserialize loops over element indices until -1, records each read in
 * seenFlags, and hands the flags to the DeviceBindingAction constructor, which enforces the
 * required field and fills defaults. serialize always writes action and writes reason only when it
 * is non-null or the encoder asks for defaults.
 */
package keepalive;

import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.StringSerializer;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.KSerializer;

public final class DeviceBindingActionSerializer implements GeneratedSerializer<DeviceBindingAction> {
    public static final DeviceBindingActionSerializer INSTANCE = new DeviceBindingActionSerializer();
    /**
     * Built once in the static block and shared by decoding, encoding and the missing-field check
     * in the DeviceBindingAction constructor.
     */
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new PluginGeneratedSerialDescriptor("com.talvirel.unimobile.keepalive.DeviceBindingAction", INSTANCE, 2);
        // false marks action as not optional and true marks reason as optional. The order of these
        // calls fixes the indices 0 and 1 used below.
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
        // Listed in element-index order: a plain string serializer for action, then a nullable
        // string serializer for reason.
        return new KSerializer[]{stringSerializer, kotlinx.serialization.builtins.BuiltinSerializersKt.getNullable(stringSerializer)};
    }

    @Override
    public final DeviceBindingAction deserialize(kotlinx.serialization.encoding.Decoder decoder) {
        String action = null;
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = descriptor;
        kotlinx.serialization.encoding.CompositeDecoder beginStructure = decoder.beginStructure(pluginGeneratedSerialDescriptor);
        boolean reading = true;
        String reason = null;
        // Bit 1 is set when action is read and bit 2 when reason is read. For example, input
        // holding only action yields 1, and input holding both yields 3.
        int seenFlags = 0;
        while (reading) {
            int index = beginStructure.decodeElementIndex(pluginGeneratedSerialDescriptor);
            // -1 is the decoder's end-of-structure value (CompositeDecoder.DECODE_DONE).
            if (index == -1) {
                reading = false;
            } else if (index != 0) {
                if (index == 1) {
                    // reason may legitimately be null. It is read through decodeNullableSerializableElement
                    // with the string serializer instead of decodeStringElement.
                    reason = (String) beginStructure.decodeNullableSerializableElement(pluginGeneratedSerialDescriptor, 1, StringSerializer.INSTANCE, reason);
                    seenFlags |= 2;
                } else {
                    // Any index beyond the two declared elements is rejected rather than skipped.
                    throw new UnknownFieldException(index);
                }
            } else {
                action = beginStructure.decodeStringElement(pluginGeneratedSerialDescriptor, 0);
                seenFlags |= 1;
            }
        }
        // The structure is closed before the object is built, so the decoder has consumed the
        // whole element.
        beginStructure.endStructure(pluginGeneratedSerialDescriptor);
        // If action is missing, this constructor throws, so deserialize never returns an instance
        // without it.
        return new DeviceBindingAction(seenFlags, action, reason);
    }

    @Override
    public final void serialize(kotlinx.serialization.encoding.Encoder encoder, DeviceBindingAction value) {
        DeviceBindingAction self = (DeviceBindingAction) value;
        Intrinsics.checkNotNullParameter(self, "value");
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = descriptor;
        kotlinx.serialization.encoding.CompositeEncoder output = encoder.beginStructure(pluginGeneratedSerialDescriptor);
        output.encodeStringElement(pluginGeneratedSerialDescriptor, 0, self.action);
        // A null reason is omitted unless shouldEncodeElementDefault returns true. When it is absent, the
        // constructor restores it to null.
        if (output.shouldEncodeElementDefault(pluginGeneratedSerialDescriptor, 1) || self.reason != null) {
            output.encodeNullableSerializableElement(pluginGeneratedSerialDescriptor, 1, StringSerializer.INSTANCE, self.reason);
        }
        output.endStructure(pluginGeneratedSerialDescriptor);
    }
}
