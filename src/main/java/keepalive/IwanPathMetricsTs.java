/*
 * Immutable value holding an optional active route and an optional list of per-server latency
 * entries, with equality over both. IwanPathMetricsTsSerializer builds it through the mask
 * constructor; other code uses the direct one.
 */
package keepalive;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class IwanPathMetricsTs {
	public static final IwanPathMetricsTsCompanion Companion = new IwanPathMetricsTsCompanion();
	/**
	 * Index 1 serializes servers as an ArrayList whose elements go through
	 * ServerLatencyTs.instance.
	 */
	public static final kotlinx.serialization.KSerializer[] serializers = {null, new kotlinx.serialization.internal.ArrayListSerializer(ServerLatencyTs.instance)};

	public final ActiveRoute active;
	public final List servers;

	/**
	 * presentMask bit 0 is active and bit 1 is servers. With mask 1, for example, servers is null
	 * whatever list is passed.
	 */
	public IwanPathMetricsTs(int presentMask, ActiveRoute activeRoute, List list) {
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
		if (!(obj instanceof IwanPathMetricsTs)) {
			return false;
		}
		IwanPathMetricsTs iwanPathMetricsTs = (IwanPathMetricsTs) obj;
		if (!Intrinsics.areEqual(this.active, iwanPathMetricsTs.active)) {
			return false;
		}
		if (!Intrinsics.areEqual(this.servers, iwanPathMetricsTs.servers)) {
			return false;
		}
		return true;
	}

	public final int hashCode() {
		ActiveRoute activeRoute = this.active;
		// A null active contributes 0; otherwise only serverId is hashed.
		int hashCode = activeRoute == null ? 0 : Integer.hashCode(activeRoute.serverId);
		List list = this.servers;
		return (hashCode * 31) + (list != null ? list.hashCode() : 0);
	}

	public final String toString() {
		return "IwanPathMetricsTs(active=" + this.active + ", servers=" + this.servers + ")";
	}

	/**
	 * No mask here: null arguments are kept as null fields.
	 */
	public IwanPathMetricsTs(ActiveRoute activeRoute, ArrayList arrayList) {
		this.active = activeRoute;
		this.servers = arrayList;
	}
}
