package keepalive;

import b5.SerialDescriptor;
import d5.GeneratedSerializer;
import d5.PluginGeneratedSerialDescriptor;
import g4.Intrinsics;
import java.util.List;
import kotlinx.serialization.UnknownFieldException;
import z4.KSerializer;

/**
 * Serializer for SrPathMetricsTs. Both active and sites are optional and nullable.
 */
public final class SrPathMetricsTsSerializer implements GeneratedSerializer {
    public static final SrPathMetricsTsSerializer INSTANCE = new SrPathMetricsTsSerializer();
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new PluginGeneratedSerialDescriptor("com.talvirel.unimobile.keepalive.SrPathMetricsTs", INSTANCE, 2);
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
        // are wrapped with a.a_2.h0 because the fields accept null.
        return new KSerializer[]{a.a_2.h0(SrActiveSerializer.INSTANCE), a.a_2.h0(kSerializerArr[1])};
    }

    @Override
    public final Object deserialize(c5.b_2 decoder) {
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = descriptor;
        c5.a_2 beginStructure = decoder.e(pluginGeneratedSerialDescriptor);
        KSerializer[] kSerializerArr = SrPathMetricsTs.serializers;
        ActiveRouteKey activeRouteKey = null;
        boolean reading = true;
        // Bit 1 marks active as read and bit 2 marks sites. SrPathMetricsTs nulls out any field
        // whose bit is clear.
        int seenFlags = 0;
        List list = null;
        while (reading) {
            int index = beginStructure.t(pluginGeneratedSerialDescriptor);
            if (index == -1) {
                reading = false;
            } else if (index != 0) {
                if (index == 1) {
                    KSerializer kSerializer = kSerializerArr[1];
                    list = (List) beginStructure.f(pluginGeneratedSerialDescriptor, 1, kSerializer, list);
                    seenFlags |= 2;
                } else {
                    // Only indexes 0 and 1 are valid. Anything else throws UnknownFieldException.
                    throw new UnknownFieldException(index);
                }
            } else {
                activeRouteKey = (ActiveRouteKey) beginStructure.f(pluginGeneratedSerialDescriptor, 0, SrActiveSerializer.INSTANCE, activeRouteKey);
                seenFlags |= 1;
            }
        }
        beginStructure.u(pluginGeneratedSerialDescriptor);
        return new SrPathMetricsTs(seenFlags, activeRouteKey, list);
    }

    @Override
    public final void serialize(f5.v_2 encoder, Object value) {
        SrPathMetricsTs self = (SrPathMetricsTs) value;
        Intrinsics.checkNotNullParameter(self, "value");
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = descriptor;
        f5.v_2 output = encoder.a(pluginGeneratedSerialDescriptor);
        KSerializer[] kSerializerArr = SrPathMetricsTs.serializers;
        // A null field is omitted unless output.w returns true. When it is absent, the constructor
        // restores it to null.
        if (output.w(pluginGeneratedSerialDescriptor) || self.active != null) {
            output.p(pluginGeneratedSerialDescriptor, 0, SrActiveSerializer.INSTANCE, self.active);
        }
        if (output.w(pluginGeneratedSerialDescriptor) || self.sites != null) {
            output.p(pluginGeneratedSerialDescriptor, 1, kSerializerArr[1], self.sites);
        }
        output.v(pluginGeneratedSerialDescriptor);
    }
}
