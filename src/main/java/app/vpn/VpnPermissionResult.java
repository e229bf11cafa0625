/*
 * Immutable value describing the outcome of a VPN permission check, with field-by-field equals, a
 * 31-multiplier hashCode and a readable toString.
 */
package app.vpn;

import kotlin.jvm.internal.Intrinsics;

public final class VpnPermissionResult {
    public final boolean granted;
    public final String error;
    public final PermissionStatus status;
    public final String userMessage;

    public VpnPermissionResult(boolean granted, PermissionStatus status, String userMessage, String error) {
        this.granted = granted;
        this.status = status;
        this.userMessage = userMessage;
        this.error = error;
    }

    @Override
    public final String toString() {
        return new StringBuilder("VPNPermissionResult(granted=").append(this.granted).append(", status=")
                .append(this.status).append(", userMessage=").append(this.userMessage).append(", error=").append(this.error).append(")").toString();
    }

    @Override
    public final int hashCode() {
        // Each field is folded in with a factor of 31; granted true gives Boolean.hashCode 1231,
        // so result starts at 1231 * 31 = 38161. status and userMessage are dereferenced directly,
        // so both must be non-null here.
        int result = Boolean.hashCode(this.granted) * 31;
        result = (this.status.hashCode() + result) * 31;
        result = (this.userMessage.hashCode() + result) * 31;
        // error is the only field allowed to be null here; a null error adds 0.
        return result + (this.error != null ? this.error.hashCode() : 0);
    }

    @Override
    public final boolean equals(Object other) {
        // The same reference short-circuits to true without comparing fields.
        if (this != other) {
            if (other instanceof VpnPermissionResult) {
                VpnPermissionResult vpnPermissionResult = (VpnPermissionResult) other;
                // The status field is compared by reference, while userMessage and error go
                // through Intrinsics.areEqual.
                return this.granted == vpnPermissionResult.granted && this.status == vpnPermissionResult.status && Intrinsics.areEqual(this.userMessage, vpnPermissionResult.userMessage) && Intrinsics.areEqual(this.error, vpnPermissionResult.error);
            }
            return false;
        }
        return true;
    }
}
