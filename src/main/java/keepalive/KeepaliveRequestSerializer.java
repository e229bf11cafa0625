/*
 * Converts KeepaliveRequest to and from kotlinx.serialization formats with eight optional
 * elements. Unless the encoder asks for defaults, serialize writes the six strings only when they
 * are non-empty and the two metric objects only when they are non-null. deserialize loops over the
 * reported indices until -1, collecting the values and a seen bitmask. It passes both to the
 * bitmask constructor, so absent strings become empty and absent metrics null. childSerializers
 * must list the same serializers in the same order as the element indices, and an unexpected index
 * throws UnknownFieldException.
 */
package keepalive;

import kotlinx.serialization.UnknownFieldException;

public final class KeepaliveRequestSerializer implements kotlinx.serialization.internal.GeneratedSerializer<KeepaliveRequest> {
    /**
     * Declared before the static block, which passes it to the descriptor; static initialization
     * runs in text order, so it is already set there.
     */
    public static final KeepaliveRequestSerializer INSTANCE = new KeepaliveRequestSerializer();
    public static final kotlinx.serialization.internal.PluginGeneratedSerialDescriptor descriptor;

    static {
        // The count 8 must equal the number of addElement calls below and the length of the array
        // returned by childSerializers.
        kotlinx.serialization.internal.PluginGeneratedSerialDescriptor pluginDescriptor = new kotlinx.serialization.internal.PluginGeneratedSerialDescriptor("com.talvirel.unimobile.keepalive.KeepaliveRequest", INSTANCE, 8);
        // Every element is optional (true), and the serial names use underscores, such as
        // serverlist_version for serverlistVersion and path_metrics_ts for pathMetricsTs.
        pluginDescriptor.addElement("domain", true);
        pluginDescriptor.addElement("type", true);
        pluginDescriptor.addElement("oem_name", true);
        pluginDescriptor.addElement("device_id", true);
        pluginDescriptor.addElement("server_id", true);
        pluginDescriptor.addElement("serverlist_version", true);
        pluginDescriptor.addElement("path_metrics", true);
        pluginDescriptor.addElement("path_metrics_ts", true);
        descriptor = pluginDescriptor;
    }

    @Override
    public final void serialize(kotlinx.serialization.encoding.Encoder encoder, KeepaliveRequest obj) {
        KeepaliveRequest value = (KeepaliveRequest) obj;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, "value");
        kotlinx.serialization.internal.PluginGeneratedSerialDescriptor descriptor = KeepaliveRequestSerializer.descriptor;
        // All writes must sit between beginStructure and endStructure on this composite encoder.
        kotlinx.serialization.encoding.CompositeEncoder output = encoder.beginStructure(descriptor);
        // For domain equal to the empty string, with no forced defaults, this test is false and
        // the element is omitted; decoding then restores the empty string because its bit stays
        // clear.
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
        if (output.shouldEncodeElementDefault(descriptor, 4) || !kotlin.jvm.internal.Intrinsics.areEqual(value.serverId, "")) {
            output.encodeStringElement(descriptor, 4, value.serverId);
        }
        if (output.shouldEncodeElementDefault(descriptor, 5) || !kotlin.jvm.internal.Intrinsics.areEqual(value.serverlistVersion, "")) {
            output.encodeStringElement(descriptor, 5, value.serverlistVersion);
        }
        // pathMetrics and pathMetricsTs default to null, so they are skipped only when null unless
        // shouldEncodeElementDefault returns true. They are written with encodeNullableSerializableElement.
        if (output.shouldEncodeElementDefault(descriptor, 6) || value.pathMetrics != null) {
            output.encodeNullableSerializableElement(descriptor, 6, PathMetricsSerializer.INSTANCE, value.pathMetrics);
        }
        if (output.shouldEncodeElementDefault(descriptor, 7) || value.pathMetricsTs != null) {
            // pathMetricsTs is written with PathMetricsTsSerializer even though its field type is
            // PathMetricsSnapshot; deserialize and childSerializers use the same serializer.
            output.encodeNullableSerializableElement(descriptor, 7, PathMetricsTsSerializer.INSTANCE, value.pathMetricsTs);
        }
        output.endStructure(descriptor);
    }

    @Override
    public final KeepaliveRequest deserialize(kotlinx.serialization.encoding.Decoder decoder) {
        kotlinx.serialization.internal.PluginGeneratedSerialDescriptor descriptor = KeepaliveRequestSerializer.descriptor;
        kotlinx.serialization.encoding.CompositeDecoder accessor = decoder.beginStructure(descriptor);

        // running stays true until the decoder returns -1; seen collects one bit per element read,
        // from 1 for domain to 128 for pathMetricsTs.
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
        while (running) {
            // The decoder reports the index of each present element, in whatever order the format
            // yields them.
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
                    serverId = accessor.decodeStringElement(descriptor, 4);
                    seen |= 16;
                    break;
                case 5:
                    serverlistVersion = accessor.decodeStringElement(descriptor, 5);
                    seen |= 32;
                    break;
                // The nullable elements are read with decodeNullableSerializableElement and the others
                // with decodeStringElement, as serialize writes them.
                case 6:
                    // The current pathMetrics is passed as the previous value. An explicit null in
                    // the input sets the field to null while still setting bit 64.
                    pathMetrics = (PathMetrics) accessor.decodeNullableSerializableElement(descriptor, 6, PathMetricsSerializer.INSTANCE, pathMetrics);
                    seen |= 64;
                    break;
                case 7:
                    pathMetricsTs = (PathMetricsSnapshot) accessor.decodeNullableSerializableElement(descriptor, 7, PathMetricsTsSerializer.INSTANCE, pathMetricsTs);
                    seen |= 128;
                    break;
                default:
                    // Any index outside 0 to 7 stops decoding with this exception instead of
                    // skipping the element.
                    throw new UnknownFieldException(index);
            }
        }
        accessor.endStructure(descriptor);
        // For input holding only server_id and path_metrics, seen = 16 | 64 = 80, so serverId and
        // pathMetrics are kept and everything else takes its default.
        return new KeepaliveRequest(seen, domain, type, oemName, deviceId, serverId, serverlistVersion, pathMetrics, pathMetricsTs);
    }

    @Override
    public final kotlinx.serialization.KSerializer[] childSerializers() {
        // Only the two nullable elements are wrapped by BuiltinSerializersKt.getNullable. The six string elements share
        // kotlinx.serialization.internal.StringSerializer.INSTANCE.
        kotlinx.serialization.KSerializer pathMetricsSer = kotlinx.serialization.builtins.BuiltinSerializersKt.getNullable(PathMetricsSerializer.INSTANCE);
        kotlinx.serialization.KSerializer pathMetricsTsSer = kotlinx.serialization.builtins.BuiltinSerializersKt.getNullable(PathMetricsTsSerializer.INSTANCE);
        kotlinx.serialization.internal.StringSerializer strSer = kotlinx.serialization.internal.StringSerializer.INSTANCE;
        // Array order follows element indices 0 to 7, with the six strings first.
        return new kotlinx.serialization.KSerializer[]{strSer, strSer, strSer, strSer, strSer, strSer, pathMetricsSer, pathMetricsTsSer};
    }

    @Override
    public final kotlinx.serialization.descriptors.SerialDescriptor getDescriptor() {
        return descriptor;
    }
}
