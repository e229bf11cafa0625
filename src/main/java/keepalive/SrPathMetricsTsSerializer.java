/*
 * Serializes SrPathMetricsTs as a structure of two optional, nullable elements: active at index 0
 * via SrActiveSerializer, and sites at index 1 via the list serializer stored in
 * SrPathMetricsTs.serializers. deserialize collects elements until the decoder returns -1, notes
 * each in seenFlags, and leaves defaults to the SrPathMetricsTs constructor. serialize omits a
 * null element unless the encoder asks for defaults.
 */
package keepalive;

import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlin.jvm.internal.Intrinsics;
import java.util.List;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.KSerializer;

public final class SrPathMetricsTsSerializer implements GeneratedSerializer<SrPathMetricsTs> {
    public static final SrPathMetricsTsSerializer INSTANCE = new SrPathMetricsTsSerializer();
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new PluginGeneratedSerialDescriptor("com.talvirel.unimobile.keepalive.SrPathMetricsTs", INSTANCE, 2);
        // Both elements are marked true, so either may be missing from the input without a
        // missing-field error.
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
        KSerializer[] kSerializerArr = SrPathMetricsTs.serializers;
        // active uses SrActiveSerializer and sites uses serializers[1] from SrPathMetricsTs. Both
        // are wrapped with BuiltinSerializersKt.getNullable because the fields accept null.
        return new KSerializer[]{kotlinx.serialization.builtins.BuiltinSerializersKt.getNullable(SrActiveSerializer.INSTANCE), kotlinx.serialization.builtins.BuiltinSerializersKt.getNullable(kSerializerArr[1])};
    }

    @Override
    public final SrPathMetricsTs deserialize(kotlinx.serialization.encoding.Decoder decoder) {
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = descriptor;
        kotlinx.serialization.encoding.CompositeDecoder beginStructure = decoder.beginStructure(pluginGeneratedSerialDescriptor);
        // Fetched once, so the index-1 branch uses the same list serializer as childSerializers
        // and serialize.
        KSerializer[] kSerializerArr = SrPathMetricsTs.serializers;
        ActiveRouteKey activeRouteKey = null;
        boolean reading = true;
        // Bit 1 marks active and bit 2 marks sites. An input with only sites yields 2, so active
        // stays null.
        int seenFlags = 0;
        List list = null;
        while (reading) {
            int index = beginStructure.decodeElementIndex(pluginGeneratedSerialDescriptor);
            if (index == -1) {
                reading = false;
            } else if (index != 0) {
                if (index == 1) {
                    KSerializer kSerializer = kSerializerArr[1];
                    // The prior list is passed as the previous value, so a repeated sites element
                    // reaches the decoder with the earlier result.
                    list = (List) beginStructure.decodeNullableSerializableElement(pluginGeneratedSerialDescriptor, 1, kSerializer, list);
                    seenFlags |= 2;
                } else {
                    // Only indices 0 and 1 are declared, and any other index is rejected.
                    throw new UnknownFieldException(index);
                }
            } else {
                // A null active in the input is accepted and still sets bit 1.
                activeRouteKey = (ActiveRouteKey) beginStructure.decodeNullableSerializableElement(pluginGeneratedSerialDescriptor, 0, SrActiveSerializer.INSTANCE, activeRouteKey);
                seenFlags |= 1;
            }
        }
        beginStructure.endStructure(pluginGeneratedSerialDescriptor);
        // For any bit left unset, the constructor stores null regardless of the local value passed
        // in.
        return new SrPathMetricsTs(seenFlags, activeRouteKey, list);
    }

    @Override
    public final void serialize(kotlinx.serialization.encoding.Encoder encoder, SrPathMetricsTs value) {
        SrPathMetricsTs self = (SrPathMetricsTs) value;
        Intrinsics.checkNotNullParameter(self, "value");
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = descriptor;
        kotlinx.serialization.encoding.CompositeEncoder output = encoder.beginStructure(pluginGeneratedSerialDescriptor);
        KSerializer[] kSerializerArr = SrPathMetricsTs.serializers;
        // A null field is omitted unless shouldEncodeElementDefault returns true. When it is absent, the constructor
        // restores it to null.
        if (output.shouldEncodeElementDefault(pluginGeneratedSerialDescriptor, 0) || self.active != null) {
            output.encodeNullableSerializableElement(pluginGeneratedSerialDescriptor, 0, SrActiveSerializer.INSTANCE, self.active);
        }
        if (output.shouldEncodeElementDefault(pluginGeneratedSerialDescriptor, 1) || self.sites != null) {
            output.encodeNullableSerializableElement(pluginGeneratedSerialDescriptor, 1, kSerializerArr[1], self.sites);
        }
        output.endStructure(pluginGeneratedSerialDescriptor);
    }
}
