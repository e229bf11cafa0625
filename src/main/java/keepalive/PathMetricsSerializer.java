package keepalive;

import b5.SerialDescriptor;
import d5.GeneratedSerializer;
import d5.PluginGeneratedSerialDescriptor;
import g4.Intrinsics;
import kotlinx.serialization.UnknownFieldException;
import z4.KSerializer;

/**
 * Serializer for PathMetrics. iwan and sr are both optional and nullable.
 */
public final class PathMetricsSerializer implements GeneratedSerializer {
    public static final PathMetricsSerializer INSTANCE = new PathMetricsSerializer();
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new PluginGeneratedSerialDescriptor("com.talvirel.unimobile.keepalive.PathMetrics", INSTANCE, 2);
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
        // Each child serializer is wrapped with a.a_2.h0 because either field may be null.
        return new KSerializer[]{a.a_2.h0(IwanPathMetricsSerializer.INSTANCE), a.a_2.h0(SrPathMetricsSerializer.instance)};
    }

    @Override
    public final Object deserialize(c5.b_2 decoder) {
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = descriptor;
        c5.a_2 beginStructure = decoder.e(pluginGeneratedSerialDescriptor);
        boolean reading = true;
        // Bit 1 marks iwan as read and bit 2 marks sr. The mask goes to PathMetrics' constructor.
        int seenFlags = 0;
        SrPathMetrics srPathMetrics = null;
        IwanPathMetrics iwanPathMetrics = null;
        while (reading) {
            int index = beginStructure.t(pluginGeneratedSerialDescriptor);
            if (index == -1) {
                reading = false;
            } else if (index != 0) {
                if (index == 1) {
                    srPathMetrics = (SrPathMetrics) beginStructure.f(pluginGeneratedSerialDescriptor, 1, SrPathMetricsSerializer.instance, srPathMetrics);
                    seenFlags |= 2;
                } else {
                    // Only indexes 0 and 1 are valid. Any other index throws.
                    throw new UnknownFieldException(index);
                }
            } else {
                iwanPathMetrics = (IwanPathMetrics) beginStructure.f(pluginGeneratedSerialDescriptor, 0, IwanPathMetricsSerializer.INSTANCE, iwanPathMetrics);
                seenFlags |= 1;
            }
        }
        beginStructure.u(pluginGeneratedSerialDescriptor);
        return new PathMetrics(seenFlags, iwanPathMetrics, srPathMetrics);
    }

    @Override
    public final void serialize(f5.v_2 encoder, Object value) {
        PathMetrics self = (PathMetrics) value;
        Intrinsics.checkNotNullParameter(self, "value");
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = descriptor;
        f5.v_2 output = encoder.a(pluginGeneratedSerialDescriptor);
        // A null iwan or sr is skipped unless output.w returns true. Missing elements decode back
        // to null.
        if (output.w(pluginGeneratedSerialDescriptor) || self.iwan != null) {
            output.p(pluginGeneratedSerialDescriptor, 0, IwanPathMetricsSerializer.INSTANCE, self.iwan);
        }
        if (output.w(pluginGeneratedSerialDescriptor) || self.sr != null) {
            output.p(pluginGeneratedSerialDescriptor, 1, SrPathMetricsSerializer.instance, self.sr);
        }
        output.v(pluginGeneratedSerialDescriptor);
    }
}
