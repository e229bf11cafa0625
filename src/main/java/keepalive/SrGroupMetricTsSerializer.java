package keepalive;

import java.util.List;
import kotlinx.serialization.UnknownFieldException;

/**
 * Both elements are required here, unlike the other serializers in this package, whose elements
 * all pass true to l.
 */
public final class SrGroupMetricTsSerializer implements d5.z_2 {
    public static final SrGroupMetricTsSerializer INSTANCE = new SrGroupMetricTsSerializer();
    public static final d5.r0_2 descriptor;

    static {
        d5.r0_2 pluginDescriptor = new d5.r0_2("com.talvirel.unimobile.keepalive.SrGroupMetricTs", INSTANCE, 2);
        pluginDescriptor.l("id", false);
        pluginDescriptor.l("sr", false);
        descriptor = pluginDescriptor;
    }

    @Override
    public final void a(f5.v_2 encoder, Object obj) {
        SrGroupMetricTs value = (SrGroupMetricTs) obj;
        g4.h_2.e(value, "value");
        d5.r0_2 descriptor = SrGroupMetricTsSerializer.descriptor;
        f5.v_2 output = encoder.a(descriptor);
        // Unlike u, q and p, this call takes the index before the descriptor.
        output.l(0, value.id, descriptor);
        // Encode, decode and c all take srSerializers[1], so the same serializer handles sr in
        // both directions.
        output.q(descriptor, 1, SrGroupMetricTs.srSerializers[1], value.sr);
        output.v(descriptor);
    }

    @Override
    public final Object b(c5.b_2 decoder) {
        d5.r0_2 descriptor = SrGroupMetricTsSerializer.descriptor;
        c5.a_2 accessor = decoder.e(descriptor);
        z4.a_2[] serializers = SrGroupMetricTs.srSerializers;

        boolean running = true;
        int seen = 0;
        // An absent id stays 0 and an absent sr stays null. seen records which elements were read:
        // bit 1 for id, bit 2 for sr.
        int id = 0;
        List sr = null;
        while (running) {
            int index = accessor.t(descriptor);
            switch (index) {
                case -1:
                    running = false;
                    break;
                case 0:
                    id = accessor.D(descriptor, 0);
                    seen |= 1;
                    break;
                case 1:
                    sr = (List) accessor.l(descriptor, 1, serializers[1], sr);
                    seen |= 2;
                    break;
                default:
                    throw new UnknownFieldException(index);
            }
        }
        accessor.u(descriptor);
        return new SrGroupMetricTs(seen, id, sr);
    }

    @Override
    public final z4.a_2[] c() {
        z4.a_2 srSer = SrGroupMetricTs.srSerializers[1];
        return new z4.a_2[]{d5.e0_2.a, srSer};
    }

    @Override
    public final b5.e_2 d() {
        return descriptor;
    }
}
