/*
 * Serializes PathMetrics as a structure with two optional, nullable elements: iwan
 * (IwanPathMetrics) at index 0 and sr (SrPathMetrics) at index 1. deserialize walks the element
 * indices the decoder supplies, records which were present in seenFlags, and hands those flags and
 * values to the PathMetrics constructor. serialize skips a null element unless the encoder
 * requests defaults, and a skipped element decodes back to null, so null values round-trip.
 */
package keepalive;

import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.KSerializer;

public final class PathMetricsSerializer implements GeneratedSerializer<PathMetrics> {
    public static final PathMetricsSerializer INSTANCE = new PathMetricsSerializer();
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new PluginGeneratedSerialDescriptor("com.talvirel.unimobile.keepalive.PathMetrics", INSTANCE, 2);
        // Both elements are marked optional (true), so input may omit either or both without a
        // missing-field error.
        pluginGeneratedSerialDescriptor.addElement("iwan", true);
        pluginGeneratedSerialDescriptor.addElement("sr", true);
        descriptor = pluginGeneratedSerialDescriptor;
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final KSerializer[] childSerializers() {
        // Each child serializer is wrapped with BuiltinSerializersKt.getNullable because either field may be null.
        return new KSerializer[]{kotlinx.serialization.builtins.BuiltinSerializersKt.getNullable(IwanPathMetricsSerializer.INSTANCE), kotlinx.serialization.builtins.BuiltinSerializersKt.getNullable(SrPathMetricsSerializer.instance)};
    }

    @Override
    public final PathMetrics deserialize(kotlinx.serialization.encoding.Decoder decoder) {
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = descriptor;
        kotlinx.serialization.encoding.CompositeDecoder beginStructure = decoder.beginStructure(pluginGeneratedSerialDescriptor);
        boolean reading = true;
        // Bit 1 marks iwan and bit 2 marks sr. Reading only sr gives 2, reading both gives 3, and
        // an empty structure gives 0.
        int seenFlags = 0;
        SrPathMetrics srPathMetrics = null;
        IwanPathMetrics iwanPathMetrics = null;
        while (reading) {
            int index = beginStructure.decodeElementIndex(pluginGeneratedSerialDescriptor);
            if (index == -1) {
                reading = false;
            } else if (index != 0) {
                if (index == 1) {
                    // The earlier srPathMetrics is passed as the previous value, so a repeated sr
                    // element reaches the decoder with the prior result.
                    srPathMetrics = (SrPathMetrics) beginStructure.decodeNullableSerializableElement(pluginGeneratedSerialDescriptor, 1, SrPathMetricsSerializer.instance, srPathMetrics);
                    seenFlags |= 2;
                } else {
                    // Indices other than 0 and 1 are rejected.
                    throw new UnknownFieldException(index);
                }
            } else {
                // Index 0 is decoded through IwanPathMetricsSerializer, and the decoded value may
                // be null.
                iwanPathMetrics = (IwanPathMetrics) beginStructure.decodeNullableSerializableElement(pluginGeneratedSerialDescriptor, 0, IwanPathMetricsSerializer.INSTANCE, iwanPathMetrics);
                seenFlags |= 1;
            }
        }
        beginStructure.endStructure(pluginGeneratedSerialDescriptor);
        return new PathMetrics(seenFlags, iwanPathMetrics, srPathMetrics);
    }

    @Override
    public final void serialize(kotlinx.serialization.encoding.Encoder encoder, PathMetrics value) {
        PathMetrics self = (PathMetrics) value;
        Intrinsics.checkNotNullParameter(self, "value");
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = descriptor;
        kotlinx.serialization.encoding.CompositeEncoder output = encoder.beginStructure(pluginGeneratedSerialDescriptor);
        // A null iwan or sr is skipped unless shouldEncodeElementDefault returns true. Missing elements decode back
        // to null.
        if (output.shouldEncodeElementDefault(pluginGeneratedSerialDescriptor, 0) || self.iwan != null) {
            output.encodeNullableSerializableElement(pluginGeneratedSerialDescriptor, 0, IwanPathMetricsSerializer.INSTANCE, self.iwan);
        }
        // The same rule applies to sr: it is emitted when non-null or when the encoder asks for
        // default values.
        if (output.shouldEncodeElementDefault(pluginGeneratedSerialDescriptor, 1) || self.sr != null) {
            output.encodeNullableSerializableElement(pluginGeneratedSerialDescriptor, 1, SrPathMetricsSerializer.instance, self.sr);
        }
        output.endStructure(pluginGeneratedSerialDescriptor);
    }
}
