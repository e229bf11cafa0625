/*
 * Converts SrGroupMetric to and from kotlinx.serialization's structured form as two elements: an
 * int "id" at index 0 and a list "sr" at index 1, whose element serializer is taken from
 * SrGroupMetric.childSerializers[1]. The one static descriptor marks both elements as required and
 * is shared by encoding, decoding and getDescriptor. Encoding writes both elements in index order.
 * Decoding accepts them in whatever order the decoder yields, records each in a bit mask, and
 * leaves the missing-field check to the SrGroupMetric constructor that receives the mask.
 */
package keepalive;

import java.util.List;
import kotlinx.serialization.UnknownFieldException;

/**
 * Serializer for SrGroupMetric; id and sr are both required.
 */
public final class SrGroupMetricSerializer implements kotlinx.serialization.internal.GeneratedSerializer<SrGroupMetric> {
    /**
     * Static initializers run in textual order, so INSTANCE exists before the static block passes
     * it to the descriptor as its owning serializer.
     */
    public static final SrGroupMetricSerializer INSTANCE = new SrGroupMetricSerializer();
    public static final kotlinx.serialization.internal.PluginGeneratedSerialDescriptor descriptor;

    static {
        kotlinx.serialization.internal.PluginGeneratedSerialDescriptor pluginDescriptor = new kotlinx.serialization.internal.PluginGeneratedSerialDescriptor("com.talvirel.unimobile.keepalive.SrGroupMetric", INSTANCE, 2);
        pluginDescriptor.addElement("id", false);
        pluginDescriptor.addElement("sr", false);
        descriptor = pluginDescriptor;
    }

    @Override
    public final void serialize(kotlinx.serialization.encoding.Encoder encoder, SrGroupMetric obj) {
        SrGroupMetric value = (SrGroupMetric) obj;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, "value");
        kotlinx.serialization.internal.PluginGeneratedSerialDescriptor descriptor = SrGroupMetricSerializer.descriptor;
        kotlinx.serialization.encoding.CompositeEncoder output = encoder.beginStructure(descriptor);
        output.encodeIntElement(descriptor, 0, value.id);
        output.encodeSerializableElement(descriptor, 1, SrGroupMetric.childSerializers[1], value.sr);
        output.endStructure(descriptor);
    }

    @Override
    public final SrGroupMetric deserialize(kotlinx.serialization.encoding.Decoder decoder) {
        kotlinx.serialization.internal.PluginGeneratedSerialDescriptor descriptor = SrGroupMetricSerializer.descriptor;
        kotlinx.serialization.encoding.CompositeDecoder accessor = decoder.beginStructure(descriptor);
        kotlinx.serialization.KSerializer[] serializers = SrGroupMetric.childSerializers;

        boolean running = true;
        int seen = 0;
        int id = 0;
        List sr = null;
        while (running) {
            // The decoder returns -1 when the structure has no more elements, and that ends the
            // loop.
            int index = accessor.decodeElementIndex(descriptor);
            switch (index) {
                case -1:
                    running = false;
                    break;
                case 0:
                    id = accessor.decodeIntElement(descriptor, 0);
                    // Bit 1 marks id and bit 2 marks sr, so a complete input leaves seen at 3.
                    seen |= 1;
                    break;
                case 1:
                    // The list decoded so far, or null on first sight, is passed as the previous
                    // value if "sr" appears again.
                    sr = (List) accessor.decodeSerializableElement(descriptor, 1, serializers[1], sr);
                    seen |= 2;
                    break;
                default:
                    throw new UnknownFieldException(index);
            }
        }
        accessor.endStructure(descriptor);
        // An absent id stays 0 and an absent sr stays null, so only the mask tells the constructor
        // which fields the input carried.
        return new SrGroupMetric(seen, id, sr);
    }

    @Override
    public final kotlinx.serialization.KSerializer[] childSerializers() {
        kotlinx.serialization.KSerializer srSer = SrGroupMetric.childSerializers[1];
        // The id is a primitive int, so IntSerializer handles it; the list serializer is the same
        // one the decoder uses.
        return new kotlinx.serialization.KSerializer[]{kotlinx.serialization.internal.IntSerializer.INSTANCE, srSer};
    }

    @Override
    public final kotlinx.serialization.descriptors.SerialDescriptor getDescriptor() {
        return descriptor;
    }
}
