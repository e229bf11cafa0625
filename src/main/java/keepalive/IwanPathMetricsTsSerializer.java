package keepalive;

import java.util.List;

import kotlinx.serialization.UnknownFieldException;
import g4.h_2;

/**
 * Serializer for IwanPathMetricsTs; both active and servers are optional.
 */
public final class IwanPathMetricsTsSerializer implements d5.z_2 {
	public static final IwanPathMetricsTsSerializer instance;
	public static final d5.r0_2 descriptor;

	static {
		IwanPathMetricsTsSerializer iwanPathMetricsTsSerializer = new IwanPathMetricsTsSerializer();
		instance = iwanPathMetricsTsSerializer;
		d5.r0_2 pluginGeneratedSerialDescriptor = new d5.r0_2("com.talvirel.unimobile.keepalive.IwanPathMetricsTs", iwanPathMetricsTsSerializer, 2);
		pluginGeneratedSerialDescriptor.l("active", true);
		pluginGeneratedSerialDescriptor.l("servers", true);
		descriptor = pluginGeneratedSerialDescriptor;
	}

	@Override
	public final void a(f5.v_2 encoder, Object value) {
		IwanPathMetricsTs iwanPathMetricsTs = (IwanPathMetricsTs) value;
		h_2.e(iwanPathMetricsTs, "value");
		d5.r0_2 descriptor2 = descriptor;
		f5.v_2 beginStructure = encoder.a(descriptor2);
		boolean encodeActive = beginStructure.w(descriptor2);
		ActiveRoute activeRoute = iwanPathMetricsTs.active;
		// Each field is written when non-null; a null one only if the descriptor check returns
		// true.
		if (encodeActive || activeRoute != null) {
			beginStructure.p(descriptor2, 0, IwanActiveSerializer.INSTANCE, activeRoute);
		}
		boolean encodeServers = beginStructure.w(descriptor2);
		List servers = iwanPathMetricsTs.servers;
		if (encodeServers || servers != null) {
			beginStructure.p(descriptor2, 1, IwanPathMetricsTs.serializers[1], servers);
		}
		beginStructure.v(descriptor2);
	}

	@Override
	public final Object b(c5.b_2 decoder) {
		d5.r0_2 descriptor = IwanPathMetricsTsSerializer.descriptor;
		c5.a_2 beginStructure = decoder.e(descriptor);
		z4.a_2[] serializers = IwanPathMetricsTs.serializers;
		ActiveRoute activeRoute = null;
		List list = null;
		// Bit 1 marks active and bit 2 servers; an absent field stays null in the result.
		int presentMask = 0;
		boolean decodeSequentially = true;
		while (decodeSequentially) {
			int decodeElementIndex = beginStructure.t(descriptor);
			if (decodeElementIndex == -1) {
				decodeSequentially = false;
			} else if (decodeElementIndex == 0) {
				activeRoute = (ActiveRoute) beginStructure.f(descriptor, 0, IwanActiveSerializer.INSTANCE, activeRoute);
				presentMask |= 1;
			} else {
				// Indices other than -1, 0 and 1 are rejected.
				if (decodeElementIndex != 1) {
					throw new UnknownFieldException(decodeElementIndex);
				}
				list = (List) beginStructure.f(descriptor, 1, serializers[1], list);
				presentMask |= 2;
			}
		}
		beginStructure.u(descriptor);
		return new IwanPathMetricsTs(presentMask, activeRoute, list);
	}

	@Override
	public final z4.a_2[] c() {
		z4.a_2[] serializers = IwanPathMetricsTs.serializers;
		// Child serializers in descriptor index order; active uses IwanActiveSerializer.
		return new z4.a_2[]{a.a_2.h0(IwanActiveSerializer.INSTANCE), a.a_2.h0(serializers[1])};
	}

	@Override
	public final b5.e_2 d() {
		return descriptor;
	}
}
