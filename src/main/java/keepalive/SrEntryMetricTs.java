/*
 * Value for one SR entry: an int id, a required list of latency values whose elements may be null,
 * and an optional full-path block. It has value equality over all three. The mask constructor
 * serves SrEntryMetricTsSerializer, while the direct one is used when building snapshots.
 */
package keepalive;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class SrEntryMetricTs {
	public static final SrEntryMetricTsCompanion Companion = new SrEntryMetricTsCompanion();
	/**
	 * Only index 1 has a serializer: an ArrayList of nullable Ints, so null gaps in latencyUs
	 * survive encoding.
	 */
	public static final kotlinx.serialization.KSerializer[] serializers = {null, new kotlinx.serialization.internal.ArrayListSerializer(kotlinx.serialization.builtins.BuiltinSerializersKt.getNullable(kotlinx.serialization.internal.IntSerializer.INSTANCE)), null};

	public final int id;
	public final List<Integer> latencyUs;

	public final FullPathMetricsTs fullPath;

	public SrEntryMetricTs(int presentMask, int id, List list, FullPathMetricsTs fullPathMetricsTs) {
		// Bits 0 and 1 (value 3) are id and latencyUs. If either is missing, as with mask 5, a
		// missing-field exception is thrown and the following line is not reached.
		if (3 != (presentMask & 3)) {
			kotlinx.serialization.internal.PluginExceptionsKt.throwMissingFieldException(presentMask, 3, SrEntryMetricTsSerializer.descriptor);
			throw null;
		}
		this.id = id;
		this.latencyUs = list;
		// Bit 2 marks full_path; when it is clear, fullPath stays null.
		if ((presentMask & 4) == 0) {
			this.fullPath = null;
		} else {
			this.fullPath = fullPathMetricsTs;
		}
	}

	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof SrEntryMetricTs)) {
			return false;
		}
		SrEntryMetricTs srEntryMetricTs = (SrEntryMetricTs) obj;
		if (this.id != srEntryMetricTs.id) {
			return false;
		}
		if (!Intrinsics.areEqual(this.latencyUs, srEntryMetricTs.latencyUs)) {
			return false;
		}
		if (!Intrinsics.areEqual(this.fullPath, srEntryMetricTs.fullPath)) {
			return false;
		}
		return true;
	}

	public final int hashCode() {
		// Works out as (31*hash(id) + latencyUs.hashCode())*31 + hash(fullPath), with 0 for a null
		// fullPath.
		int hashCode = this.latencyUs.hashCode() + (Integer.hashCode(this.id) * 31);
		FullPathMetricsTs fullPathMetricsTs = this.fullPath;
		return (hashCode * 31) + (fullPathMetricsTs == null ? 0 : fullPathMetricsTs.hashCode());
	}

	public final String toString() {
		return "SrEntryMetricTs(id=" + this.id + ", latencyUs=" + this.latencyUs + ", fullPath=" + this.fullPath + ")";
	}

	public SrEntryMetricTs(int id, List list, FullPathMetricsTs fullPathMetricsTs) {
		// The list itself must be non-null, though its elements may be null.
		Intrinsics.checkNotNullParameter(list, "latencyUs");
		this.id = id;
		this.latencyUs = list;
		this.fullPath = fullPathMetricsTs;
	}
}
