/*
 * Serializes SrUpdateRef as a structure of three optional elements: updated (boolean) at index 0,
 * then version at index 1 and hash at index 2, both strings. deserialize reads elements until the
 * decoder returns -1, sets bits 1, 2 and 4 as each one arrives, and lets the SrUpdateRef
 * constructor fill in false or empty strings for the rest. serialize writes a field only when it
 * differs from that default or the encoder asks for defaults, so default values round-trip by
 * being omitted.
 */
package keepalive;

import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.internal.BooleanSerializer;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.StringSerializer;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.KSerializer;

public final class SrUpdateRefSerializer implements GeneratedSerializer<SrUpdateRef> {
    public static final SrUpdateRefSerializer INSTANCE = new SrUpdateRefSerializer();
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new PluginGeneratedSerialDescriptor("com.talvirel.unimobile.keepalive.SRUpdateRef", INSTANCE, 3);
        // All three elements are optional, so an empty structure decodes to updated false with an
        // empty version and hash.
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
        // Listed in index order: a boolean serializer for updated, then plain non-nullable string
        // serializers for version and hash.
        return new KSerializer[]{BooleanSerializer.INSTANCE, StringSerializer.INSTANCE, StringSerializer.INSTANCE};
    }

    @Override
    public final SrUpdateRef deserialize(kotlinx.serialization.encoding.Decoder decoder) {
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = descriptor;
        kotlinx.serialization.encoding.CompositeDecoder beginStructure = decoder.beginStructure(pluginGeneratedSerialDescriptor);
        boolean updated = false;
        String version = null;
        String hash = null;
        // Bit 1 is updated, bit 2 is version and bit 4 is hash. For example, an input with only
        // version and hash yields 6.
        int seenFlags = 0;
        boolean reading = true;
        while (reading) {
            int index = beginStructure.decodeElementIndex(pluginGeneratedSerialDescriptor);
            if (index == -1) {
                reading = false;
            } else {
                if (index != 0) {
                    if (index != 1) {
                        if (index == 2) {
                            hash = beginStructure.decodeStringElement(pluginGeneratedSerialDescriptor, 2);
                            seenFlags |= 4;
                        } else {
                            // Indices beyond 2 are not declared and raise UnknownFieldException.
                            throw new UnknownFieldException(index);
                        }
                    } else {
                        version = beginStructure.decodeStringElement(pluginGeneratedSerialDescriptor, 1);
                        seenFlags |= 2;
                    }
                } else {
                    updated = beginStructure.decodeBooleanElement(pluginGeneratedSerialDescriptor, 0);
                    seenFlags |= 1;
                }
            }
        }
        beginStructure.endStructure(pluginGeneratedSerialDescriptor);
        // The constructor replaces the locals for absent fields (false or null) with its defaults,
        // according to seenFlags.
        return new SrUpdateRef(seenFlags, updated, version, hash);
    }

    @Override
    public final void serialize(kotlinx.serialization.encoding.Encoder encoder, SrUpdateRef value) {
        SrUpdateRef self = (SrUpdateRef) value;
        Intrinsics.checkNotNullParameter(self, "value");
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = descriptor;
        kotlinx.serialization.encoding.CompositeEncoder output = encoder.beginStructure(pluginGeneratedSerialDescriptor);
        // updated is written only when it is true or shouldEncodeElementDefault returns true. A false value left out
        // here decodes back to false through the constructor default.
        boolean encodeUpdated = output.shouldEncodeElementDefault(pluginGeneratedSerialDescriptor, 0) || self.updated;
        boolean updated = self.updated;
        if (encodeUpdated) {
            output.encodeBooleanElement(pluginGeneratedSerialDescriptor, 0, updated);
        }
        // version is emitted only when it differs from the empty default, so an empty version is
        // skipped and any other string is written.
        if (output.shouldEncodeElementDefault(pluginGeneratedSerialDescriptor, 1) || !Intrinsics.areEqual(self.version, "")) {
            output.encodeStringElement(pluginGeneratedSerialDescriptor, 1, self.version);
        }
        // The same rule applies to hash: an empty hash is left out and decodes back to empty.
        if (output.shouldEncodeElementDefault(pluginGeneratedSerialDescriptor, 2) || !Intrinsics.areEqual(self.hash, "")) {
            output.encodeStringElement(pluginGeneratedSerialDescriptor, 2, self.hash);
        }
        output.endStructure(pluginGeneratedSerialDescriptor);
    }
}
