/*
 * Models the VPN connection as one of five states and turns a state into the forms other code
 * reads: a lowercase status key, a capitalized display name, the server in use, and the map the
 * bridge's getStatus sends back to Flutter. Each accessor tests the concrete class with instanceof
 * in the same order and reads that subclass's public fields directly. toMap builds a fresh map on
 * every call and stamps it with Clock.now(), so two calls on the same state give different
 * timestamps. For Connecting and Connected, the mode decides between IWAN keys (a nested server
 * map) and SR keys (group id, SR id, group name).
 */
package vpn.state;

import android.os.Parcelable;

import com.talvirel.unimobile.infrastructure.error.VPNServiceError;

import java.util.Locale;
import java.util.Map;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import util.Clock;

/**
 * Closed set of five connection states. Every method below ends in NoWhenBranchMatchedException,
 * so a new subclass must be added to each branch chain or those calls will throw at runtime.
 */
public abstract sealed class ConnectionState implements Parcelable permits Disconnected, Connecting, Connected, Disconnecting, ConnectionError {
    /**
     * These strings must match the "status" values written by toMap. Note that ConnectionError
     * maps to "error", not "connectionerror".
     */
    public final String getStatus() {
        // Each subclass's writeToParcel writes this value first. toMap writes the same literals
        // itself and does not call this method, so a change to a status string has to be made in
        // both places.
        if (this instanceof Disconnected) {
            return "disconnected";
        } else if (this instanceof Connecting) {
            return "connecting";
        } else if (this instanceof Connected) {
            return "connected";
        } else if (this instanceof Disconnecting) {
            return "disconnecting";
        } else if (this instanceof ConnectionError) {
            return "error";
        } else {
            throw new NoWhenBranchMatchedException();
        }
    }

    public final String getDisplayName() {
        // Uses the same instanceof order as getStatus. The names differ from the status keys only
        // by a capital first letter, except for ConnectionError, which gives "Error".
        if (this instanceof Disconnected) {
            return "Disconnected";
        } else if (this instanceof Connecting) {
            return "Connecting";
        } else if (this instanceof Connected) {
            return "Connected";
        } else if (this instanceof Disconnecting) {
            return "Disconnecting";
        } else if (this instanceof ConnectionError) {
            return "Error";
        } else {
            throw new NoWhenBranchMatchedException();
        }
    }
    /**
     * Only the two in-between states count as transitioning. ConnectionError is treated as
     * settled.
     */
    public final boolean isTransitioning() {
        return this instanceof Connecting || this instanceof Disconnecting;
    }
    /**
     * Returns a server only for Connected or Connecting in IwanMode, or the lastServer of a
     * ConnectionError, which may itself be null. OperationGroup mode, Disconnected and
     * Disconnecting always return null.
     */
    public final ServerInfo getServer() {
        if (this instanceof Connected) {
            ConnectionMode mode = ((Connected) this).mode;
            // The sealed ConnectionMode permits only IwanMode and OperationGroup, so a null here
            // means SR mode or a null mode, since instanceof is false for null.
            IwanMode iwanMode = mode instanceof IwanMode ? (IwanMode) mode : null;
            return iwanMode != null ? iwanMode.server : null;
        }
        if (this instanceof Connecting) {
            ConnectionMode mode = ((Connecting) this).mode;
            IwanMode iwanMode = mode instanceof IwanMode ? (IwanMode) mode : null;
            return iwanMode != null ? iwanMode.server : null;
        }
        if (this instanceof ConnectionError) {
            ConnectionError error = (ConnectionError) this;
            // The stored server is returned as it is, with no mode check, because ConnectionError
            // keeps no mode.
            return error.lastServer;
        }
        return null;
    }
    /**
     * Each branch casts this to its subclass and copies fields into locals before building the
     * map. The branches share no helper, so a key renamed in one branch must also be renamed in
     * the matching branches; for example, "connected_time" appears in both Connected branches.
     */
    public final Map toMap() {
        // The Disconnected and Disconnecting maps hold only status, message and timestamp, and
        // their message is equal to their status.
        if (this instanceof Disconnected) {
            return MapsKt.mapOf(
            new Pair("status", "disconnected"),
            new Pair("message", "disconnected"),
            new Pair("timestamp", Clock.now())
            );
        }

        else if (this instanceof Connecting) {
            // For both live non-error states, the top-level message just repeats the status
            // string; only ConnectionError puts localized text there.
            Connecting connecting = (Connecting) this;
            ConnectionMode connectionMode = connecting.mode;
            ConnectionProgress progress = connecting.progress;
            // IWAN mode sends the whole server as a nested map under "server", while SR mode sends
            // three flat sr_* keys and no "server" key. A client reads "mode" ("iwan" or "sr") to
            // know which set is present.
            if (connectionMode instanceof IwanMode) {
                IwanMode wanMode = (IwanMode) connectionMode;
                // wanMode.server is dereferenced without a check, so an IwanMode with a null
                // server makes toMap throw NullPointerException instead of producing a map.
                return MapsKt.mapOf(
                        new Pair("status", "connecting"),
                        new Pair("message", "connecting"),
                        new Pair("server", wanMode.server.toMap()),
                        new Pair("mode", "iwan"),
                        new Pair("progress", progress.name().toLowerCase(Locale.ROOT)),
                        new Pair("timestamp", Clock.now())
                );
            } else if (connectionMode instanceof OperationGroup) {
                OperationGroup directMode = (OperationGroup) connectionMode;
                return MapsKt.mapOf(
                        new Pair("status", "connecting"),
                        new Pair("message", "connecting"),
                        new Pair("mode", "sr"),
                        new Pair("sr_group_id", directMode.srGroupId),
                        new Pair("sr_id", directMode.srId),
                        new Pair("sr_group_name", directMode.groupName),
                        new Pair("progress", progress.name().toLowerCase(Locale.ROOT)),
                        new Pair("timestamp", Clock.now())
                );
            } else {
                // This branch is also reached when the mode is null, since neither instanceof test
                // matches null, and then no map is built.
                throw new NoWhenBranchMatchedException();
            }
        }

        else if (this instanceof Connected) {
            Connected connected = (Connected) this;
            ConnectionMode mode = connected.mode;
            // connectedSince is in milliseconds. connected_time divides it by 1000 with integer
            // truncation, so 125999 gives 125.
            long connectedTime = connected.connectedSince;
            // A null latency is sent as -1, the same value that writeToParcel in Connected uses
            // for it.
            Integer latency = connected.latencyMs;
            String tunnelIP = connected.tunnelIp;
            if (mode instanceof IwanMode) {
                IwanMode wanMode = (IwanMode) mode;
                return MapsKt.mapOf(
                            new Pair("status", "connected"),
                            new Pair("message", "connected"),
                            new Pair("server", wanMode.server.toMap()),
                            new Pair("mode", "iwan"),
                            new Pair("connected_time", Long.valueOf(connectedTime / 1000)),
                            new Pair("tunnel_ip", tunnelIP),
                            new Pair("latency_ms", latency != null ? (Integer) latency : Integer.valueOf(-1)),
                            new Pair("timestamp", Clock.now())
                );
            } else if (mode instanceof OperationGroup) {
                // The SR keys carry OperationGroup's fields as they are, with no null checks, so a
                // null group name is sent as a null value.
                OperationGroup directMode = (OperationGroup) mode;
                return MapsKt.mapOf(
                        new Pair("status", "connected"),
                        new Pair("message", "connected"),
                        new Pair("mode", "sr"),
                        new Pair("sr_group_id", directMode.srGroupId),
                        new Pair("sr_id", directMode.srId),
                        new Pair("sr_group_name", directMode.groupName),
                        new Pair("connected_time", Long.valueOf(connectedTime / 1000)),
                        new Pair("tunnel_ip", tunnelIP),
                        new Pair("latency_ms", latency != null ? (Integer) latency : Integer.valueOf(-1)),
                        new Pair("timestamp", Clock.now())
                );
            } else {
                throw new NoWhenBranchMatchedException();
            }
        }

        else if (this instanceof Disconnecting) {
            // Uses the same keys as Disconnected. Both timestamps come from Clock.now() at the
            // call, not from the moment the state began.
            return MapsKt.mapOf(
                        new Pair("status", "disconnecting"),
                        new Pair("message", "disconnecting"),
                        new Pair("timestamp", Clock.now())
            );
        }

        else if (this instanceof ConnectionError) {
            // The error map has five top-level keys: status, message (localized), error (the
            // metadata map built below), last_server and timestamp.
            ConnectionError connectionError = (ConnectionError) this;
            VPNServiceError error = connectionError.error;
            Pair statusPair = new Pair("status", "error");
            // The top-level "message" is the localized text for display, while the "message"
            // inside the error metadata below is the raw error.getMessage(). Both keys exist on
            // purpose.
            Pair messagePair = new Pair("message", VPNServiceError.localizeMessage(error));
            // The six base keys are present for every error type. The subtype branches below add
            // keys that never clash with these, so put only adds entries and never overwrites one.
            Pair[] pairArr = new Pair[6];
            pairArr[0] = new Pair("type", error.getErrorName());
            pairArr[1] = new Pair("message", error.getMessage());
            // error_code, error_category and error_severity all come from getErrorCode(), and the
            // severity is sent as its enum name.
            pairArr[2] = new Pair("error_code", error.getErrorCode().code);
            pairArr[3] = new Pair("error_category", error.getErrorCode().category);
            pairArr[4] = new Pair("error_severity", error.getErrorCode().severity.name());
            // This is the time the error was created. The top-level "timestamp" added at the end
            // is the time of this serialization, so the two can differ.
            pairArr[5] = new Pair("timestamp", error.timestamp);
            // A mutable map lets the subtype branches add their own keys. Optional fields are left
            // out when null rather than stored as null, while flags and counts are always put.
            Map metadata = MapsKt.mutableMapOf(pairArr);
            // Worked case: a ConnectionFailed with serverAddress null, retryCount 2 and
            // networkType "wifi" adds retry_count=2 and network_type="wifi", and no server_address
            // key.
            if (error instanceof VPNServiceError.ConnectionFailed) {
                VPNServiceError.ConnectionFailed connectionFailed = (VPNServiceError.ConnectionFailed) error;
                if (connectionFailed.serverAddress != null) {
                    metadata.put("server_address", connectionFailed.serverAddress);
                }
                metadata.put("retry_count", connectionFailed.retryCount);
                if (connectionFailed.networkType != null) {
                    metadata.put("network_type", connectionFailed.networkType);
                }
            } else if (error instanceof VPNServiceError.AuthenticationFailed) {
                VPNServiceError.AuthenticationFailed authenticationFailed = (VPNServiceError.AuthenticationFailed) error;
                if (authenticationFailed.serverErrorCode != null) {
                    metadata.put("server_error_code", authenticationFailed.serverErrorCode);
                }
                metadata.put("is_credential_issue", authenticationFailed.isCredentialIssue);
                if (authenticationFailed.authMethod != null) {
                    metadata.put("auth_method", authenticationFailed.authMethod);
                }
            } else if (error instanceof VPNServiceError.NetworkUnavailable) {
                VPNServiceError.NetworkUnavailable unavailable = (VPNServiceError.NetworkUnavailable) error;
                if (unavailable.networkType != null) {
                    metadata.put("network_type", unavailable.networkType);
                }
                metadata.put("is_temporary", unavailable.isTemporary);
            } else if (error instanceof VPNServiceError.PermissionDenied) {
                VPNServiceError.PermissionDenied permissionDenied = (VPNServiceError.PermissionDenied) error;
                // permission_type is put without a null check, so this key is present even when
                // its value is null; the same holds for interface_type and the three timeout
                // fields below.
                metadata.put("permission_type", permissionDenied.permissionType);
                metadata.put("can_retry", permissionDenied.canRetry);
            } else if (error instanceof VPNServiceError.ConfigurationInvalid) {
                VPNServiceError.ConfigurationInvalid configurationInvalid = (VPNServiceError.ConfigurationInvalid) error;
                if (configurationInvalid.configField != null) {
                    metadata.put("config_field", configurationInvalid.configField);
                }
                if (configurationInvalid.expectedFormat != null) {
                    metadata.put("expected_format", configurationInvalid.expectedFormat);
                }
            } else if (error instanceof VPNServiceError.ReconnectionFailed) {
                VPNServiceError.ReconnectionFailed reconnectionFailed = (VPNServiceError.ReconnectionFailed) error;
                metadata.put("attempt_count", reconnectionFailed.attemptCount);
                if (reconnectionFailed.lastError != null) {
                    metadata.put("last_error", reconnectionFailed.lastError);
                }
            } else if (error instanceof VPNServiceError.InterfaceError) {
                VPNServiceError.InterfaceError interfaceError = (VPNServiceError.InterfaceError) error;
                metadata.put("interface_type", interfaceError.interfaceType);
                if (interfaceError.systemError != null) {
                    metadata.put("system_error", interfaceError.systemError);
                }
            } else if (error instanceof VPNServiceError.ServerUnavailable) {
                VPNServiceError.ServerUnavailable serverUnavailable = (VPNServiceError.ServerUnavailable) error;
                if (serverUnavailable.serverId != null) {
                    metadata.put("server_id", serverUnavailable.serverId);
                }
                metadata.put("alternative_available", serverUnavailable.alternativeAvailable);
            } else if (error instanceof VPNServiceError.ProtocolError) {
                VPNServiceError.ProtocolError protocolError = (VPNServiceError.ProtocolError) error;
                if (protocolError.protocolVersion != null) {
                    metadata.put("protocol_version", protocolError.protocolVersion);
                }
                if (protocolError.packetType != null) {
                    metadata.put("packet_type", protocolError.packetType);
                }
            } else if (error instanceof VPNServiceError.TimeoutError) {
                VPNServiceError.TimeoutError timeoutError = (VPNServiceError.TimeoutError) error;
                metadata.put("operation", timeoutError.operation);
                metadata.put("timeout_duration", timeoutError.timeoutDuration);
                metadata.put("expected_duration", timeoutError.expectedDuration);
            } else {
                // Any VPNServiceError subtype not listed above makes toMap throw instead of
                // falling back, so each new error type needs its own branch here.
                throw new NoWhenBranchMatchedException();
            }
            // The metadata is nested under "error", so the subtype keys are found only there and
            // not at the top level.
            Pair pairArr3 = new Pair("error", metadata);
            ServerInfo lastServer = connectionError.lastServer;
            // Falls back to an empty map when there is no last server, so "last_server" is always
            // present in the error map.
            Pair pairArr4 = new Pair("last_server", lastServer != null ? lastServer.toMap() : MapsKt.emptyMap());
            return MapsKt.mapOf(
                    statusPair,
                    messagePair,
                    pairArr3,
                    pairArr4,
                    new Pair("timestamp", Clock.now())
            );
        }
        else {
            throw new NoWhenBranchMatchedException();
        }
    }
}
