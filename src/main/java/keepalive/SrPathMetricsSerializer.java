/*
 * Converts SrPathMetrics with two optional, nullable elements: "active" at index 0, read as an
 * ActiveRouteKey through SrActiveSerializer, and "sites" at index 1, stored in the srs field
 * through SrPathMetrics.serializers[1]. Decoding loops until the decoder reports the end, sets a
 * bit for each element it sees, and hands the mask to the SrPathMetrics constructor. Encoding
 * treats null as the default value. A null element is skipped unless the encoder asks for defaults
 * to be written, so a null written out can come back as an absent key.
 */
package keepalive;

import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlin.jvm.internal.Intrinsics;
import java.util.List;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.KSerializer;

/**
 * Serializer for SrPathMetrics. Both active and sites (the srs list) are optional and nullable.
 */
public final class SrPathMetricsSerializer implements GeneratedSerializer<SrPathMetrics> {
    /**
     * Created before the static block runs, because the descriptor takes this instance as its
     * owner.
     */
    public static final SrPathMetricsSerializer instance = new SrPathMetricsSerializer();
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new PluginGeneratedSerialDescriptor("com.talvirel.unimobile.keepalive.SrPathMetrics", instance, 2);
        // The true flag marks the element optional, so input may end without it.
        pluginGeneratedSerialDescriptor.addElement("active", true);
        pluginGeneratedSerialDescriptor.addElement("sites", true);
        descriptor = pluginGeneratedSerialDescriptor;
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final KSerializer[] childSerializers() {
        KSerializer[] kSerializerArr = SrPathMetrics.serializers;
        // Both child serializers are wrapped as nullable so an explicit null can be carried for
        // either element.
        return new KSerializer[]{kotlinx.serialization.builtins.BuiltinSerializersKt.getNullable(SrActiveSerializer.INSTANCE), kotlinx.serialization.builtins.BuiltinSerializersKt.getNullable(kSerializerArr[1])};
    }

    @Override
    public final SrPathMetrics deserialize(kotlinx.serialization.encoding.Decoder decoder) {
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = descriptor;
        kotlinx.serialization.encoding.CompositeDecoder beginStructure = decoder.beginStructure(pluginGeneratedSerialDescriptor);
        KSerializer[] kSerializerArr = SrPathMetrics.serializers;
        ActiveRouteKey activeRouteKey = null;
        boolean reading = true;
        int seenFlags = 0;
        List list = null;
        while (reading) {
            int index = beginStructure.decodeElementIndex(pluginGeneratedSerialDescriptor);
            // -1 is the decoder's end-of-structure signal.
            if (index == -1) {
                reading = false;
            } else if (index != 0) {
                if (index == 1) {
                    KSerializer kSerializer = kSerializerArr[1];
                    // The previous list, or null, is passed in case "sites" appears more than
                    // once.
                    list = (List) beginStructure.decodeNullableSerializableElement(pluginGeneratedSerialDescriptor, 1, kSerializer, list);
                    seenFlags |= 2;
                } else {
                    throw new UnknownFieldException(index);
                }
            } else {
                activeRouteKey = (ActiveRouteKey) beginStructure.decodeNullableSerializableElement(pluginGeneratedSerialDescriptor, 0, SrActiveSerializer.INSTANCE, activeRouteKey);
                // Bit 1 is active and bit 2 is sites; input holding only "sites": null gives
                // seenFlags 2 with list still null.
                seenFlags |= 1;
            }
        }
        beginStructure.endStructure(pluginGeneratedSerialDescriptor);
        // An explicit null and an absent key both leave the locals null, so only seenFlags
        // distinguishes them.
        return new SrPathMetrics(seenFlags, activeRouteKey, list);
    }

    @Override
    public final void serialize(kotlinx.serialization.encoding.Encoder encoder, SrPathMetrics value) {
        SrPathMetrics self = (SrPathMetrics) value;
        Intrinsics.checkNotNullParameter(self, "value");
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = descriptor;
        kotlinx.serialization.encoding.CompositeEncoder output = encoder.beginStructure(pluginGeneratedSerialDescriptor);
        KSerializer[] kSerializerArr = SrPathMetrics.serializers;
        // Element 0 is written when it is non-null, or when it is null and the format is set to
        // encode defaults.
        if (output.shouldEncodeElementDefault(pluginGeneratedSerialDescriptor, 0) || self.active != null) {
            output.encodeNullableSerializableElement(pluginGeneratedSerialDescriptor, 0, SrActiveSerializer.INSTANCE, self.active);
        }
        if (output.shouldEncodeElementDefault(pluginGeneratedSerialDescriptor, 1) || self.srs != null) {
            // The srs field goes out under the element name "sites".
            output.encodeNullableSerializableElement(pluginGeneratedSerialDescriptor, 1, kSerializerArr[1], self.srs);
        }
        output.endStructure(pluginGeneratedSerialDescriptor);
    }
}
