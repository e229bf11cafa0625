/*
 * Converts PostureAck to and from kotlinx.serialization formats with two optional elements, status
 * at index 0 and user_notice at index 1. Unless the encoder asks for defaults, serialize omits an
 * empty status and a null notice. deserialize reads indices until -1, records a seen bit for each
 * element, and builds the result through the bitmask constructor. Any other index throws
 * UnknownFieldException.
 */
package keepalive;

import kotlinx.serialization.UnknownFieldException;

public final class PostureAckSerializer implements kotlinx.serialization.internal.GeneratedSerializer<PostureAck> {
    /**
     * Declared above the static block, because the descriptor constructor there receives this
     * instance.
     */
    public static final PostureAckSerializer INSTANCE = new PostureAckSerializer();
    public static final kotlinx.serialization.internal.PluginGeneratedSerialDescriptor descriptor;

    static {
        // The element count 2 must equal the number of addElement calls and the length of the
        // childSerializers array.
        kotlinx.serialization.internal.PluginGeneratedSerialDescriptor pluginDescriptor = new kotlinx.serialization.internal.PluginGeneratedSerialDescriptor("com.talvirel.unimobile.keepalive.PostureAck", INSTANCE, 2);
        pluginDescriptor.addElement("status", true);
        pluginDescriptor.addElement("user_notice", true);
        descriptor = pluginDescriptor;
    }

    @Override
    public final void serialize(kotlinx.serialization.encoding.Encoder encoder, PostureAck obj) {
        PostureAck value = (PostureAck) obj;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, "value");
        kotlinx.serialization.internal.PluginGeneratedSerialDescriptor descriptor = PostureAckSerializer.descriptor;
        kotlinx.serialization.encoding.CompositeEncoder output = encoder.beginStructure(descriptor);
        if (output.shouldEncodeElementDefault(descriptor, 0) || !kotlin.jvm.internal.Intrinsics.areEqual(value.status, "")) {
            output.encodeStringElement(descriptor, 0, value.status);
        }
        // A null notice is skipped, but when shouldEncodeElementDefault is true it is written as
        // an explicit null through the nullable encoder.
        if (output.shouldEncodeElementDefault(descriptor, 1) || value.userNotice != null) {
            output.encodeNullableSerializableElement(descriptor, 1, UserNoticeSerializer.INSTANCE, value.userNotice);
        }
        output.endStructure(descriptor);
    }

    @Override
    public final PostureAck deserialize(kotlinx.serialization.encoding.Decoder decoder) {
        kotlinx.serialization.internal.PluginGeneratedSerialDescriptor descriptor = PostureAckSerializer.descriptor;
        kotlinx.serialization.encoding.CompositeDecoder accessor = decoder.beginStructure(descriptor);

        boolean running = true;
        // seen gets bit 1 for status and bit 2 for user_notice; for input holding only status,
        // seen = 1 and the notice stays null.
        int seen = 0;
        String status = null;
        UserNotice userNotice = null;
        while (running) {
            int index = accessor.decodeElementIndex(descriptor);
            switch (index) {
                case -1:
                    running = false;
                    break;
                case 0:
                    status = accessor.decodeStringElement(descriptor, 0);
                    seen |= 1;
                    break;
                case 1:
                    // An explicit null in the input still sets bit 2, giving the same null result
                    // as an absent element.
                    userNotice = (UserNotice) accessor.decodeNullableSerializableElement(descriptor, 1, UserNoticeSerializer.INSTANCE, userNotice);
                    seen |= 2;
                    break;
                default:
                    throw new UnknownFieldException(index);
            }
        }
        accessor.endStructure(descriptor);
        return new PostureAck(seen, status, userNotice);
    }

    @Override
    public final kotlinx.serialization.KSerializer[] childSerializers() {
        kotlinx.serialization.KSerializer userNoticeSer = kotlinx.serialization.builtins.BuiltinSerializersKt.getNullable(UserNoticeSerializer.INSTANCE);
        // The string serializer comes first, then the nullable-wrapped UserNotice serializer,
        // matching the element indices.
        return new kotlinx.serialization.KSerializer[]{kotlinx.serialization.internal.StringSerializer.INSTANCE, userNoticeSer};
    }

    @Override
    public final kotlinx.serialization.descriptors.SerialDescriptor getDescriptor() {
        return descriptor;
    }
}
