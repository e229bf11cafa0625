package keepalive;

import kotlinx.serialization.UnknownFieldException;

/**
 * Uses the same scheme as the config-file serializer but with eight elements. Bits 1 through 128
 * in seen match indices 0 through 7.
 */
public final class KeepaliveRequestSerializer implements d5.z_2 {
    public static final KeepaliveRequestSerializer INSTANCE = new KeepaliveRequestSerializer();
    public static final d5.r0_2 descriptor;

    static {
        // The count 8 must equal the number of l calls below and the length of the array returned
        // by c.
        d5.r0_2 pluginDescriptor = new d5.r0_2("com.talvirel.unimobile.keepalive.KeepaliveRequest", INSTANCE, 8);
        pluginDescriptor.l("domain", true);
        pluginDescriptor.l("type", true);
        pluginDescriptor.l("oem_name", true);
        pluginDescriptor.l("device_id", true);
        pluginDescriptor.l("server_id", true);
        pluginDescriptor.l("serverlist_version", true);
        pluginDescriptor.l("path_metrics", true);
        pluginDescriptor.l("path_metrics_ts", true);
        descriptor = pluginDescriptor;
    }

    @Override
    public final void a(f5.v_2 encoder, Object obj) {
        KeepaliveRequest value = (KeepaliveRequest) obj;
        g4.h_2.e(value, "value");
        d5.r0_2 descriptor = KeepaliveRequestSerializer.descriptor;
        f5.v_2 output = encoder.a(descriptor);
        if (output.w(descriptor) || !g4.h_2.a(value.domain, "")) {
            output.u(descriptor, 0, value.domain);
        }
        if (output.w(descriptor) || !g4.h_2.a(value.type, "")) {
            output.u(descriptor, 1, value.type);
        }
        if (output.w(descriptor) || !g4.h_2.a(value.oemName, "")) {
            output.u(descriptor, 2, value.oemName);
        }
        if (output.w(descriptor) || !g4.h_2.a(value.deviceId, "")) {
            output.u(descriptor, 3, value.deviceId);
        }
        if (output.w(descriptor) || !g4.h_2.a(value.serverId, "")) {
            output.u(descriptor, 4, value.serverId);
        }
        if (output.w(descriptor) || !g4.h_2.a(value.serverlistVersion, "")) {
            output.u(descriptor, 5, value.serverlistVersion);
        }
        // pathMetrics and pathMetricsTs default to null, so they are skipped only when null unless
        // output.w returns true. They are written with p rather than q.
        if (output.w(descriptor) || value.pathMetrics != null) {
            output.p(descriptor, 6, PathMetricsSerializer.INSTANCE, value.pathMetrics);
        }
        if (output.w(descriptor) || value.pathMetricsTs != null) {
            output.p(descriptor, 7, PathMetricsTsSerializer.INSTANCE, value.pathMetricsTs);
        }
        output.v(descriptor);
    }

    @Override
    public final Object b(c5.b_2 decoder) {
        d5.r0_2 descriptor = KeepaliveRequestSerializer.descriptor;
        c5.a_2 accessor = decoder.e(descriptor);

        boolean running = true;
        int seen = 0;
        String domain = null;
        String type = null;
        String oemName = null;
        String deviceId = null;
        String serverId = null;
        String serverlistVersion = null;
        PathMetrics pathMetrics = null;
        PathMetricsSnapshot pathMetricsTs = null;
        // An absent element leaves its local null. The seen bit, not the local, tells the
        // constructor whether to substitute "" or null.
        while (running) {
            int index = accessor.t(descriptor);
            switch (index) {
                case -1:
                    running = false;
                    break;
                case 0:
                    domain = accessor.C(descriptor, 0);
                    seen |= 1;
                    break;
                case 1:
                    type = accessor.C(descriptor, 1);
                    seen |= 2;
                    break;
                case 2:
                    oemName = accessor.C(descriptor, 2);
                    seen |= 4;
                    break;
                case 3:
                    deviceId = accessor.C(descriptor, 3);
                    seen |= 8;
                    break;
                case 4:
                    serverId = accessor.C(descriptor, 4);
                    seen |= 16;
                    break;
                case 5:
                    serverlistVersion = accessor.C(descriptor, 5);
                    seen |= 32;
                    break;
                // The nullable elements are read with f and the others with C. Keep this in step
                // with p and u/q in a.
                case 6:
                    pathMetrics = (PathMetrics) accessor.f(descriptor, 6, PathMetricsSerializer.INSTANCE, pathMetrics);
                    seen |= 64;
                    break;
                case 7:
                    // The cast is to PathMetricsSnapshot, the pathMetricsTs field type, even
                    // though the serializer is PathMetricsTsSerializer.
                    pathMetricsTs = (PathMetricsSnapshot) accessor.f(descriptor, 7, PathMetricsTsSerializer.INSTANCE, pathMetricsTs);
                    seen |= 128;
                    break;
                default:
                    throw new UnknownFieldException(index);
            }
        }
        accessor.u(descriptor);
        return new KeepaliveRequest(seen, domain, type, oemName, deviceId, serverId, serverlistVersion, pathMetrics, pathMetricsTs);
    }

    @Override
    public final z4.a_2[] c() {
        // Only the two nullable elements are wrapped by a.a_2.h0. The six string elements share
        // d5.b1_2.a.
        z4.a_2 pathMetricsSer = a.a_2.h0(PathMetricsSerializer.INSTANCE);
        z4.a_2 pathMetricsTsSer = a.a_2.h0(PathMetricsTsSerializer.INSTANCE);
        d5.b1_2 strSer = d5.b1_2.a;
        return new z4.a_2[]{strSer, strSer, strSer, strSer, strSer, strSer, pathMetricsSer, pathMetricsTsSer};
    }

    @Override
    public final b5.e_2 d() {
        return descriptor;
    }
}
