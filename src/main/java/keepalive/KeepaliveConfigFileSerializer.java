package keepalive;

import kotlinx.serialization.UnknownFieldException;

/**
 * Reads and writes KeepaliveConfigFile by element index. The indices 0 to 5 follow the order of
 * the l calls below and also fix the bit each element sets in the seen mask.
 */
public final class KeepaliveConfigFileSerializer implements d5.z_2 {
    public static final KeepaliveConfigFileSerializer INSTANCE = new KeepaliveConfigFileSerializer();
    public static final d5.r0_2 descriptor;

    static {
        // The count 6 must equal the number of l calls and the length of the array returned by c.
        d5.r0_2 pluginDescriptor = new d5.r0_2("com.talvirel.unimobile.keepalive.KeepaliveConfigFile", INSTANCE, 6);
        pluginDescriptor.l("domain", true);
        pluginDescriptor.l("type", true);
        pluginDescriptor.l("oem_name", true);
        pluginDescriptor.l("device_id", true);
        pluginDescriptor.l("keepalive", true);
        pluginDescriptor.l("credentials", true);
        descriptor = pluginDescriptor;
    }

    @Override
    public final void a(f5.v_2 encoder, Object obj) {
        KeepaliveConfigFile value = (KeepaliveConfigFile) obj;
        g4.h_2.e(value, "value");
        d5.r0_2 descriptor = KeepaliveConfigFileSerializer.descriptor;
        f5.v_2 output = encoder.a(descriptor);
        // An element equal to its default ("" or a freshly built default object) is skipped unless
        // output.w returns true. Decoding restores the same default, so skipping loses nothing.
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
        // Skipping here relies on KeepaliveEndpoint equals, so a non-default endpoint is always
        // written.
        if (output.w(descriptor) || !g4.h_2.a(value.keepalive, new KeepaliveEndpoint())) {
            output.q(descriptor, 4, KeepaliveEndpointSerializer.INSTANCE, value.keepalive);
        }
        if (output.w(descriptor) || !g4.h_2.a(value.credentials, new AuthCredentials())) {
            output.q(descriptor, 5, AuthCredentialsSerializer.INSTANCE, value.credentials);
        }
        output.v(descriptor);
    }

    @Override
    public final Object b(c5.b_2 decoder) {
        d5.r0_2 descriptor = KeepaliveConfigFileSerializer.descriptor;
        c5.a_2 accessor = decoder.e(descriptor);

        boolean running = true;
        int seen = 0;
        String domain = null;
        String type = null;
        String oemName = null;
        String deviceId = null;
        KeepaliveEndpoint keepalive = null;
        AuthCredentials credentials = null;
        // Elements may arrive in any order, and each sets bit 1 << index. Example: if only domain
        // and credentials are present, seen = 1 | 32 = 33.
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
                    keepalive = (KeepaliveEndpoint) accessor.l(descriptor, 4, KeepaliveEndpointSerializer.INSTANCE, keepalive);
                    seen |= 16;
                    break;
                case 5:
                    credentials = (AuthCredentials) accessor.l(descriptor, 5, AuthCredentialsSerializer.INSTANCE, credentials);
                    seen |= 32;
                    break;
                // Any index other than -1 and 0 to 5 aborts decoding.
                default:
                    throw new UnknownFieldException(index);
            }
        }
        accessor.u(descriptor);
        return new KeepaliveConfigFile(seen, domain, type, oemName, deviceId, keepalive, credentials);
    }

    /**
     * Entry order must match the element indices: four strings, then the endpoint, then the
     * credentials.
     */
    @Override
    public final z4.a_2[] c() {
        d5.b1_2 strSer = d5.b1_2.a;
        return new z4.a_2[]{strSer, strSer, strSer, strSer, KeepaliveEndpointSerializer.INSTANCE, AuthCredentialsSerializer.INSTANCE};
    }

    @Override
    public final b5.e_2 d() {
        return descriptor;
    }
}
