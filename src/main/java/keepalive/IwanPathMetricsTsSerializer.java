/*
 * Converts IwanPathMetricsTs to and from any kotlinx.serialization format, using a two-element
 * descriptor whose fields active and servers are both optional. serialize writes a field only when
 * it is non-null or when the format asks for defaults. deserialize reads fields in whatever order
 * the decoder gives and records each one it sees in a bit mask. It then hands the mask to the
 * masking constructor, so absent fields come out null.
 */
package keepalive;

import java.util.List;

import kotlinx.serialization.UnknownFieldException;
import kotlin.jvm.internal.Intrinsics;

public final class IwanPathMetricsTsSerializer implements kotlinx.serialization.internal.GeneratedSerializer<IwanPathMetricsTs> {
	public static final IwanPathMetricsTsSerializer instance;
	public static final kotlinx.serialization.internal.PluginGeneratedSerialDescriptor descriptor;

	static {
		// The instance is created first because the descriptor constructor takes it.
		IwanPathMetricsTsSerializer iwanPathMetricsTsSerializer = new IwanPathMetricsTsSerializer();
		instance = iwanPathMetricsTsSerializer;
		kotlinx.serialization.internal.PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new kotlinx.serialization.internal.PluginGeneratedSerialDescriptor("com.talvirel.unimobile.keepalive.IwanPathMetricsTs", iwanPathMetricsTsSerializer, 2);
		// The true flag marks the element optional, letting it be left out of the output and the
		// input.
		pluginGeneratedSerialDescriptor.addElement("active", true);
		pluginGeneratedSerialDescriptor.addElement("servers", true);
		descriptor = pluginGeneratedSerialDescriptor;
	}

	@Override
	public final void serialize(kotlinx.serialization.encoding.Encoder encoder, IwanPathMetricsTs value) {
		IwanPathMetricsTs iwanPathMetricsTs = (IwanPathMetricsTs) value;
		Intrinsics.checkNotNullParameter(iwanPathMetricsTs, "value");
		kotlinx.serialization.internal.PluginGeneratedSerialDescriptor descriptor2 = descriptor;
		kotlinx.serialization.encoding.CompositeEncoder beginStructure = encoder.beginStructure(descriptor2);
		// Lets the format force out a null active; otherwise null is skipped.
		boolean encodeActive = beginStructure.shouldEncodeElementDefault(descriptor2, 0);
		ActiveRoute activeRoute = iwanPathMetricsTs.active;
		if (encodeActive || activeRoute != null) {
			beginStructure.encodeNullableSerializableElement(descriptor2, 0, IwanActiveSerializer.INSTANCE, activeRoute);
		}
		boolean encodeServers = beginStructure.shouldEncodeElementDefault(descriptor2, 1);
		List servers = iwanPathMetricsTs.servers;
		if (encodeServers || servers != null) {
			// Uses the list serializer kept in IwanPathMetricsTs.serializers[1], so both
			// directions share it.
			beginStructure.encodeNullableSerializableElement(descriptor2, 1, IwanPathMetricsTs.serializers[1], servers);
		}
		beginStructure.endStructure(descriptor2);
	}

	@Override
	public final IwanPathMetricsTs deserialize(kotlinx.serialization.encoding.Decoder decoder) {
		kotlinx.serialization.internal.PluginGeneratedSerialDescriptor descriptor = IwanPathMetricsTsSerializer.descriptor;
		kotlinx.serialization.encoding.CompositeDecoder beginStructure = decoder.beginStructure(descriptor);
		kotlinx.serialization.KSerializer[] serializers = IwanPathMetricsTs.serializers;
		ActiveRoute activeRoute = null;
		List list = null;
		int presentMask = 0;
		boolean decodeSequentially = true;
		while (decodeSequentially) {
			// -1 means no elements remain; 0 and 1 are the indices added in the static block.
			int decodeElementIndex = beginStructure.decodeElementIndex(descriptor);
			if (decodeElementIndex == -1) {
				decodeSequentially = false;
			} else if (decodeElementIndex == 0) {
				// The earlier value is passed back so the decoder has it if the element repeats.
				activeRoute = (ActiveRoute) beginStructure.decodeNullableSerializableElement(descriptor, 0, IwanActiveSerializer.INSTANCE, activeRoute);
				presentMask |= 1;
			} else {
				if (decodeElementIndex != 1) {
					// Any index other than -1, 0 or 1 ends decoding with UnknownFieldException.
					throw new UnknownFieldException(decodeElementIndex);
				}
				list = (List) beginStructure.decodeNullableSerializableElement(descriptor, 1, serializers[1], list);
				presentMask |= 2;
			}
		}
		beginStructure.endStructure(descriptor);
		// Input with only servers leaves mask 2, so active comes out null.
		return new IwanPathMetricsTs(presentMask, activeRoute, list);
	}

	@Override
	public final kotlinx.serialization.KSerializer[] childSerializers() {
		kotlinx.serialization.KSerializer[] serializers = IwanPathMetricsTs.serializers;
		// Both children are wrapped as nullable, matching the nullable element encoding used
		// above.
		return new kotlinx.serialization.KSerializer[]{kotlinx.serialization.builtins.BuiltinSerializersKt.getNullable(IwanActiveSerializer.INSTANCE), kotlinx.serialization.builtins.BuiltinSerializersKt.getNullable(serializers[1])};
	}

	@Override
	public final kotlinx.serialization.descriptors.SerialDescriptor getDescriptor() {
		return descriptor;
	}
}
