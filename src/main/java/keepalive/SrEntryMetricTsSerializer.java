package keepalive;

import java.util.List;

import kotlinx.serialization.UnknownFieldException;
import g4.h_2;

/**
 * Serializer for SrEntryMetricTs; id and latency_us are required, full_path is optional.
 */
public final class SrEntryMetricTsSerializer implements d5.z_2 {
	public static final SrEntryMetricTsSerializer instance;
	public static final d5.r0_2 descriptor;

	static {
		SrEntryMetricTsSerializer instance2 = new SrEntryMetricTsSerializer();
		instance = instance2;
		d5.r0_2 pluginGeneratedSerialDescriptor = new d5.r0_2("com.talvirel.unimobile.keepalive.SrEntryMetricTs", instance2, 3);
		pluginGeneratedSerialDescriptor.l("id", false);
		pluginGeneratedSerialDescriptor.l("latency_us", false);
		pluginGeneratedSerialDescriptor.l("full_path", true);
		descriptor = pluginGeneratedSerialDescriptor;
	}

	@Override
	public final void a(f5.v_2 encoder, Object value) {
		SrEntryMetricTs srEntryMetricTs = (SrEntryMetricTs) value;
		h_2.e(srEntryMetricTs, "value");
		d5.r0_2 descriptor2 = descriptor;
		f5.v_2 beginStructure = encoder.a(descriptor2);
		beginStructure.l(0, srEntryMetricTs.id, descriptor2);
		beginStructure.q(descriptor2, 1, SrEntryMetricTs.serializers[1], srEntryMetricTs.latencyUs);
		// full_path is written when non-null; when null it is written only if the descriptor check
		// returns true.
		if (beginStructure.w(descriptor2) || srEntryMetricTs.fullPath != null) {
			beginStructure.p(descriptor2, 2, FullPathMetricsTsCompanion.instance, srEntryMetricTs.fullPath);
		}
		beginStructure.v(descriptor2);
	}

	@Override
	public final Object b(c5.b_2 decoder) {
		d5.r0_2 descriptor = SrEntryMetricTsSerializer.descriptor;
		c5.a_2 beginStructure = decoder.e(descriptor);
		z4.a_2[] serializers = SrEntryMetricTs.serializers;
		FullPathMetricsTs fullPathMetricsTs = null;
		List list = null;
		// Bits 1, 2 and 4 record that id, latency_us and full_path were read.
		int presentMask = 0;
		int id = 0;
		boolean decodeSequentially = true;
		while (decodeSequentially) {
			int decodeElementIndex = beginStructure.t(descriptor);
			// -1 ends the structure; any index beyond 2 is rejected below.
			if (decodeElementIndex == -1) {
				decodeSequentially = false;
			} else if (decodeElementIndex == 0) {
				id = beginStructure.D(descriptor, 0);
				presentMask |= 1;
			} else if (decodeElementIndex == 1) {
				list = (List) beginStructure.l(descriptor, 1, serializers[1], list);
				presentMask |= 2;
			} else {
				if (decodeElementIndex != 2) {
					throw new UnknownFieldException(decodeElementIndex);
				}
				fullPathMetricsTs = (FullPathMetricsTs) beginStructure.f(descriptor, 2, FullPathMetricsTsCompanion.instance, fullPathMetricsTs);
				presentMask |= 4;
			}
		}
		beginStructure.u(descriptor);
		return new SrEntryMetricTs(presentMask, id, list, fullPathMetricsTs);
	}

	@Override
	public final z4.a_2[] c() {
		z4.a_2[] serializers = SrEntryMetricTs.serializers;
		// Child serializers in the same index order as the descriptor.
		return new z4.a_2[]{d5.e0_2.a, serializers[1], a.a_2.h0(FullPathMetricsTsCompanion.instance)};
	}

	@Override
	public final b5.e_2 d() {
		return descriptor;
	}
}
