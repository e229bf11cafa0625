/*
 * Maps AuthCredentials to five string elements and back. serialize, deserialize and
 * childSerializers all index the fields in the order of NAMES. On write, an empty string is
 * skipped unless the format asks for defaults. On read, each element's index sets one bit in a
 * mask handed to the constructor.
 */
package keepalive;

import kotlinx.serialization.UnknownFieldException;

/**
 * Serializer for AuthCredentials: five optional strings; one equal to "" is left out.
 */
public final class AuthCredentialsSerializer implements kotlinx.serialization.internal.GeneratedSerializer<AuthCredentials> {
    public static final AuthCredentialsSerializer INSTANCE = new AuthCredentialsSerializer();
    public static final kotlinx.serialization.internal.PluginGeneratedSerialDescriptor descriptor;
    /**
     * Positions 0 to 4 here must match the field arrays in serialize and deserialize and the order
     * of childSerializers. Reordering one without the others swaps values between keys.
     */
    private static final String[] NAMES = {"access_token", "refresh_token", "app_id", "app_secret", "device_id"};

    static {
        kotlinx.serialization.internal.PluginGeneratedSerialDescriptor pluginDescriptor = new kotlinx.serialization.internal.PluginGeneratedSerialDescriptor("com.talvirel.unimobile.keepalive.AuthCredentials", INSTANCE, 5);
        for (String name : NAMES) {
            // Passing true marks every element optional, so a missing key is not an error at this
            // level.
            pluginDescriptor.addElement(name, true);
        }
        descriptor = pluginDescriptor;
    }

    @Override
    public final void serialize(kotlinx.serialization.encoding.Encoder encoder, AuthCredentials value) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, "value");
        kotlinx.serialization.encoding.CompositeEncoder output = encoder.beginStructure(descriptor);
        String[] fields = {value.accessToken, value.refreshToken, value.appId, value.appSecret, value.deviceId};
        for (int i = 0; i < fields.length; i++) {
            // With a Json whose encodeDefaults is off, an accessToken of "" writes no access_token
            // key, while any other value is written.
            if (output.shouldEncodeElementDefault(descriptor, i) || !kotlin.jvm.internal.Intrinsics.areEqual(fields[i], "")) {
                output.encodeStringElement(descriptor, i, fields[i]);
            }
        }
        output.endStructure(descriptor);
    }

    @Override
    public final AuthCredentials deserialize(kotlinx.serialization.encoding.Decoder decoder) {
        kotlinx.serialization.encoding.CompositeDecoder accessor = decoder.beginStructure(descriptor);
        String[] fields = new String[5];
        int seen = 0;
        while (true) {
            int index = accessor.decodeElementIndex(descriptor);
            // -1 is CompositeDecoder.DECODE_DONE, the end of the object.
            if (index == -1) {
                break;
            }
            // Indices outside 0..4 cannot map to a field.
            if (index < 0 || index > 4) {
                throw new UnknownFieldException(index);
            }
            fields[index] = accessor.decodeStringElement(descriptor, index);
            // Each read element sets its bit. Reading only access_token and device_id gives 1 | 16
            // = 17.
            seen |= 1 << index;
        }
        accessor.endStructure(descriptor);
        // Elements never read stay null in the array.
        return new AuthCredentials(seen, fields[0], fields[1], fields[2], fields[3], fields[4]);
    }

    @Override
    public final kotlinx.serialization.KSerializer[] childSerializers() {
        kotlinx.serialization.internal.StringSerializer s = kotlinx.serialization.internal.StringSerializer.INSTANCE;
        return new kotlinx.serialization.KSerializer[]{s, s, s, s, s};
    }

    @Override
    public final kotlinx.serialization.descriptors.SerialDescriptor getDescriptor() {
        return descriptor;
    }
}
