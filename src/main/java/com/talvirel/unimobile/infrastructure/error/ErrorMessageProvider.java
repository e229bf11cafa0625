/*
 * Turns VPN error codes and VPNServiceError values into user-facing text in Chinese or English.
 * Two static maps from VpnErrorCode to message hold the text. The static initializer builds both
 * maps once, with the same 36 keys in the same order. The instance's locale picks the map:
 * language "zh" selects Chinese, and every other language gets English. getMessageForCode does the
 * lookup and falls back to a generic message that carries the code. describe chooses a phrasing
 * for each subtype of VPNServiceError, mostly by calling getMessageForCode and appending details
 * such as the retry count or the timeout in seconds.
 */
package com.talvirel.unimobile.infrastructure.error;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import errorcode.VpnErrorCode;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.MapsKt;

/**
 * Error Message Provider
 *
 * Provide detailed error messages for different error codes
 * Support Chinese/English bilingual, chosen by the language of the given locale
 */
public final class ErrorMessageProvider {
    /**
     * Only the language part is compared, so region and script are ignored and zh_CN and zh_TW
     * both get Chinese text. The locale is fixed at construction, so a provider keeps its language
     * even if the user changes it later.
     */
    public final Locale locale;
    public static final ConcurrentHashMap<Object, Object> messageCache = new ConcurrentHashMap<>();
    /**
     * Both tables are declared as Object, so every read here casts them to Map before calling get.
     */
    public static final Object englishMessages;
    public static final Object chineseMessages;

    /**
     * The locale is not checked for null; a null locale fails with a NullPointerException at the
     * first getLanguage call.
     */
    public ErrorMessageProvider(Locale locale) {
        this.locale = locale;
    }

    /**
     * Looks the code up in the table for the locale's language. When that table has no entry, it
     * builds a fallback from the code's code field. For example, an unmapped code whose code is 42
     * yields "Unknown error (error code: 42)" for an English locale.
     */
    public final String getMessageForCode(VpnErrorCode errorCode) {
        String orDefault;
        Intrinsics.checkNotNullParameter(errorCode, "errorCode");
        String language = this.locale.getLanguage();
        if (Intrinsics.areEqual(language, "zh")) {
            orDefault = (String) ((Map) chineseMessages).get(errorCode);
        } else {
            // English and every other language use the English messages
            Intrinsics.areEqual(language, "en");
            orDefault = (String) ((Map) englishMessages).get(errorCode);
        }
        // Null means the chosen table has no entry for this code. The fallback text is also picked
        // by language, so a Chinese locale never sees the English fallback.
        if (orDefault == null) {
            if (Intrinsics.areEqual(this.locale.getLanguage(), "zh")) {
                return "未知错误（错误代码：" + errorCode.code + "）";
            }
            return "Unknown error (error code: " + errorCode.code + ")";
        }
        return orDefault;
    }

    /**
     * Picks the text by the runtime subtype of the error, testing ConnectionFailed,
     * AuthenticationFailed, NetworkUnavailable and TimeoutError in that order.
     */
    public final String describe(VPNServiceError error) {
        String retrySuffix;
        Intrinsics.checkNotNullParameter(error, "error");
        if (error instanceof VPNServiceError.ConnectionFailed) {
            VPNServiceError.ConnectionFailed connectionFailed = (VPNServiceError.ConnectionFailed) error;
            String message = getMessageForCode(connectionFailed.errorCode);
            // Only a positive count adds a suffix. With retryCount 3, English gives the code's
            // message followed by " (retried 3 times)", and Chinese gives it followed by
            // "（已重试3次）". A count of zero or less returns the bare message.
            if (connectionFailed.retryCount > 0) {
                if (Intrinsics.areEqual(this.locale.getLanguage(), "zh")) {
                    retrySuffix = "（已重试" + connectionFailed.retryCount + "次）";
                } else {
                    retrySuffix = " (retried " + connectionFailed.retryCount + " times)";
                }
                return message + retrySuffix;
            }
            return message;
        } else if (error instanceof VPNServiceError.AuthenticationFailed) {
            // A credential issue always shows the message mapped to VpnErrorCode.v, whose English
            // entry below reads "Invalid username or password", whatever the error's own code is.
            // Other authentication failures get a fixed server-side text that also ignores the
            // error's code.
            if (((VPNServiceError.AuthenticationFailed) error).isCredentialIssue) {
                return getMessageForCode(VpnErrorCode.v);
            }
            if (Intrinsics.areEqual(this.locale.getLanguage(), "zh")) {
                return "服务器认证失败，请稍后重试";
            }
            return "Server authentication failed, please try again later";
        } else if (error instanceof VPNServiceError.NetworkUnavailable) {
            VPNServiceError.NetworkUnavailable networkUnavailable = (VPNServiceError.NetworkUnavailable) error;
            // A temporary outage gets a fixed reconnecting message instead of a table entry.
            // Otherwise the errorCode carried by the error is looked up.
            if (networkUnavailable.isTemporary) {
                if (Intrinsics.areEqual(this.locale.getLanguage(), "zh")) {
                    return "网络暂时不可用，正在尝试重新连接";
                }
                return "Network temporarily unavailable, attempting to reconnect";
            }
            return getMessageForCode(networkUnavailable.errorCode);
        } else if (error instanceof VPNServiceError.TimeoutError) {
            VPNServiceError.TimeoutError timeoutError = (VPNServiceError.TimeoutError) error;
            String message = getMessageForCode(timeoutError.errorCode);
            boolean isChinese = Intrinsics.areEqual(this.locale.getLanguage(), "zh");
            // Integer division treats timeoutDuration as milliseconds and truncates, so 14500
            // becomes 14 seconds and anything under 1000 becomes 0.
            long seconds = timeoutError.timeoutDuration / 1000;
            if (isChinese) {
                // For a 14000 ms timeout in Chinese, this appends "（超时时间：14秒）" to the code's
                // message.
                return message + "（超时时间：" + seconds + "秒）";
            }
            return message + " (timeout: " + seconds + "s)";
        } else {
            // Any subtype not matched above is described only by the table entry for its
            // getErrorCode(), or by the unknown-error fallback.
            return getMessageForCode(error.getErrorCode());
        }
    }

    static {
        // The array must hold exactly as many pairs as are filled in. A slot left null would make
        // mapOf throw while it reads the pairs, and that failure would surface as a
        // class-initialization error. Adding a code means growing both arrays and adding one pair
        // to each.
        Pair[] englishPairs = new Pair[36];
        // Each code is kept in a local variable so the Chinese pairs below reuse the same keys,
        // which keeps both tables keyed alike.
        VpnErrorCode unknownError = VpnErrorCode.UNKNOWN;
        Pair unknownErrorEn = new Pair<>(unknownError, "Unknown error occurred");
        englishPairs[0] = unknownErrorEn;
        VpnErrorCode internalError = VpnErrorCode.g;
        Pair internalErrorEn = new Pair<>(internalError, "Internal system error");
        englishPairs[1] = internalErrorEn;
        VpnErrorCode invalidParameter = VpnErrorCode.h;
        Pair invalidParameterEn = new Pair<>(invalidParameter, "Invalid parameter provided");
        englishPairs[2] = invalidParameterEn;
        VpnErrorCode resourceNotFound = VpnErrorCode.i;
        Pair resourceNotFoundEn = new Pair<>(resourceNotFound, "Requested resource not found");
        englishPairs[3] = resourceNotFoundEn;
        VpnErrorCode resourceLimit = VpnErrorCode.m;
        Pair resourceLimitEn = new Pair<>(resourceLimit, "Resource limit reached");
        englishPairs[4] = resourceLimitEn;
        VpnErrorCode permissionDenied = VpnErrorCode.k;
        Pair permissionDeniedEn = new Pair<>(permissionDenied, "Permission denied");
        englishPairs[5] = permissionDeniedEn;
        VpnErrorCode authRequired = VpnErrorCode.l;
        Pair authRequiredEn = new Pair<>(authRequired, "Authentication required");
        englishPairs[6] = authRequiredEn;
        VpnErrorCode serviceUnavailable = VpnErrorCode.n;
        Pair serviceUnavailableEn = new Pair<>(serviceUnavailable, "Service temporarily unavailable");
        englishPairs[7] = serviceUnavailableEn;
        VpnErrorCode networkUnreachable = VpnErrorCode.o;
        Pair networkUnreachableEn = new Pair<>(networkUnreachable, "Network unreachable, please check your internet connection");
        englishPairs[8] = networkUnreachableEn;
        VpnErrorCode networkTimeout = VpnErrorCode.p;
        Pair networkTimeoutEn = new Pair<>(networkTimeout, "Network operation timed out, please try again");
        englishPairs[9] = networkTimeoutEn;
        VpnErrorCode dnsFailed = VpnErrorCode.q;
        Pair dnsFailedEn = new Pair<>(dnsFailed, "DNS resolution failed, please check server address");
        englishPairs[10] = dnsFailedEn;
        VpnErrorCode connectionReset = VpnErrorCode.r;
        Pair connectionResetEn = new Pair<>(connectionReset, "Network connection was reset");
        englishPairs[11] = connectionResetEn;
        VpnErrorCode connectionClosed = VpnErrorCode.s;
        Pair connectionClosedEn = new Pair<>(connectionClosed, "Network connection was closed");
        englishPairs[12] = connectionClosedEn;
        VpnErrorCode proxyError = VpnErrorCode.t;
        Pair proxyErrorEn = new Pair<>(proxyError, "Proxy server error");
        englishPairs[13] = proxyErrorEn;
        VpnErrorCode tlsError = VpnErrorCode.u;
        Pair tlsErrorEn = new Pair<>(tlsError, "TLS/SSL connection error");
        englishPairs[14] = tlsErrorEn;
        // describe returns this entry for any AuthenticationFailed error flagged as a credential
        // issue.
        VpnErrorCode invalidCredentials = VpnErrorCode.v;
        Pair invalidCredentialsEn = new Pair<>(invalidCredentials, "Invalid username or password");
        englishPairs[15] = invalidCredentialsEn;
        VpnErrorCode credentialsExpired = VpnErrorCode.w;
        Pair credentialsExpiredEn = new Pair<>(credentialsExpired, "Your credentials have expired, please login again");
        englishPairs[16] = credentialsExpiredEn;
        VpnErrorCode tooManyAttempts = VpnErrorCode.x;
        Pair tooManyAttemptsEn = new Pair<>(tooManyAttempts, "Too many authentication attempts, please wait and try again");
        englishPairs[17] = tooManyAttemptsEn;
        VpnErrorCode accountLocked = VpnErrorCode.y;
        Pair accountLockedEn = new Pair<>(accountLocked, "Account has been locked, please contact administrator");
        englishPairs[18] = accountLockedEn;
        VpnErrorCode invalidToken = VpnErrorCode.z;
        Pair invalidTokenEn = new Pair<>(invalidToken, "Invalid authentication token");
        englishPairs[19] = invalidTokenEn;
        // A is the code that TimeoutErrorFactory picks for auth operation names and passes into
        // the TimeoutError it builds.
        VpnErrorCode tokenExpired = VpnErrorCode.A;
        Pair tokenExpiredEn = new Pair<>(tokenExpired, "Authentication token has expired, please login again");
        englishPairs[20] = tokenExpiredEn;
        VpnErrorCode credentialsMissing = VpnErrorCode.B;
        Pair credentialsMissingEn = new Pair<>(credentialsMissing, "Authentication credentials are missing");
        englishPairs[21] = credentialsMissingEn;
        VpnErrorCode tunnelInitFailed = VpnErrorCode.C;
        Pair tunnelInitFailedEn = new Pair<>(tunnelInitFailed, "Failed to initialize VPN tunnel");
        englishPairs[22] = tunnelInitFailedEn;
        VpnErrorCode tunnelClosed = VpnErrorCode.D;
        Pair tunnelClosedEn = new Pair<>(tunnelClosed, "VPN tunnel closed unexpectedly");
        englishPairs[23] = tunnelClosedEn;
        VpnErrorCode deviceError = VpnErrorCode.E;
        Pair deviceErrorEn = new Pair<>(deviceError, "VPN device error occurred");
        englishPairs[24] = deviceErrorEn;
        VpnErrorCode routingError = VpnErrorCode.F;
        Pair routingErrorEn = new Pair<>(routingError, "VPN routing configuration error");
        englishPairs[25] = routingErrorEn;
        VpnErrorCode encryptionError = VpnErrorCode.G;
        Pair encryptionErrorEn = new Pair<>(encryptionError, "VPN encryption error");
        englishPairs[26] = encryptionErrorEn;
        VpnErrorCode invalidConfig = VpnErrorCode.H;
        Pair invalidConfigEn = new Pair<>(invalidConfig, "Invalid VPN configuration");
        englishPairs[27] = invalidConfigEn;
        VpnErrorCode configMissing = VpnErrorCode.I;
        Pair configMissingEn = new Pair<>(configMissing, "VPN configuration is missing");
        englishPairs[28] = configMissingEn;
        VpnErrorCode configPermissionDenied = VpnErrorCode.J;
        Pair configPermissionDeniedEn = new Pair<>(configPermissionDenied, "Permission denied to access configuration");
        englishPairs[29] = configPermissionDeniedEn;
        VpnErrorCode vpnPermissionDenied = VpnErrorCode.L;
        Pair vpnPermissionDeniedEn = new Pair<>(vpnPermissionDenied, "VPN permission denied, please grant VPN access in system settings");
        englishPairs[30] = vpnPermissionDeniedEn;
        VpnErrorCode platformUnsupported = VpnErrorCode.PLATFORM_UNSUPPORTED;
        Pair platformUnsupportedEn = new Pair<>(platformUnsupported, "This platform is not supported");
        englishPairs[31] = platformUnsupportedEn;
        VpnErrorCode systemError = VpnErrorCode.M;
        Pair systemErrorEn = new Pair<>(systemError, "System error occurred");
        englishPairs[32] = systemErrorEn;
        VpnErrorCode handshakeFailed = VpnErrorCode.N;
        Pair handshakeFailedEn = new Pair<>(handshakeFailed, "VPN protocol handshake failed");
        englishPairs[33] = handshakeFailedEn;
        VpnErrorCode protocolEncryptionError = VpnErrorCode.O;
        Pair protocolEncryptionErrorEn = new Pair<>(protocolEncryptionError, "Protocol encryption error");
        englishPairs[34] = protocolEncryptionErrorEn;
        VpnErrorCode protocolDecryptionError = VpnErrorCode.P;
        Pair protocolDecryptionErrorEn = new Pair<>(protocolDecryptionError, "Protocol decryption error");
        englishPairs[35] = protocolDecryptionErrorEn;
        // mapOf keeps the last value when a key repeats. A code listed twice would therefore lose
        // its first message without any error, and the table would end up with fewer than 36
        // entries.
        englishMessages = MapsKt.mapOf(englishPairs);
        // The Chinese table uses the same size and key order as the English one, so index n in
        // both arrays names the same code. A code present in only one table gets the unknown-error
        // fallback in the other language.
        Pair[] chinesePairs = new Pair[36];
        Pair unknownErrorZh = new Pair<>(unknownError, "发生未知错误");
        chinesePairs[0] = unknownErrorZh;
        Pair internalErrorZh = new Pair<>(internalError, "系统内部错误");
        chinesePairs[1] = internalErrorZh;
        Pair invalidParameterZh = new Pair<>(invalidParameter, "提供的参数无效");
        chinesePairs[2] = invalidParameterZh;
        Pair resourceNotFoundZh = new Pair<>(resourceNotFound, "请求的资源未找到");
        chinesePairs[3] = resourceNotFoundZh;
        Pair resourceLimitZh = new Pair<>(resourceLimit, "资源已达上限");
        chinesePairs[4] = resourceLimitZh;
        Pair permissionDeniedZh = new Pair<>(permissionDenied, "权限被拒绝");
        chinesePairs[5] = permissionDeniedZh;
        Pair authRequiredZh = new Pair<>(authRequired, "需要身份验证");
        chinesePairs[6] = authRequiredZh;
        Pair serviceUnavailableZh = new Pair<>(serviceUnavailable, "服务暂时不可用");
        chinesePairs[7] = serviceUnavailableZh;
        Pair networkUnreachableZh = new Pair<>(networkUnreachable, "网络不可达，请检查您的网络连接");
        chinesePairs[8] = networkUnreachableZh;
        Pair networkTimeoutZh = new Pair<>(networkTimeout, "网络操作超时，请重试");
        chinesePairs[9] = networkTimeoutZh;
        Pair dnsFailedZh = new Pair<>(dnsFailed, "DNS解析失败，请检查服务器地址");
        chinesePairs[10] = dnsFailedZh;
        Pair connectionResetZh = new Pair<>(connectionReset, "网络连接被重置");
        chinesePairs[11] = connectionResetZh;
        Pair connectionClosedZh = new Pair<>(connectionClosed, "网络连接已关闭");
        chinesePairs[12] = connectionClosedZh;
        Pair proxyErrorZh = new Pair<>(proxyError, "代理服务器错误");
        chinesePairs[13] = proxyErrorZh;
        Pair tlsErrorZh = new Pair<>(tlsError, "TLS/SSL连接错误");
        chinesePairs[14] = tlsErrorZh;
        Pair invalidCredentialsZh = new Pair<>(invalidCredentials, "用户名或密码错误");
        chinesePairs[15] = invalidCredentialsZh;
        Pair credentialsExpiredZh = new Pair<>(credentialsExpired, "您的凭据已过期，请重新登录");
        chinesePairs[16] = credentialsExpiredZh;
        Pair tooManyAttemptsZh = new Pair<>(tooManyAttempts, "认证尝试次数过多，请稍后重试");
        chinesePairs[17] = tooManyAttemptsZh;
        Pair accountLockedZh = new Pair<>(accountLocked, "账户已被锁定，请联系管理员");
        chinesePairs[18] = accountLockedZh;
        Pair invalidTokenZh = new Pair<>(invalidToken, "无效的认证令牌");
        chinesePairs[19] = invalidTokenZh;
        Pair tokenExpiredZh = new Pair<>(tokenExpired, "认证令牌已过期，请重新登录");
        chinesePairs[20] = tokenExpiredZh;
        Pair credentialsMissingZh = new Pair<>(credentialsMissing, "缺少认证凭据");
        chinesePairs[21] = credentialsMissingZh;
        Pair tunnelInitFailedZh = new Pair<>(tunnelInitFailed, "VPN隧道初始化失败");
        chinesePairs[22] = tunnelInitFailedZh;
        Pair tunnelClosedZh = new Pair<>(tunnelClosed, "VPN隧道意外关闭");
        chinesePairs[23] = tunnelClosedZh;
        Pair deviceErrorZh = new Pair<>(deviceError, "VPN设备错误");
        chinesePairs[24] = deviceErrorZh;
        Pair routingErrorZh = new Pair<>(routingError, "VPN路由配置错误");
        chinesePairs[25] = routingErrorZh;
        Pair encryptionErrorZh = new Pair<>(encryptionError, "VPN加密错误");
        chinesePairs[26] = encryptionErrorZh;
        Pair invalidConfigZh = new Pair<>(invalidConfig, "无效的VPN配置");
        chinesePairs[27] = invalidConfigZh;
        Pair configMissingZh = new Pair<>(configMissing, "VPN配置缺失");
        chinesePairs[28] = configMissingZh;
        Pair configPermissionDeniedZh = new Pair<>(configPermissionDenied, "访问配置的权限被拒绝");
        chinesePairs[29] = configPermissionDeniedZh;
        Pair vpnPermissionDeniedZh = new Pair<>(vpnPermissionDenied, "VPN权限被拒绝，请在系统设置中授予VPN访问权限");
        chinesePairs[30] = vpnPermissionDeniedZh;
        Pair platformUnsupportedZh = new Pair<>(platformUnsupported, "不支持此平台");
        chinesePairs[31] = platformUnsupportedZh;
        Pair systemErrorZh = new Pair<>(systemError, "系统错误");
        chinesePairs[32] = systemErrorZh;
        Pair handshakeFailedZh = new Pair<>(handshakeFailed, "VPN协议握手失败");
        chinesePairs[33] = handshakeFailedZh;
        Pair protocolEncryptionErrorZh = new Pair<>(protocolEncryptionError, "协议加密错误");
        chinesePairs[34] = protocolEncryptionErrorZh;
        Pair protocolDecryptionErrorZh = new Pair<>(protocolDecryptionError, "协议解密错误");
        chinesePairs[35] = protocolDecryptionErrorZh;
        // Both maps are assigned exactly once, during class initialization, which finishes before
        // any instance method can read them.
        chineseMessages = MapsKt.mapOf(chinesePairs);
    }
}
