/*
 * Models failures of a VPN service as a closed family of exception types that can be sent through
 * an Android Parcel. Each nested subclass carries its own message, error code and detail fields,
 * overrides the accessors, and defines value equality, hashing, a readable toString and a parcel
 * layout over those fields. The base class records a creation timestamp and maps each subclass to
 * a fixed name. It turns an error into user-facing text through a per-language provider held in a
 * shared cache, and falls back to fixed Chinese strings when that lookup or formatting throws.
 * Callers can treat any instance the same way through getErrorCode, getErrorMessage and
 * getErrorName.
 */
package com.talvirel.unimobile.infrastructure.error;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import errorcode.VpnErrorCode;
import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

/**
 * Extends Exception so instances can be thrown, and implements Parcelable so they can cross a
 * Parcel; each concrete subclass supplies its own CREATOR and writeToParcel.
 */
public abstract class VPNServiceError extends Exception implements Parcelable {
    public final String message;
    /**
     * Set once from the wall clock at construction; no subclass uses it in equals, hashCode,
     * toString or writeToParcel, so two errors built at different moments with the same fields
     * compare equal and the timestamp is not written to the parcel.
     */
    public final long timestamp;
    public final VpnErrorCode errorCode;

    /**
     * Every subclass constructor routes through here, so the base message and errorCode mirror the
     * values the subclass stores in its own fields.
     */
    public VPNServiceError(String message, VpnErrorCode errorCode) {
        // Passes a null cause explicitly; together with the final getCause override below, these
        // errors never report a chained cause.
        super(message, null);
        this.message = message;
        this.timestamp = System.currentTimeMillis();
        this.errorCode = errorCode;
    }

    /**
     * Subclasses override this to return their own errorCode field, which their constructors set
     * to the same value passed up here.
     */
    public VpnErrorCode getErrorCode() {
        return this.errorCode;
    }

    public String getErrorMessage() {
        return this.message;
    }

    /**
     * Final, so no subclass can attach a cause; it returns null whatever Throwable holds.
     */
    @Override
    public final Throwable getCause() {
        return null;
    }

    /**
     * Resolves a message in the default locale's language. It reads
     * ErrorMessageProvider.messageCache and, on a miss, builds a provider and publishes it with
     * putIfAbsent. Any exception thrown while getting the language, building the provider or
     * describing the error falls through to the built-in branches below.
     */
    public static String localizeMessage(VPNServiceError error) {
        Locale locale = Locale.getDefault();
        try {
            String language = locale.getLanguage();
            // The concurrent map lets callers on different threads read and insert providers
            // without external locking.
            ConcurrentHashMap providers = ErrorMessageProvider.messageCache;
            // Keyed by language code only, so locales that differ just in country share one
            // provider.
            Object provider = providers.get(language);
            if (provider == null) {
                Object created = new ErrorMessageProvider(locale);
                Object existing = providers.putIfAbsent(language, created);
                // putIfAbsent returns null when this thread's provider was stored, or otherwise
                // the one already present; taking that result keeps every caller on the same
                // cached instance, and a provider that loses the race is dropped.
                provider = existing == null ? created : existing;
            }
            return ((ErrorMessageProvider) provider).describe(error);
        } catch (Exception ignored) {
            // Built-in messages used when no provider is available for the locale
            if (error instanceof ConnectionFailed) {
                return "连接服务器失败，请检查网络连接后重试";
            }
            if (error instanceof AuthenticationFailed) {
                // isCredentialIssue picks the wording: true points the user at username and
                // password, false blames the server.
                return ((AuthenticationFailed) error).isCredentialIssue ? "身份验证失败，请检查用户名和密码" : "服务器认证失败，请稍后重试";
            }
            if (error instanceof NetworkUnavailable) {
                NetworkUnavailable networkUnavailable = (NetworkUnavailable) error;
                // isTemporary picks between a reconnecting notice and a request to check network
                // settings.
                return networkUnavailable.isTemporary ? "网络暂时不可用，正在尝试重新连接" : "网络不可用，请检查网络设置";
            }
            if (error instanceof PermissionDenied) {
                String permissionType = ((PermissionDenied) error).permissionType;
                // Compares permissionType by value with null-tolerant equality. "VPN_PERMISSION"
                // and "BATTERY_OPTIMIZATION" get specific texts, and any other value, including
                // null, gets a generic permission message.
                return Intrinsics.areEqual(permissionType, "VPN_PERMISSION") ? "VPN权限被拒绝，请在设置中允许VPN权限" : Intrinsics.areEqual(permissionType, "BATTERY_OPTIMIZATION") ? "请将应用加入电池优化白名单以确保稳定连接" : "权限被拒绝，请检查应用权限设置";
            }
            if (error instanceof ConfigurationInvalid) {
                return "配置信息无效，请重新配置VPN设置";
            }
            if (error instanceof ReconnectionFailed) {
                return "自动重连失败，正在尝试恢复连接";
            }
            if (error instanceof InterfaceError) {
                return "VPN接口错误，请重新连接";
            }
            if (error instanceof ServerUnavailable) {
                // alternativeAvailable chooses between announcing a switch to another server and
                // asking the user to retry later.
                return ((ServerUnavailable) error).alternativeAvailable ? "当前服务器不可用，正在切换到其他服务器" : "服务器暂时不可用，请稍后重试";
            }
            if (error instanceof ProtocolError) {
                return "协议通信错误，请检查网络连接";
            }
            if (error instanceof TimeoutError) {
                return "操作超时，请检查网络连接后重试";
            }
            // Reached only for a subclass not tested above, in which case the fallback throws
            // instead of returning text; a new subclass needs a branch here and in getErrorName.
            throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Returns an upper-case constant for each concrete subclass, tested in the same order as the
     * fallback in localizeMessage; every nested class is final, so at most one test matches.
     */
    public final String getErrorName() {
        if (this instanceof ConnectionFailed) {
            return "CONNECTION_FAILED";
        }
        if (this instanceof AuthenticationFailed) {
            return "AUTHENTICATION_FAILED";
        }
        if (this instanceof NetworkUnavailable) {
            return "NETWORK_UNAVAILABLE";
        }
        if (this instanceof PermissionDenied) {
            return "PERMISSION_DENIED";
        }
        if (this instanceof ConfigurationInvalid) {
            return "CONFIGURATION_INVALID";
        }
        if (this instanceof ReconnectionFailed) {
            return "RECONNECTION_FAILED";
        }
        if (this instanceof InterfaceError) {
            return "INTERFACE_ERROR";
        }
        if (this instanceof ServerUnavailable) {
            return "SERVER_UNAVAILABLE";
        }
        if (this instanceof ProtocolError) {
            return "PROTOCOL_ERROR";
        }
        if (this instanceof TimeoutError) {
            return "TIMEOUT_ERROR";
        }
        // Thrown for any subclass not listed above.
        throw new NoWhenBranchMatchedException();
    }

    /**
     * Timeout failure carrying the operation name and two durations; hashCode dereferences
     * errorMessage and operation directly, so it requires both to be non-null.
     */
    public static final class TimeoutError extends VPNServiceError {
        /**
         * Creator used to rebuild instances from a Parcel; it has to read fields in exactly the
         * order writeToParcel writes them.
         */
        public static final Parcelable.Creator<TimeoutError> CREATOR = new TimeoutErrorCreator();

        public final String errorMessage;
        public final String operation;
        public final long timeoutDuration;
        public final long expectedDuration;
        /**
         * Shadows the base field of the same name; the constructor passes the same value to super,
         * so both hold the same code.
         */
        public final VpnErrorCode errorCode;

        public TimeoutError(String errorMessage, String operation, long timeoutDuration, long expectedDuration, VpnErrorCode errorCode) {
            super(errorMessage, errorCode);
            this.errorMessage = errorMessage;
            this.operation = operation;
            this.timeoutDuration = timeoutDuration;
            this.expectedDuration = expectedDuration;
            this.errorCode = errorCode;
        }

        /**
         * Convenience form that fills in a timeout of 45000 and an expected duration of 15000,
         * with the TIMEOUT code.
         */
        public TimeoutError(String errorMessage, String operation) {
            this(errorMessage, operation, 45000L, 15000L, VpnErrorCode.TIMEOUT);
        }


        @Override
        public final VpnErrorCode getErrorCode() {
            return this.errorCode;
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        @Override
        public final boolean equals(Object other) {
            // Identity shortcut before the field-by-field check, which compares strings with
            // null-tolerant equality, longs by value and the enum by reference.
            if (this == other) {
                return true;
            }
            if (!(other instanceof TimeoutError)) {
                return false;
            }
            TimeoutError timeoutError = (TimeoutError) other;
            return Intrinsics.areEqual(this.errorMessage, timeoutError.errorMessage) &&
                   Intrinsics.areEqual(this.operation, timeoutError.operation) &&
                   this.timeoutDuration == timeoutError.timeoutDuration &&
                   this.expectedDuration == timeoutError.expectedDuration &&
                   this.errorCode == timeoutError.errorCode;
        }

        @Override
        public final String getErrorMessage() {
            return this.errorMessage;
        }

        @Override
        public final int hashCode() {
            // Data-class style hash that folds fields in declaration order as ((((m*31 + o)*31 +
            // t)*31 + x)*31 + c), where Long.hashCode mixes the high and low halves. Enum hashes
            // are identity-based, so results differ between processes and should not be persisted.
            return this.errorCode.hashCode() + ((Long.hashCode(this.expectedDuration) + ((Long.hashCode(this.timeoutDuration) + (this.errorMessage.hashCode() * 31 + this.operation.hashCode()) * 31) * 31)) * 31);
        }

        @Override
        public final String toString() {
            return "TimeoutError(errorMessage=" + this.errorMessage + ", operation=" + this.operation + ", timeoutDuration=" + this.timeoutDuration + ", expectedDuration=" + this.expectedDuration + ", errorCode=" + this.errorCode + ")";
        }

        /**
         * flags is ignored. The method writes the two strings, then the two longs, then the enum
         * by name so a reader can restore it by name lookup; this write order is the parcel
         * layout.
         */
        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.errorMessage);
            dest.writeString(this.operation);
            dest.writeLong(this.timeoutDuration);
            dest.writeLong(this.expectedDuration);
            dest.writeString(this.errorCode.name());
        }
    }

    /**
     * Protocol failure with an optional protocol version and packet type; both may be null, which
     * equals and hashCode tolerate.
     */
    public static final class ProtocolError extends VPNServiceError {
        public static final Parcelable.Creator<ProtocolError> CREATOR = new ProtocolErrorCreator();

        public final String errorMessage;
        public final String protocolVersion;
        public final String packetType;
        public final VpnErrorCode errorCode;

        public ProtocolError(String errorMessage, String protocolVersion, String packetType, VpnErrorCode errorCode) {
            super(errorMessage, errorCode);
            this.errorMessage = errorMessage;
            this.protocolVersion = protocolVersion;
            this.packetType = packetType;
            this.errorCode = errorCode;
        }

        @Override
        public final VpnErrorCode getErrorCode() {
            return this.errorCode;
        }

        @Override
        public final int describeContents() {
            return 0;
        }
        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof ProtocolError)) {
                return false;
            }
            ProtocolError protocolError = (ProtocolError) other;
            return Intrinsics.areEqual(this.errorMessage, protocolError.errorMessage) &&
                   Intrinsics.areEqual(this.protocolVersion, protocolError.protocolVersion) &&
                   Intrinsics.areEqual(this.packetType, protocolError.packetType) &&
                   this.errorCode == protocolError.errorCode;
        }

        @Override
        public final String getErrorMessage() {
            return this.errorMessage;
        }

        @Override
        public final int hashCode() {
            // A null version or packet type contributes 0, so an error with neither set hashes as
            // ((m*31 + 0)*31 + 0)*31 + code.
            int hashCode = this.errorMessage.hashCode() * 31;
            String version = this.protocolVersion;
            int hashCode2 = (hashCode + (version == null ? 0 : version.hashCode())) * 31;
            String packet = this.packetType;
            return this.errorCode.hashCode() + (hashCode2 + (packet != null ? packet.hashCode() : 0)) * 31;
        }

        @Override
        public final String toString() {
            return "ProtocolError(errorMessage=" + this.errorMessage + ", protocolVersion=" + this.protocolVersion + ", packetType=" + this.packetType + ", errorCode=" + this.errorCode + ")";
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            // writeString accepts null, so the version and packet type may be absent in the parcel
            // and still keep their slots.
            dest.writeString(this.errorMessage);
            dest.writeString(this.protocolVersion);
            dest.writeString(this.packetType);
            dest.writeString(this.errorCode.name());
        }
    }

    /**
     * Unavailable server with an optional id; alternativeAvailable drives the fallback text in
     * localizeMessage.
     */
    public static final class ServerUnavailable extends VPNServiceError {
        public static final Parcelable.Creator<ServerUnavailable> CREATOR = new ServerUnavailableCreator();

        public final String errorMessage;
        public final String serverId;
        public final boolean alternativeAvailable;
        public final VpnErrorCode errorCode;

        public ServerUnavailable(String errorMessage, String serverId, boolean alternativeAvailable, VpnErrorCode errorCode) {
            super(errorMessage, errorCode);
            this.errorMessage = errorMessage;
            this.serverId = serverId;
            this.alternativeAvailable = alternativeAvailable;
            this.errorCode = errorCode;
        }

        @Override
        public final VpnErrorCode getErrorCode() {
            return this.errorCode;
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof ServerUnavailable)) {
                return false;
            }
            ServerUnavailable serverUnavailable = (ServerUnavailable) other;
            return Intrinsics.areEqual(this.errorMessage, serverUnavailable.errorMessage) &&
                   Intrinsics.areEqual(this.serverId, serverUnavailable.serverId) &&
                   this.alternativeAvailable == serverUnavailable.alternativeAvailable &&
                   this.errorCode == serverUnavailable.errorCode;
        }

        @Override
        public final String getErrorMessage() {
            return this.errorMessage;
        }

        @Override
        public final int hashCode() {
            int hashCode = this.errorMessage.hashCode() * 31;
            String id = this.serverId;
            // Boolean.hashCode gives 1231 for true and 1237 for false. When the other fields are
            // equal, flipping alternativeAvailable changes the hash by 6*31 = 186.
            return this.errorCode.hashCode() + ((Boolean.hashCode(this.alternativeAvailable) + ((hashCode + (id == null ? 0 : id.hashCode())) * 31)) * 31);
        }

        @Override
        public final String toString() {
            return "ServerUnavailable(errorMessage=" + this.errorMessage + ", serverId=" + this.serverId + ", alternativeAvailable=" + this.alternativeAvailable + ", errorCode=" + this.errorCode + ")";
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.errorMessage);
            dest.writeString(this.serverId);
            // The flag is stored as the int 1 or 0 because Parcel has no boolean write used here.
            dest.writeInt(this.alternativeAvailable ? 1 : 0);
            dest.writeString(this.errorCode.name());
        }
    }

    /**
     * Failure of the VPN interface; systemError may be null, but hashCode dereferences
     * interfaceType directly.
     */
    public static final class InterfaceError extends VPNServiceError {
        public static final Parcelable.Creator<InterfaceError> CREATOR = new InterfaceErrorCreator();

        public final String errorMessage;
        public final String interfaceType;
        public final String systemError;
        public final VpnErrorCode errorCode;

        public InterfaceError(String errorMessage, String interfaceType, String systemError, VpnErrorCode errorCode) {
            super(errorMessage, errorCode);
            this.errorMessage = errorMessage;
            this.interfaceType = interfaceType;
            this.systemError = systemError;
            this.errorCode = errorCode;
        }

        @Override
        public final VpnErrorCode getErrorCode() {
            return this.errorCode;
        }

        /**
         * Single-argument form that sets the interface type to "TUN_INTERFACE", leaves systemError
         * null and uses the INTERFACE_ERROR code.
         */
        public InterfaceError(String errorMessage) {
            this(errorMessage, "TUN_INTERFACE", null, VpnErrorCode.INTERFACE_ERROR);
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof InterfaceError)) {
                return false;
            }
            InterfaceError interfaceError = (InterfaceError) other;
            return Intrinsics.areEqual(this.errorMessage, interfaceError.errorMessage) &&
                   Intrinsics.areEqual(this.interfaceType, interfaceError.interfaceType) &&
                   Intrinsics.areEqual(this.systemError, interfaceError.systemError) &&
                   this.errorCode == interfaceError.errorCode;
        }

        @Override
        public final String getErrorMessage() {
            return this.errorMessage;
        }

        @Override
        public final int hashCode() {
            // With systemError null the result is ((m*31 + i)*31 + 0)*31 + code.
            int f = (this.errorMessage.hashCode() * 31 + this.interfaceType.hashCode()) * 31;
            String error = this.systemError;
            return this.errorCode.hashCode() + ((f + (error == null ? 0 : error.hashCode())) * 31);
        }

        @Override
        public final String toString() {
            return "InterfaceError(errorMessage=" + this.errorMessage + ", interfaceType=" + this.interfaceType + ", systemError=" + this.systemError + ", errorCode=" + this.errorCode + ")";
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.errorMessage);
            dest.writeString(this.interfaceType);
            dest.writeString(this.systemError);
            dest.writeString(this.errorCode.name());
        }
    }

    /**
     * Reconnection that failed after some attempts; its full constructor takes attemptCount first,
     * while the other subclasses take errorMessage first.
     */
    public static final class ReconnectionFailed extends VPNServiceError {
        public static final Parcelable.Creator<ReconnectionFailed> CREATOR = new ReconnectionFailedCreator();

        public final String errorMessage;
        public final int attemptCount;
        public final String lastError;
        public final VpnErrorCode errorCode;

        public ReconnectionFailed(int attemptCount, String errorMessage, String lastError, VpnErrorCode errorCode) {
            super(errorMessage, errorCode);
            this.errorMessage = errorMessage;
            this.attemptCount = attemptCount;
            this.lastError = lastError;
            this.errorCode = errorCode;
        }

        // Bits in defaults select the default value for the matching parameter
        public ReconnectionFailed(int defaults, String errorMessage, String lastError) {
            // Bit 2 forces attemptCount to 0, otherwise it is 1; bit 4 replaces lastError with
            // null. Defaults 6 gives attemptCount 0 and no last error, while defaults 0 gives 1
            // and the given lastError. The code is always RECONNECTION_FAILED.
            this((defaults & 2) != 0 ? 0 : 1, errorMessage, (defaults & 4) != 0 ? null : lastError, VpnErrorCode.RECONNECTION_FAILED);
        }

        @Override
        public final VpnErrorCode getErrorCode() {
            return this.errorCode;
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof ReconnectionFailed)) {
                return false;
            }
            ReconnectionFailed reconnectionFailed = (ReconnectionFailed) other;
            return Intrinsics.areEqual(this.errorMessage, reconnectionFailed.errorMessage) &&
                   this.attemptCount == reconnectionFailed.attemptCount &&
                   Intrinsics.areEqual(this.lastError, reconnectionFailed.lastError) &&
                   this.errorCode == reconnectionFailed.errorCode;
        }

        @Override
        public final String getErrorMessage() {
            return this.errorMessage;
        }

        @Override
        public final int hashCode() {
            // attemptCount enters the hash as its plain int value: ((m*31 + a)*31 + l)*31 + code,
            // where a null lastError gives l = 0.
            int s = (this.errorMessage.hashCode() * 31 + this.attemptCount) * 31;
            String error = this.lastError;
            return this.errorCode.hashCode() + ((s + (error == null ? 0 : error.hashCode())) * 31);
        }

        @Override
        public final String toString() {
            return "ReconnectionFailed(errorMessage=" + this.errorMessage + ", attemptCount=" + this.attemptCount + ", lastError=" + this.lastError + ", errorCode=" + this.errorCode + ")";
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.errorMessage);
            // attemptCount sits between the two strings, so the reader must take a string, an int,
            // a string and then the code name.
            dest.writeInt(this.attemptCount);
            dest.writeString(this.lastError);
            dest.writeString(this.errorCode.name());
        }
    }

    /**
     * Invalid configuration naming the offending field and the expected format; both may be null.
     */
    public static final class ConfigurationInvalid extends VPNServiceError {
        public static final Parcelable.Creator<ConfigurationInvalid> CREATOR = new ConfigurationInvalidCreator();

        public final String errorMessage;
        public final String configField;
        public final String expectedFormat;
        public final VpnErrorCode errorCode;

        public ConfigurationInvalid(String errorMessage, String configField, String expectedFormat, VpnErrorCode errorCode) {
            super(errorMessage, errorCode);
            this.errorMessage = errorMessage;
            this.configField = configField;
            this.expectedFormat = expectedFormat;
            this.errorCode = errorCode;
        }

        @Override
        public final VpnErrorCode getErrorCode() {
            return this.errorCode;
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof ConfigurationInvalid)) {
                return false;
            }
            ConfigurationInvalid configurationInvalid = (ConfigurationInvalid) other;
            return Intrinsics.areEqual(this.errorMessage, configurationInvalid.errorMessage) &&
                   Intrinsics.areEqual(this.configField, configurationInvalid.configField) &&
                   Intrinsics.areEqual(this.expectedFormat, configurationInvalid.expectedFormat) &&
                   this.errorCode == configurationInvalid.errorCode;
        }

        @Override
        public final String getErrorMessage() {
            return this.errorMessage;
        }

        @Override
        public final int hashCode() {
            int hashCode = this.errorMessage.hashCode() * 31;
            String field = this.configField;
            int hashCode2 = (hashCode + (field == null ? 0 : field.hashCode())) * 31;
            String format = this.expectedFormat;
            return this.errorCode.hashCode() + (hashCode2 + (format != null ? format.hashCode() : 0)) * 31;
        }

        @Override
        public final String toString() {
            return "ConfigurationInvalid(errorMessage=" + this.errorMessage + ", configField=" + this.configField + ", expectedFormat=" + this.expectedFormat + ", errorCode=" + this.errorCode + ")";
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.errorMessage);
            dest.writeString(this.configField);
            dest.writeString(this.expectedFormat);
            dest.writeString(this.errorCode.name());
        }
    }

    /**
     * Denied permission; permissionType selects the fallback text in localizeMessage, and canRetry
     * is carried for callers.
     */
    public static final class PermissionDenied extends VPNServiceError {
        public static final Parcelable.Creator<PermissionDenied> CREATOR = new PermissionDeniedCreator();

        public final String errorMessage;
        public final String permissionType;
        public final boolean canRetry;
        public final VpnErrorCode errorCode;

        public PermissionDenied(String errorMessage, String permissionType, boolean canRetry, VpnErrorCode errorCode) {
            super(errorMessage, errorCode);
            this.errorMessage = errorMessage;
            this.permissionType = permissionType;
            this.canRetry = canRetry;
            this.errorCode = errorCode;
        }



        /**
         * No-argument form for the VPN permission case: a fixed Chinese message, type
         * "VPN_PERMISSION", retry allowed and the PERMISSION_DENIED code.
         */
        public PermissionDenied() {
            this("VPN权限被拒绝。请在系统设置中允许此应用使用VPN功能，然后重试连接。", "VPN_PERMISSION", true, VpnErrorCode.PERMISSION_DENIED);
        }

        @Override
        public final VpnErrorCode getErrorCode() {
            return this.errorCode;
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof PermissionDenied)) {
                return false;
            }
            PermissionDenied permissionDenied = (PermissionDenied) other;
            return Intrinsics.areEqual(this.errorMessage, permissionDenied.errorMessage) &&
                   Intrinsics.areEqual(this.permissionType, permissionDenied.permissionType) &&
                   this.canRetry == permissionDenied.canRetry &&
                   this.errorCode == permissionDenied.errorCode;
        }

        @Override
        public final String getErrorMessage() {
            return this.errorMessage;
        }

        @Override
        public final int hashCode() {
            // permissionType is hashed without a null check, so hashing requires it to be non-null
            // even though localizeMessage accepts null.
            return this.errorCode.hashCode() + ((Boolean.hashCode(this.canRetry) + (this.errorMessage.hashCode() * 31 + this.permissionType.hashCode()) * 31) * 31);
        }

        @Override
        public final String toString() {
            return "PermissionDenied(errorMessage=" + this.errorMessage + ", permissionType=" + this.permissionType + ", canRetry=" + this.canRetry + ", errorCode=" + this.errorCode + ")";
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.errorMessage);
            dest.writeString(this.permissionType);
            dest.writeInt(this.canRetry ? 1 : 0);
            dest.writeString(this.errorCode.name());
        }
    }

    /**
     * Loss of network; networkType may be null, and isTemporary selects the fallback text.
     */
    public static final class NetworkUnavailable extends VPNServiceError {
        public static final Parcelable.Creator<NetworkUnavailable> CREATOR = new NetworkUnavailableCreator();

        public final String errorMessage;
        public final String networkType;
        public final boolean isTemporary;
        public final VpnErrorCode errorCode;

        public NetworkUnavailable(String errorMessage, String networkType, boolean isTemporary, VpnErrorCode errorCode) {
            super(errorMessage, errorCode);
            this.errorMessage = errorMessage;
            this.networkType = networkType;
            this.isTemporary = isTemporary;
            this.errorCode = errorCode;
        }

        @Override
        public final VpnErrorCode getErrorCode() {
            return this.errorCode;
        }

        /**
         * Single-argument form that assumes a temporary outage with an unknown network type and
         * the NETWORK_ERROR code.
         */
        public NetworkUnavailable(String errorMessage) {
            this(errorMessage, null, true, VpnErrorCode.NETWORK_ERROR);
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof NetworkUnavailable)) {
                return false;
            }
            NetworkUnavailable networkUnavailable = (NetworkUnavailable) other;
            return Intrinsics.areEqual(this.errorMessage, networkUnavailable.errorMessage) &&
                   Intrinsics.areEqual(this.networkType, networkUnavailable.networkType) &&
                   this.isTemporary == networkUnavailable.isTemporary &&
                   this.errorCode == networkUnavailable.errorCode;
        }

        @Override
        public final String getErrorMessage() {
            return this.errorMessage;
        }

        @Override
        public final int hashCode() {
            int hashCode = this.errorMessage.hashCode() * 31;
            String type = this.networkType;
            return this.errorCode.hashCode() + ((Boolean.hashCode(this.isTemporary) + ((hashCode + (type == null ? 0 : type.hashCode())) * 31)) * 31);
        }

        @Override
        public final String toString() {
            return "NetworkUnavailable(errorMessage=" + this.errorMessage + ", networkType=" + this.networkType + ", isTemporary=" + this.isTemporary + ", errorCode=" + this.errorCode + ")";
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.errorMessage);
            dest.writeString(this.networkType);
            dest.writeInt(this.isTemporary ? 1 : 0);
            dest.writeString(this.errorCode.name());
        }
    }

    /**
     * Authentication failure; the server's code and the auth method are optional, and
     * isCredentialIssue decides the fallback wording.
     */
    public static final class AuthenticationFailed extends VPNServiceError {
        public static final Parcelable.Creator<AuthenticationFailed> CREATOR = new AuthenticationFailedCreator();

        public final String errorMessage;
        public final String serverErrorCode;
        public final boolean isCredentialIssue;
        public final String authMethod;
        public final VpnErrorCode errorCode;

        public AuthenticationFailed(String errorMessage, String serverErrorCode, boolean isCredentialIssue, String authMethod, VpnErrorCode errorCode) {
            super(errorMessage, errorCode);
            this.errorMessage = errorMessage;
            this.serverErrorCode = serverErrorCode;
            this.isCredentialIssue = isCredentialIssue;
            this.authMethod = authMethod;
            this.errorCode = errorCode;
        }

        @Override
        public final VpnErrorCode getErrorCode() {
            return this.errorCode;
        }

        /**
         * Returns the server-supplied code, which is null when the three-argument constructor was
         * used.
         */
        public final String getServerErrorCode() {
            return this.serverErrorCode;
        }

        // Bit 0x10 in defaults selects the default error code
        public AuthenticationFailed(String errorMessage, VpnErrorCode errorCode, int defaults) {
            // Sets serverErrorCode and authMethod to null and marks a credential issue. Bit 16 of
            // defaults replaces the passed code with AUTHENTICATION_FAILED, so defaults 16 ignores
            // errorCode and defaults 0 keeps it.
            this(errorMessage, null, true, null, (defaults & 16) != 0 ? VpnErrorCode.AUTHENTICATION_FAILED : errorCode);
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof AuthenticationFailed)) {
                return false;
            }
            AuthenticationFailed authenticationFailed = (AuthenticationFailed) other;
            return Intrinsics.areEqual(this.errorMessage, authenticationFailed.errorMessage) &&
                   Intrinsics.areEqual(this.serverErrorCode, authenticationFailed.serverErrorCode) &&
                   this.isCredentialIssue == authenticationFailed.isCredentialIssue &&
                   Intrinsics.areEqual(this.authMethod, authenticationFailed.authMethod) &&
                   this.errorCode == authenticationFailed.errorCode;
        }

        @Override
        public final String getErrorMessage() {
            return this.errorMessage;
        }

        @Override
        public final int hashCode() {
            int hashCode = this.errorMessage.hashCode() * 31;
            String serverCode = this.serverErrorCode;
            // Fold order is the message, then the server code, then the flag's 1231 or 1237, then
            // the method and the code, each after another multiply by 31.
            int hashCode2 = (Boolean.hashCode(this.isCredentialIssue) + ((hashCode + (serverCode == null ? 0 : serverCode.hashCode())) * 31)) * 31;
            String method = this.authMethod;
            return this.errorCode.hashCode() + (hashCode2 + (method != null ? method.hashCode() : 0)) * 31;
        }

        @Override
        public final String toString() {
            return "AuthenticationFailed(errorMessage=" + this.errorMessage + ", serverErrorCode=" + this.serverErrorCode + ", isCredentialIssue=" + this.isCredentialIssue + ", authMethod=" + this.authMethod + ", errorCode=" + this.errorCode + ")";
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.errorMessage);
            dest.writeString(this.serverErrorCode);
            // The boolean goes between the server code and the method, so a reader that skips this
            // int misreads every later field.
            dest.writeInt(this.isCredentialIssue ? 1 : 0);
            dest.writeString(this.authMethod);
            dest.writeString(this.errorCode.name());
        }
    }

    /**
     * Failed connection to a server, with retry count and network type as details.
     */
    public static final class ConnectionFailed extends VPNServiceError {
        public static final Parcelable.Creator<ConnectionFailed> CREATOR = new ConnectionFailedCreator();

        public final String errorMessage;
        public final String serverAddress;
        public final int retryCount;
        public final String networkType;
        public final VpnErrorCode errorCode;

        public ConnectionFailed(String errorMessage, String serverAddress, int retryCount, String networkType, VpnErrorCode errorCode) {
            super(errorMessage, errorCode);
            this.errorMessage = errorMessage;
            this.serverAddress = serverAddress;
            this.retryCount = retryCount;
            this.networkType = networkType;
            this.errorCode = errorCode;
        }

        // Bits in defaults select the default value for the matching parameter
        public ConnectionFailed(int defaults, String errorMessage, String serverAddress, VpnErrorCode errorCode) {
            // Bit 2 replaces serverAddress with null, and bit 16 swaps the passed code for
            // NETWORK_ERROR; retryCount is always 0 and networkType null. With defaults 18 both
            // bits apply, leaving only errorMessage from the arguments.
            this(errorMessage, (defaults & 2) != 0 ? null : serverAddress, 0, null, (defaults & 16) != 0 ? VpnErrorCode.NETWORK_ERROR : errorCode);
        }


        @Override
        public final VpnErrorCode getErrorCode() {
            return this.errorCode;
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof ConnectionFailed)) {
                return false;
            }
            ConnectionFailed connectionFailed = (ConnectionFailed) other;
            return Intrinsics.areEqual(this.errorMessage, connectionFailed.errorMessage) &&
                   Intrinsics.areEqual(this.serverAddress, connectionFailed.serverAddress) &&
                   this.retryCount == connectionFailed.retryCount &&
                   Intrinsics.areEqual(this.networkType, connectionFailed.networkType) &&
                   this.errorCode == connectionFailed.errorCode;
        }

        @Override
        public final String getErrorMessage() {
            return this.errorMessage;
        }

        @Override
        public final int hashCode() {
            int hashCode = this.errorMessage.hashCode() * 31;
            String address = this.serverAddress;
            // retryCount adds its int value, so the full hash is (((m*31 + a)*31 + r)*31 + t)*31 +
            // code, with a null address or type counting as 0.
            int s = ((hashCode + (address == null ? 0 : address.hashCode())) * 31 + this.retryCount) * 31;
            String type = this.networkType;
            return this.errorCode.hashCode() + ((s + (type != null ? type.hashCode() : 0)) * 31);
        }

        @Override
        public final String toString() {
            return "ConnectionFailed(errorMessage=" + this.errorMessage + ", serverAddress=" + this.serverAddress + ", retryCount=" + this.retryCount + ", networkType=" + this.networkType + ", errorCode=" + this.errorCode + ")";
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.errorMessage);
            dest.writeString(this.serverAddress);
            dest.writeInt(this.retryCount);
            dest.writeString(this.networkType);
            // The code is written last, by name, as in every other subclass in this file.
            dest.writeString(this.errorCode.name());
        }
    }
}
