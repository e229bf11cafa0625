/*
 * Reads and writes IwanPathMetrics as two optional, nullable elements: active, through
 * IwanActiveSerializer, and servers, through entry 1 of IwanPathMetrics.serializers. deserialize
 * records which elements appeared in a bit mask passed to the constructor. serialize writes an
 * element only when it is non-null or the format asks for defaults.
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
 * Serializer for IwanPathMetrics. Both active and servers are optional and nullable.
 */
public final class IwanPathMetricsSerializer implements GeneratedSerializer<IwanPathMetrics> {
    public static final IwanPathMetricsSerializer INSTANCE = new IwanPathMetricsSerializer();
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new PluginGeneratedSerialDescriptor("com.talvirel.unimobile.keepalive.IwanPathMetrics", INSTANCE, 2);
        // Both elements are optional, so an object missing either key still decodes.
        pluginGeneratedSerialDescriptor.addElement("active", true);
        pluginGeneratedSerialDescriptor.addElement("servers", true);
        descriptor = pluginGeneratedSerialDescriptor;
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final KSerializer[] childSerializers() {
        KSerializer[] kSerializerArr = IwanPathMetrics.serializers;
        // Both children are wrapped nullable, so an explicit JSON null is accepted for either key.
        return new KSerializer[]{kotlinx.serialization.builtins.BuiltinSerializersKt.getNullable(IwanActiveSerializer.INSTANCE), kotlinx.serialization.builtins.BuiltinSerializersKt.getNullable(kSerializerArr[1])};
    }

    @Override
    public final IwanPathMetrics deserialize(kotlinx.serialization.encoding.Decoder decoder) {
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = descriptor;
        kotlinx.serialization.encoding.CompositeDecoder beginStructure = decoder.beginStructure(pluginGeneratedSerialDescriptor);
        KSerializer[] kSerializerArr = IwanPathMetrics.serializers;
        ActiveRoute activeRouteKey = null;
        boolean reading = true;
        int seenFlags = 0;
        List list = null;
        while (reading) {
            // The loop reads elements in whatever order the input gives them until DECODE_DONE
            // (-1).
            int index = beginStructure.decodeElementIndex(pluginGeneratedSerialDescriptor);
            if (index == -1) {
                reading = false;
            } else if (index != 0) {
                if (index == 1) {
                    KSerializer kSerializer = kSerializerArr[1];
                    // The value read so far is passed as the previous value, so a repeated servers
                    // key is handled by the decoder and not lost here.
                    list = (List) beginStructure.decodeNullableSerializableElement(pluginGeneratedSerialDescriptor, 1, kSerializer, list);
                    // Bit 2 marks servers as present, even when its value was null.
                    seenFlags |= 2;
                } else {
                    // Only indices 0 and 1 exist in the descriptor.
                    throw new UnknownFieldException(index);
                }
            } else {
                activeRouteKey = (ActiveRoute) beginStructure.decodeNullableSerializableElement(pluginGeneratedSerialDescriptor, 0, IwanActiveSerializer.INSTANCE, activeRouteKey);
                // Bit 1 marks active as present. An input holding both keys ends with seenFlags 3.
                seenFlags |= 1;
            }
        }
        beginStructure.endStructure(pluginGeneratedSerialDescriptor);
        return new IwanPathMetrics(seenFlags, activeRouteKey, list);
    }

    @Override
    public final void serialize(kotlinx.serialization.encoding.Encoder encoder, IwanPathMetrics value) {
        IwanPathMetrics self = (IwanPathMetrics) value;
        Intrinsics.checkNotNullParameter(self, "value");
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = descriptor;
        kotlinx.serialization.encoding.CompositeEncoder output = encoder.beginStructure(pluginGeneratedSerialDescriptor);
        KSerializer[] kSerializerArr = IwanPathMetrics.serializers;
        // With a Json whose encodeDefaults is off, a null active writes no active key. A value
        // with servers set and active null encodes as just {"servers":[...]}.
        if (output.shouldEncodeElementDefault(pluginGeneratedSerialDescriptor, 0) || self.active != null) {
            output.encodeNullableSerializableElement(pluginGeneratedSerialDescriptor, 0, IwanActiveSerializer.INSTANCE, self.active);
        }
        if (output.shouldEncodeElementDefault(pluginGeneratedSerialDescriptor, 1) || self.servers != null) {
            output.encodeNullableSerializableElement(pluginGeneratedSerialDescriptor, 1, kSerializerArr[1], self.servers);
        }
        output.endStructure(pluginGeneratedSerialDescriptor);
    }
}
