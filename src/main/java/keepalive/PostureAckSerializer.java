package keepalive;

import kotlinx.serialization.UnknownFieldException;

/**
 * Has two optional elements: status defaults to "" and userNotice to null. These are the same
 * defaults the PostureAck seen constructor fills in.
 */
public final class PostureAckSerializer implements d5.z_2 {
    public static final PostureAckSerializer INSTANCE = new PostureAckSerializer();
    public static final d5.r0_2 descriptor;

    static {
        d5.r0_2 pluginDescriptor = new d5.r0_2("com.talvirel.unimobile.keepalive.PostureAck", INSTANCE, 2);
        pluginDescriptor.l("status", true);
        pluginDescriptor.l("user_notice", true);
        descriptor = pluginDescriptor;
    }

    @Override
    public final void a(f5.v_2 encoder, Object obj) {
        PostureAck value = (PostureAck) obj;
        g4.h_2.e(value, "value");
        d5.r0_2 descriptor = PostureAckSerializer.descriptor;
        f5.v_2 output = encoder.a(descriptor);
        // status is written only when non-empty and userNotice only when non-null, unless output.w
        // returns true.
        if (output.w(descriptor) || !g4.h_2.a(value.status, "")) {
            output.u(descriptor, 0, value.status);
        }
        if (output.w(descriptor) || value.userNotice != null) {
            output.p(descriptor, 1, UserNoticeSerializer.INSTANCE, value.userNotice);
        }
        output.v(descriptor);
    }

    @Override
    public final Object b(c5.b_2 decoder) {
        d5.r0_2 descriptor = PostureAckSerializer.descriptor;
        c5.a_2 accessor = decoder.e(descriptor);

        boolean running = true;
        int seen = 0;
        String status = null;
        UserNotice userNotice = null;
        while (running) {
            int index = accessor.t(descriptor);
            switch (index) {
                case -1:
                    running = false;
                    break;
                case 0:
                    status = accessor.C(descriptor, 0);
                    seen |= 1;
                    break;
                case 1:
                    // userNotice is nullable, so it is read with f, while status is read with C.
                    userNotice = (UserNotice) accessor.f(descriptor, 1, UserNoticeSerializer.INSTANCE, userNotice);
                    seen |= 2;
                    break;
                default:
                    throw new UnknownFieldException(index);
            }
        }
        accessor.u(descriptor);
        return new PostureAck(seen, status, userNotice);
    }

    @Override
    public final z4.a_2[] c() {
        // Entry order matches the indices: status at 0, userNotice at 1.
        z4.a_2 userNoticeSer = a.a_2.h0(UserNoticeSerializer.INSTANCE);
        return new z4.a_2[]{d5.b1_2.a, userNoticeSer};
    }

    @Override
    public final b5.e_2 d() {
        return descriptor;
    }
}
