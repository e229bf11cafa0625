/*
 * Maps SrFullPathMetric to and from three int fields: rtt_ms, rtt_us and loss_pct, where rtt_us is
 * the only optional one. serialize always writes rtt_ms and loss_pct, and writes rtt_us only when
 * it is nonzero or when the format encodes defaults. deserialize gathers whichever fields arrive,
 * in any order, and passes a presence mask to SrFullPathMetric's mask-taking constructor.
 */
package keepalive;

import kotlinx.serialization.UnknownFieldException;
import kotlin.jvm.internal.Intrinsics;

public final class SrFullPathMetricSerializer implements kotlinx.serialization.internal.GeneratedSerializer<SrFullPathMetric> {
	public static final SrFullPathMetricSerializer instance;
	public static final kotlinx.serialization.internal.PluginGeneratedSerialDescriptor descriptor;

	static {
		// The instance is built first because the descriptor needs it.
		SrFullPathMetricSerializer srFullPathMetricSerializer = new SrFullPathMetricSerializer();
		instance = srFullPathMetricSerializer;
		kotlinx.serialization.internal.PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new kotlinx.serialization.internal.PluginGeneratedSerialDescriptor("com.talvirel.unimobile.keepalive.SrFullPathMetric", srFullPathMetricSerializer, 3);
		// false makes rtt_ms and loss_pct required; true makes rtt_us optional.
		pluginGeneratedSerialDescriptor.addElement("rtt_ms", false);
		pluginGeneratedSerialDescriptor.addElement("rtt_us", true);
		pluginGeneratedSerialDescriptor.addElement("loss_pct", false);
		descriptor = pluginGeneratedSerialDescriptor;
	}

	@Override
	public final void serialize(kotlinx.serialization.encoding.Encoder encoder, SrFullPathMetric value) {
		SrFullPathMetric srFullPathMetric = (SrFullPathMetric) value;
		Intrinsics.checkNotNullParameter(srFullPathMetric, "value");
		kotlinx.serialization.internal.PluginGeneratedSerialDescriptor descriptor2 = descriptor;
		kotlinx.serialization.encoding.CompositeEncoder beginStructure = encoder.beginStructure(descriptor2);
		beginStructure.encodeIntElement(descriptor2, 0, srFullPathMetric.rttMs);
		// Zero counts as the default and is left out. For example, rttMs 12 with rttUs 0 writes
		// only rtt_ms and loss_pct.
		if (beginStructure.shouldEncodeElementDefault(descriptor2, 1) || srFullPathMetric.rttUs != 0) {
			beginStructure.encodeIntElement(descriptor2, 1, srFullPathMetric.rttUs);
		}
		beginStructure.encodeIntElement(descriptor2, 2, srFullPathMetric.lossPct);
		beginStructure.endStructure(descriptor2);
	}

	@Override
	public final SrFullPathMetric deserialize(kotlinx.serialization.encoding.Decoder decoder) {
		kotlinx.serialization.internal.PluginGeneratedSerialDescriptor descriptor = SrFullPathMetricSerializer.descriptor;
		kotlinx.serialization.encoding.CompositeDecoder beginStructure = decoder.beginStructure(descriptor);
		// Mask bits 1, 2 and 4 stand for rtt_ms, rtt_us and loss_pct; missing fields keep their
		// zero starting values.
		int presentMask = 0;
		int rttMs = 0;
		int rttUs = 0;
		int lossPct = 0;
		boolean decodeSequentially = true;
		while (decodeSequentially) {
			int decodeElementIndex = beginStructure.decodeElementIndex(descriptor);
			if (decodeElementIndex == -1) {
				decodeSequentially = false;
			} else if (decodeElementIndex == 0) {
				rttMs = beginStructure.decodeIntElement(descriptor, 0);
				presentMask |= 1;
			} else if (decodeElementIndex == 1) {
				rttUs = beginStructure.decodeIntElement(descriptor, 1);
				presentMask |= 2;
			} else {
				if (decodeElementIndex != 2) {
					// Any index outside 0-2 raises UnknownFieldException.
					throw new UnknownFieldException(decodeElementIndex);
				}
				lossPct = beginStructure.decodeIntElement(descriptor, 2);
				presentMask |= 4;
			}
		}
		beginStructure.endStructure(descriptor);
		// Input missing rtt_us gives mask 5 and rttUs 0.
		return new SrFullPathMetric(presentMask, rttMs, rttUs, lossPct);
	}

	@Override
	public final kotlinx.serialization.KSerializer[] childSerializers() {
		kotlinx.serialization.internal.IntSerializer intSerializer = kotlinx.serialization.internal.IntSerializer.INSTANCE;
		// All three children share the one IntSerializer, and none is nullable.
		return new kotlinx.serialization.KSerializer[]{intSerializer, intSerializer, intSerializer};
	}

	@Override
	public final kotlinx.serialization.descriptors.SerialDescriptor getDescriptor() {
		return descriptor;
	}
}
