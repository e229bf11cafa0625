/*
 * Converts SrGroupMetricTs to and from kotlinx.serialization formats with two elements, an int id
 * and a list sr. serialize always writes both, with no default check. deserialize reads indices
 * until -1, records bit 1 for id and bit 2 for sr, and passes the mask to the SrGroupMetricTs
 * bitmask constructor. The list serializer is not built here but taken from slot 1 of
 * SrGroupMetricTs.srSerializers. Any index other than 0 or 1 throws UnknownFieldException.
 */
package keepalive;

import java.util.List;
import kotlinx.serialization.UnknownFieldException;

/**
 * Both elements are required here, unlike the other serializers in this package, whose elements
 * all pass true to addElement.
 */
public final class SrGroupMetricTsSerializer implements kotlinx.serialization.internal.GeneratedSerializer<SrGroupMetricTs> {
    /**
     * Declared before the static block so the descriptor receives a non-null instance.
     */
    public static final SrGroupMetricTsSerializer INSTANCE = new SrGroupMetricTsSerializer();
    public static final kotlinx.serialization.internal.PluginGeneratedSerialDescriptor descriptor;

    static {
        kotlinx.serialization.internal.PluginGeneratedSerialDescriptor pluginDescriptor = new kotlinx.serialization.internal.PluginGeneratedSerialDescriptor("com.talvirel.unimobile.keepalive.SrGroupMetricTs", INSTANCE, 2);
        // With false here, an input missing id or sr leaves its seen bit clear for the constructor
        // to handle.
        pluginDescriptor.addElement("id", false);
        pluginDescriptor.addElement("sr", false);
        descriptor = pluginDescriptor;
    }

    @Override
    public final void serialize(kotlinx.serialization.encoding.Encoder encoder, SrGroupMetricTs obj) {
        SrGroupMetricTs value = (SrGroupMetricTs) obj;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, "value");
        kotlinx.serialization.internal.PluginGeneratedSerialDescriptor descriptor = SrGroupMetricTsSerializer.descriptor;
        kotlinx.serialization.encoding.CompositeEncoder output = encoder.beginStructure(descriptor);
        output.encodeIntElement(descriptor, 0, value.id);
        // serialize, deserialize and childSerializers all take srSerializers[1], so the same serializer handles sr in
        // both directions.
        output.encodeSerializableElement(descriptor, 1, SrGroupMetricTs.srSerializers[1], value.sr);
        output.endStructure(descriptor);
    }

    @Override
    public final SrGroupMetricTs deserialize(kotlinx.serialization.encoding.Decoder decoder) {
        kotlinx.serialization.internal.PluginGeneratedSerialDescriptor descriptor = SrGroupMetricTsSerializer.descriptor;
        kotlinx.serialization.encoding.CompositeDecoder accessor = decoder.beginStructure(descriptor);
        kotlinx.serialization.KSerializer[] serializers = SrGroupMetricTs.srSerializers;

        boolean running = true;
        int seen = 0;
        // id starts at 0 and sr at null, and seen bits 1 and 2 tell the constructor which of them
        // came from the input, so a real id of 0 is told apart from an absent one.
        int id = 0;
        List sr = null;
        while (running) {
            int index = accessor.decodeElementIndex(descriptor);
            switch (index) {
                case -1:
                    running = false;
                    break;
                case 0:
                    id = accessor.decodeIntElement(descriptor, 0);
                    seen |= 1;
                    break;
                case 1:
                    // Passing the current sr as the previous value gives the decoder the list read
                    // so far if the element repeats.
                    sr = (List) accessor.decodeSerializableElement(descriptor, 1, serializers[1], sr);
                    seen |= 2;
                    break;
                default:
                    throw new UnknownFieldException(index);
            }
        }
        accessor.endStructure(descriptor);
        return new SrGroupMetricTs(seen, id, sr);
    }

    @Override
    public final kotlinx.serialization.KSerializer[] childSerializers() {
        kotlinx.serialization.KSerializer srSer = SrGroupMetricTs.srSerializers[1];
        // IntSerializer handles id at index 0, and the shared sr serializer handles index 1.
        return new kotlinx.serialization.KSerializer[]{kotlinx.serialization.internal.IntSerializer.INSTANCE, srSer};
    }

    @Override
    public final kotlinx.serialization.descriptors.SerialDescriptor getDescriptor() {
        return descriptor;
    }
}
