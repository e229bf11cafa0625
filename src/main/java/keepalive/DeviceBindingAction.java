/*
 * Immutable value with a required action string and an optional reason, built from decoded fields
 * by the flag-taking constructor. Bits in seenFlags record which fields were read, and equals,
 * hashCode and toString cover both fields.
 */
package keepalive;

import kotlin.jvm.internal.Intrinsics;

public final class DeviceBindingAction {
    /**
     * The companion returns the shared DeviceBindingActionSerializer instance.
     */
    public static final DeviceBindingActionCompanion Companion = new DeviceBindingActionCompanion();
    public final String action;
    public final String reason;

    public DeviceBindingAction(int seenFlags, String action, String reason) {
        // action is required. If bit 1 is clear, throwMissingFieldException is called, and if that
        // returns, throw null raises a NullPointerException, so no instance is built.
        if (1 != (seenFlags & 1)) {
            kotlinx.serialization.internal.PluginExceptionsKt.throwMissingFieldException(seenFlags, 1, DeviceBindingActionSerializer.descriptor);
            throw null;
        }
        this.action = action;
        // If bit 2 is clear, reason was absent from the input, so it falls back to null whatever
        // value was passed in.
        if ((seenFlags & 2) == 0) {
            this.reason = null;
        } else {
            this.reason = reason;
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DeviceBindingAction)) {
            return false;
        }
        DeviceBindingAction deviceBindingAction = (DeviceBindingAction) other;
        if (!Intrinsics.areEqual(this.action, deviceBindingAction.action) || !Intrinsics.areEqual(this.reason, deviceBindingAction.reason)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Action's hash times 31 plus reason's hash. A null reason contributes 0.
        int hashCode = this.action.hashCode() * 31;
        String str = this.reason;
        return hashCode + (str == null ? 0 : str.hashCode());
    }

    @Override
    public final String toString() {
        return "DeviceBindingAction(action=" + this.action + ", reason=" + this.reason + ')';
    }
}
