/*
 * Immutable value pairing an optional active route with an optional server list, with equality
 * over both fields. One constructor takes a presence mask, the other stores its arguments
 * directly.
 */
package keepalive;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class IwanPathMetrics {
	public static final IwanPathMetricsCompanion Companion = new IwanPathMetricsCompanion();
	/**
	 * Index 0 has no serializer. Index 1 writes servers as an ArrayList, using
	 * IwanServerMetricsTs.instance for each element.
	 */
	public static final kotlinx.serialization.KSerializer[] serializers = {null, new kotlinx.serialization.internal.ArrayListSerializer(IwanServerMetricsTs.instance)};

	public final ActiveRoute active;
	public final List<IwanServerMetric> servers;

	/**
	 * Bit 0 keeps activeRoute and bit 1 keeps list; a clear bit stores null. So mask 2 with both
	 * arguments given keeps only the list.
	 */
	public IwanPathMetrics(int presentMask, ActiveRoute activeRoute, List list) {
		if ((presentMask & 1) == 0) {
			this.active = null;
		} else {
			this.active = activeRoute;
		}
		if ((presentMask & 2) == 0) {
			this.servers = null;
		} else {
			this.servers = list;
		}
	}

	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof IwanPathMetrics)) {
			return false;
		}
		IwanPathMetrics iwanPathMetrics = (IwanPathMetrics) obj;
		if (!Intrinsics.areEqual(this.active, iwanPathMetrics.active)) {
			return false;
		}
		if (!Intrinsics.areEqual(this.servers, iwanPathMetrics.servers)) {
			return false;
		}
		return true;
	}

	public final int hashCode() {
		ActiveRoute activeRoute = this.active;
		// Only the active route's serverId feeds the hash, with null giving 0.
		int hashCode = activeRoute == null ? 0 : Integer.hashCode(activeRoute.serverId);
		List list = this.servers;
		return (hashCode * 31) + (list != null ? list.hashCode() : 0);
	}

	public final String toString() {
		return "IwanPathMetrics(active=" + this.active + ", servers=" + this.servers + ")";
	}

	/**
	 * Stores both arguments as given, nulls included.
	 */
	public IwanPathMetrics(ActiveRoute activeRoute, ArrayList arrayList) {
		this.active = activeRoute;
		this.servers = arrayList;
	}
}
