/*
 * Creates VPNServiceError.TimeoutError values and supplies default expected durations for named
 * operations. createTimeoutError maps the operation name to an error code and takes the expected
 * duration from the caller, or else from timeoutFor. It then builds a readable message, logs the
 * details as metadata, and returns the error. The class keeps no state.
 */
package com.talvirel.unimobile.infrastructure.error;

import java.util.Locale;
import java.util.Map;

import errorcode.VpnErrorCode;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.MapsKt;
import app.typeface.TypefaceUtils;

/**
 * Builds timeout errors and resolves the expected timeout of an operation type.
 */
public final class TimeoutErrorFactory {
    public final VPNServiceError.TimeoutError createTimeoutError(long durationMs, Map<String, ? extends Object> additionalInfo, Long expectedDurationMs) {
        Intrinsics.checkNotNullParameter(additionalInfo, "additionalInfo");

        VpnErrorCode timeoutCode;
        String lowerCase = "authentication".toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        String operation = kotlin.text.StringsKt.trim(lowerCase).toString();
        // Maps operation names to codes: auth names go to A, DNS names to q, handshake names to N,
        // and tunnel_init to C. Transport names and any unrecognised name go to p. With the name
        // used here, the result is A.
        switch (operation) {
            case "auth", "authentication" -> timeoutCode = VpnErrorCode.A;
            case "connection", "reconnection", "heartbeat", "data_transfer" -> timeoutCode = VpnErrorCode.p;
            case "dns", "dns_resolution" -> timeoutCode = VpnErrorCode.q;
            case "handshake", "protocol_handshake" -> timeoutCode = VpnErrorCode.N;
            case "tunnel_init" -> timeoutCode = VpnErrorCode.C;
            default -> timeoutCode = VpnErrorCode.p;
        }
        // An expected duration from the caller is used even if it is 0. When it is null, the value
        // comes from timeoutFor, which gives 14000 ms for the name used here.
        long expectedTimeout = expectedDurationMs != null ? expectedDurationMs : timeoutFor(operation);
        StringBuilder sb = new StringBuilder();
        sb.append("Operation 'authentication' timed out after " + durationMs + "ms");
        // timeoutFor never returns a value of zero or less, so only an explicit 0 or negative
        // argument drops this part. Example: durationMs 16000, no expected duration, empty info
        // gives "Operation 'authentication' timed out after 16000ms (expected: 14000ms)".
        if (expectedTimeout > 0) {
            sb.append(" (expected: " + expectedTimeout + "ms)");
        }
        if (!additionalInfo.isEmpty()) {
            sb.append(" - Additional info: " + additionalInfo);
        }
        String message = sb.toString();
        // The same values are logged as structured metadata, with the code's code field in place
        // of the enum.
        TypefaceUtils.logErrorWithMetadata(this, "Timeout occurred", MapsKt.mapOf(new Pair<>("operation", "authentication"), new Pair<>("duration_ms", durationMs), new Pair<>("expected_duration_ms", expectedTimeout), new Pair<>("error_code", timeoutCode.code), new Pair<>("additional_info", additionalInfo)), null);
        return new VPNServiceError.TimeoutError(message, "authentication", durationMs, expectedTimeout, timeoutCode);
    }

    /**
     * Returns the default timeout in milliseconds for an operation name. The name is lowercased
     * with Locale.ROOT, so matching does not depend on the device language, and then trimmed, so "
     * DNS " gets 10000.
     */
    public final long timeoutFor(String operation) {
        long timeout;
        String lowerCase = operation.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        switch (kotlin.text.StringsKt.trim(lowerCase).toString()) {
            case "connection":
                timeout = 25000;
                break;
            case "reconnection":
                timeout = 60000;
                break;
            case "handshake", "protocol_handshake":
                timeout = 20000;
                break;
            case "auth", "authentication":
                timeout = 14000;
                break;
            case "dns", "dns_resolution":
                timeout = 10000;
                break;
            case "tunnel_init":
                timeout = 15000;
                break;
            case "heartbeat":
                timeout = 45000;
                break;
            case "data_transfer":
                timeout = 30000;
                break;
            // Unknown names are logged and get 30000 ms, the same as data_transfer, so every
            // result is positive.
            default:
                TypefaceUtils.logInfoWithMetadata(this, "Unknown operation type for timeout", MapsKt.mapOf(new Pair<>("operation", operation), new Pair<>("using_default_timeout", 30000L)));
                timeout = 30000;
                break;
        }
        return timeout;
    }
}
