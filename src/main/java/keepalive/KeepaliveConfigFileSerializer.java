/*
 * Converts KeepaliveConfigFile to and from kotlinx.serialization formats through one shared
 * instance and one static descriptor. serialize opens a structure and writes each element whose
 * value differs from its default, or whenever the encoder asks for defaults, then closes the
 * structure. The nested endpoint and credentials go through their own serializers. deserialize
 * loops over the element indices the decoder reports until it gets -1, keeping each value and one
 * bit per element in seen. It then hands both to the bitmask constructor, which fills the gaps
 * with defaults. Any index outside 0 to 5 ends decoding with UnknownFieldException.
 */
package keepalive;

import kotlinx.serialization.UnknownFieldException;

/**
 * Reads and writes KeepaliveConfigFile by element index. The indices 0 to 5 follow the order of
 * the addElement calls below and also fix the bit each element sets in the seen mask.
 */
public final class KeepaliveConfigFileSerializer implements kotlinx.serialization.internal.GeneratedSerializer<KeepaliveConfigFile> {
    /**
     * Must be declared above the static block, because static fields initialize in text order and
     * the descriptor below receives INSTANCE. It would still be null if the order were swapped.
     */
    public static final KeepaliveConfigFileSerializer INSTANCE = new KeepaliveConfigFileSerializer();
    public static final kotlinx.serialization.internal.PluginGeneratedSerialDescriptor descriptor;

    static {
        // The count 6 must equal the number of addElement calls and the length of the childSerializers array.
        kotlinx.serialization.internal.PluginGeneratedSerialDescriptor pluginDescriptor = new kotlinx.serialization.internal.PluginGeneratedSerialDescriptor("com.talvirel.unimobile.keepalive.KeepaliveConfigFile", INSTANCE, 6);
        // The second argument true marks each element optional, so the input may omit any of them.
        pluginDescriptor.addElement("domain", true);
        pluginDescriptor.addElement("type", true);
        // Two serial names differ from their field names: oemName is written as oem_name and
        // deviceId as device_id.
        pluginDescriptor.addElement("oem_name", true);
        pluginDescriptor.addElement("device_id", true);
        pluginDescriptor.addElement("keepalive", true);
        pluginDescriptor.addElement("credentials", true);
        descriptor = pluginDescriptor;
    }

    @Override
    public final void serialize(kotlinx.serialization.encoding.Encoder encoder, KeepaliveConfigFile obj) {
        KeepaliveConfigFile value = (KeepaliveConfigFile) obj;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, "value");
        kotlinx.serialization.internal.PluginGeneratedSerialDescriptor descriptor = KeepaliveConfigFileSerializer.descriptor;
        // beginStructure and endStructure must bracket all element writes, and the index passed to
        // each encode call is the element's position in the static block.
        kotlinx.serialization.encoding.CompositeEncoder output = encoder.beginStructure(descriptor);
        // An element equal to its default ("" or a freshly built default object) is skipped unless
        // shouldEncodeElementDefault returns true. Decoding restores the same default, so skipping loses nothing.
        if (output.shouldEncodeElementDefault(descriptor, 0) || !kotlin.jvm.internal.Intrinsics.areEqual(value.domain, "")) {
            output.encodeStringElement(descriptor, 0, value.domain);
        }
        if (output.shouldEncodeElementDefault(descriptor, 1) || !kotlin.jvm.internal.Intrinsics.areEqual(value.type, "")) {
            output.encodeStringElement(descriptor, 1, value.type);
        }
        if (output.shouldEncodeElementDefault(descriptor, 2) || !kotlin.jvm.internal.Intrinsics.areEqual(value.oemName, "")) {
            output.encodeStringElement(descriptor, 2, value.oemName);
        }
        if (output.shouldEncodeElementDefault(descriptor, 3) || !kotlin.jvm.internal.Intrinsics.areEqual(value.deviceId, "")) {
            output.encodeStringElement(descriptor, 3, value.deviceId);
        }
        // A new KeepaliveEndpoint is built only to compare against, so the skip depends on
        // KeepaliveEndpoint.equals treating two default instances as equal.
        if (output.shouldEncodeElementDefault(descriptor, 4) || !kotlin.jvm.internal.Intrinsics.areEqual(value.keepalive, new KeepaliveEndpoint())) {
            output.encodeSerializableElement(descriptor, 4, KeepaliveEndpointSerializer.INSTANCE, value.keepalive);
        }
        if (output.shouldEncodeElementDefault(descriptor, 5) || !kotlin.jvm.internal.Intrinsics.areEqual(value.credentials, new AuthCredentials())) {
            output.encodeSerializableElement(descriptor, 5, AuthCredentialsSerializer.INSTANCE, value.credentials);
        }
        output.endStructure(descriptor);
    }

    @Override
    public final KeepaliveConfigFile deserialize(kotlinx.serialization.encoding.Decoder decoder) {
        kotlinx.serialization.internal.PluginGeneratedSerialDescriptor descriptor = KeepaliveConfigFileSerializer.descriptor;
        kotlinx.serialization.encoding.CompositeDecoder accessor = decoder.beginStructure(descriptor);

        // seen starts at 0 and gains one bit per element read; the constructor ignores any null
        // local whose bit is still clear.
        boolean running = true;
        int seen = 0;
        String domain = null;
        String type = null;
        String oemName = null;
        String deviceId = null;
        KeepaliveEndpoint keepalive = null;
        AuthCredentials credentials = null;
        while (running) {
            // Returns the index of the next element present in the input, or -1 when the structure
            // ends, so the loop handles elements in whatever order the format reports them.
            int index = accessor.decodeElementIndex(descriptor);
            switch (index) {
                case -1:
                    running = false;
                    break;
                case 0:
                    domain = accessor.decodeStringElement(descriptor, 0);
                    seen |= 1;
                    break;
                case 1:
                    type = accessor.decodeStringElement(descriptor, 1);
                    seen |= 2;
                    break;
                case 2:
                    oemName = accessor.decodeStringElement(descriptor, 2);
                    seen |= 4;
                    break;
                case 3:
                    deviceId = accessor.decodeStringElement(descriptor, 3);
                    seen |= 8;
                    break;
                case 4:
                    // The current keepalive is passed as the previous value, so a repeated element
                    // gives the decoder what was read before.
                    keepalive = (KeepaliveEndpoint) accessor.decodeSerializableElement(descriptor, 4, KeepaliveEndpointSerializer.INSTANCE, keepalive);
                    seen |= 16;
                    break;
                case 5:
                    credentials = (AuthCredentials) accessor.decodeSerializableElement(descriptor, 5, AuthCredentialsSerializer.INSTANCE, credentials);
                    seen |= 32;
                    break;
                default:
                    throw new UnknownFieldException(index);
            }
        }
        accessor.endStructure(descriptor);
        // For input holding only domain, seen = 1, so the result keeps domain, the other strings
        // are empty, and keepalive and credentials are new defaults.
        return new KeepaliveConfigFile(seen, domain, type, oemName, deviceId, keepalive, credentials);
    }

    @Override
    public final kotlinx.serialization.KSerializer[] childSerializers() {
        kotlinx.serialization.internal.StringSerializer strSer = kotlinx.serialization.internal.StringSerializer.INSTANCE;
        // Order must match the element indices: four strings, then the endpoint and credentials
        // serializers.
        return new kotlinx.serialization.KSerializer[]{strSer, strSer, strSer, strSer, KeepaliveEndpointSerializer.INSTANCE, AuthCredentialsSerializer.INSTANCE};
    }

    @Override
    public final kotlinx.serialization.descriptors.SerialDescriptor getDescriptor() {
        return descriptor;
    }
}
