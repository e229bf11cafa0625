package keepalive;

import kotlinx.serialization.UnknownFieldException;
import g4.h_2;

/**
 * Serializer for SrFullPathMetric; rtt_ms and loss_pct are required, rtt_us is optional.
 */
public final class SrFullPathMetricSerializer implements d5.z_2 {
	public static final SrFullPathMetricSerializer instance;
	public static final d5.r0_2 descriptor;

	static {
		SrFullPathMetricSerializer srFullPathMetricSerializer = new SrFullPathMetricSerializer();
		instance = srFullPathMetricSerializer;
		d5.r0_2 pluginGeneratedSerialDescriptor = new d5.r0_2("com.talvirel.unimobile.keepalive.SrFullPathMetric", srFullPathMetricSerializer, 3);
		pluginGeneratedSerialDescriptor.l("rtt_ms", false);
		pluginGeneratedSerialDescriptor.l("rtt_us", true);
		pluginGeneratedSerialDescriptor.l("loss_pct", false);
		descriptor = pluginGeneratedSerialDescriptor;
	}

	@Override
	public final void a(f5.v_2 encoder, Object value) {
		SrFullPathMetric srFullPathMetric = (SrFullPathMetric) value;
		h_2.e(srFullPathMetric, "value");
		d5.r0_2 descriptor2 = descriptor;
		f5.v_2 beginStructure = encoder.a(descriptor2);
		beginStructure.l(0, srFullPathMetric.rttMs, descriptor2);
		// rtt_us is written when non-zero, or when the descriptor check returns true; a zero
		// rtt_us is otherwise left out.
		if (beginStructure.w(descriptor2) || srFullPathMetric.rttUs != 0) {
			beginStructure.l(1, srFullPathMetric.rttUs, descriptor2);
		}
		beginStructure.l(2, srFullPathMetric.lossPct, descriptor2);
		beginStructure.v(descriptor2);
	}

	@Override
	public final Object b(c5.b_2 decoder) {
		d5.r0_2 descriptor = SrFullPathMetricSerializer.descriptor;
		c5.a_2 beginStructure = decoder.e(descriptor);
		int presentMask = 0;
		int rttMs = 0;
		// An absent rtt_us stays 0 and leaves bit 2 clear in presentMask.
		int rttUs = 0;
		int lossPct = 0;
		boolean decodeSequentially = true;
		while (decodeSequentially) {
			int decodeElementIndex = beginStructure.t(descriptor);
			if (decodeElementIndex == -1) {
				decodeSequentially = false;
			} else if (decodeElementIndex == 0) {
				rttMs = beginStructure.D(descriptor, 0);
				presentMask |= 1;
			} else if (decodeElementIndex == 1) {
				rttUs = beginStructure.D(descriptor, 1);
				presentMask |= 2;
			} else {
				// Indices beyond 2 are rejected.
				if (decodeElementIndex != 2) {
					throw new UnknownFieldException(decodeElementIndex);
				}
				lossPct = beginStructure.D(descriptor, 2);
				presentMask |= 4;
			}
		}
		beginStructure.u(descriptor);
		return new SrFullPathMetric(presentMask, rttMs, rttUs, lossPct);
	}

	@Override
	public final z4.a_2[] c() {
		d5.e0_2 intSerializer = d5.e0_2.a;
		// All three fields share one int serializer, in descriptor order.
		return new z4.a_2[]{intSerializer, intSerializer, intSerializer};
	}

	@Override
	public final b5.e_2 d() {
		return descriptor;
	}
}
