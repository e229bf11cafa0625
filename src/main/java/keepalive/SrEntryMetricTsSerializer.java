/*
 * Encodes and decodes SrEntryMetricTs with kotlinx.serialization under the names id, latency_us
 * and full_path. id and latency_us are always written; full_path is written only when set or when
 * the format asks for defaults. deserialize collects fields in any order into a presence mask and
 * passes it to the masking constructor, which rejects input that lacks id or latency_us.
 */
package keepalive;

import java.util.List;

import kotlinx.serialization.UnknownFieldException;
import kotlin.jvm.internal.Intrinsics;

public final class SrEntryMetricTsSerializer implements kotlinx.serialization.internal.GeneratedSerializer<SrEntryMetricTs> {
	public static final SrEntryMetricTsSerializer instance;
	public static final kotlinx.serialization.internal.PluginGeneratedSerialDescriptor descriptor;

	static {
		SrEntryMetricTsSerializer instance2 = new SrEntryMetricTsSerializer();
		instance = instance2;
		// The descriptor refers to the single instance created just above.
		kotlinx.serialization.internal.PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new kotlinx.serialization.internal.PluginGeneratedSerialDescriptor("com.talvirel.unimobile.keepalive.SrEntryMetricTs", instance2, 3);
		// false makes id and latency_us required; full_path below is optional.
		pluginGeneratedSerialDescriptor.addElement("id", false);
		pluginGeneratedSerialDescriptor.addElement("latency_us", false);
		pluginGeneratedSerialDescriptor.addElement("full_path", true);
		descriptor = pluginGeneratedSerialDescriptor;
	}

	@Override
	public final void serialize(kotlinx.serialization.encoding.Encoder encoder, SrEntryMetricTs value) {
		SrEntryMetricTs srEntryMetricTs = (SrEntryMetricTs) value;
		Intrinsics.checkNotNullParameter(srEntryMetricTs, "value");
		kotlinx.serialization.internal.PluginGeneratedSerialDescriptor descriptor2 = descriptor;
		kotlinx.serialization.encoding.CompositeEncoder beginStructure = encoder.beginStructure(descriptor2);
		beginStructure.encodeIntElement(descriptor2, 0, srEntryMetricTs.id);
		// The nullable-Int list serializer keeps null latency slots as null.
		beginStructure.encodeSerializableElement(descriptor2, 1, SrEntryMetricTs.serializers[1], srEntryMetricTs.latencyUs);
		// A null fullPath is skipped unless the format wants defaults encoded.
		if (beginStructure.shouldEncodeElementDefault(descriptor2, 2) || srEntryMetricTs.fullPath != null) {
			beginStructure.encodeNullableSerializableElement(descriptor2, 2, FullPathMetricsTsCompanion.instance, srEntryMetricTs.fullPath);
		}
		beginStructure.endStructure(descriptor2);
	}

	@Override
	public final SrEntryMetricTs deserialize(kotlinx.serialization.encoding.Decoder decoder) {
		kotlinx.serialization.internal.PluginGeneratedSerialDescriptor descriptor = SrEntryMetricTsSerializer.descriptor;
		kotlinx.serialization.encoding.CompositeDecoder beginStructure = decoder.beginStructure(descriptor);
		kotlinx.serialization.KSerializer[] serializers = SrEntryMetricTs.serializers;
		FullPathMetricsTs fullPathMetricsTs = null;
		List list = null;
		int presentMask = 0;
		// 0 is only a starting value; the constructor throws unless bit 0 gets set.
		int id = 0;
		boolean decodeSequentially = true;
		while (decodeSequentially) {
			int decodeElementIndex = beginStructure.decodeElementIndex(descriptor);
			if (decodeElementIndex == -1) {
				decodeSequentially = false;
			} else if (decodeElementIndex == 0) {
				id = beginStructure.decodeIntElement(descriptor, 0);
				presentMask |= 1;
			} else if (decodeElementIndex == 1) {
				// The list is decoded as non-nullable, since latency_us cannot be null as a whole.
				list = (List) beginStructure.decodeSerializableElement(descriptor, 1, serializers[1], list);
				presentMask |= 2;
			} else {
				if (decodeElementIndex != 2) {
					// Indices above 2 are unknown and fail.
					throw new UnknownFieldException(decodeElementIndex);
				}
				fullPathMetricsTs = (FullPathMetricsTs) beginStructure.decodeNullableSerializableElement(descriptor, 2, FullPathMetricsTsCompanion.instance, fullPathMetricsTs);
				presentMask |= 4;
			}
		}
		beginStructure.endStructure(descriptor);
		// id plus latency_us gives mask 3 and a null fullPath. full_path alone gives mask 4, which
		// fails the required check.
		return new SrEntryMetricTs(presentMask, id, list, fullPathMetricsTs);
	}

	@Override
	public final kotlinx.serialization.KSerializer[] childSerializers() {
		kotlinx.serialization.KSerializer[] serializers = SrEntryMetricTs.serializers;
		// The id child is a plain Int, while full_path is made nullable to match its encoding.
		return new kotlinx.serialization.KSerializer[]{kotlinx.serialization.internal.IntSerializer.INSTANCE, serializers[1], kotlinx.serialization.builtins.BuiltinSerializersKt.getNullable(FullPathMetricsTsCompanion.instance)};
	}

	@Override
	public final kotlinx.serialization.descriptors.SerialDescriptor getDescriptor() {
		return descriptor;
	}
}
