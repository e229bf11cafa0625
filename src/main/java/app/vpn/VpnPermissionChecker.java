/*
 * Checks the VPN permission and asks for an exemption from battery optimization. Context, package
 * name and PowerManager are kept for both uses. checkVpnPermission turns VpnService.prepare into a
 * VpnPermissionResult with a user-facing message. Exceptions become a RESTRICTED or DENIED result,
 * so the method does not throw them. requestBatteryOptimizationExemption first tries the direct
 * per-package request. If that fails, it shows a dialog whose confirm button goes through
 * BatteryOptimizationClickListener to the general settings screen.
 */
package app.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.PowerManager;

import app.typeface.TypefaceUtils;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

public final class VpnPermissionChecker {
    public final Context context;
    public final Lazy powerManagerLazy;
    public final String packageName;

    public VpnPermissionChecker(final Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        // The PowerManager is looked up only on first use.
        this.powerManagerLazy = LazyKt.lazy(() -> this.context.getSystemService(Context.POWER_SERVICE));
        final String packageName = context.getPackageName();
        Intrinsics.checkNotNullExpressionValue(packageName, "getPackageName(...)");
        this.packageName = packageName;
    }

    /**
     * Checks and returns the current VPN permission status.
     *
     * @return The current VPN permission result.
     */
    public final VpnPermissionResult checkVpnPermission() {
        try {
            final Intent prepare = VpnService.prepare(this.context);
            // prepare returns null only when consent has already been given. A non-null intent
            // means the user still has to approve.
            final PermissionStatus status = (prepare == null) ? PermissionStatus.AUTHORIZED : PermissionStatus.NOT_DETERMINED;
            final int ordinal = status.ordinal();
            // The branch goes by enum position: position 0 gives the request-needed result,
            // position 2 the authorized one, and any other position the unknown-state result.
            if (ordinal == 0) {
                return new VpnPermissionResult(false, status, "需要请求VPN权限才能建立连接", null);
            }
            if (ordinal == 2) {
                return new VpnPermissionResult(true, status, "VPN权限已授权", null);
            }
            return new VpnPermissionResult(false, status, "VPN权限状态未知", null);
        }
        catch (SecurityException ex) {
            TypefaceUtils.logWarning(this, "VPN permission restricted by system policy", ex);
            return new VpnPermissionResult(false, PermissionStatus.RESTRICTED, "VPN功能被系统限制，请检查设备管理策略", ex.getMessage());
        }
        catch (Exception ex) {
            TypefaceUtils.logWarning(this, "Error checking VPN permission status", ex);
            return new VpnPermissionResult(false, PermissionStatus.DENIED, "检查VPN权限状态时发生错误", ex.getMessage());
        }
    }

    /**
     * 请求电池优化白名单
     *
     * @param activity The activity.
     */
    public final void requestBatteryOptimizationExemption(final Activity activity) {
        final boolean ignoringBatteryOptimizations = ((PowerManager) this.powerManagerLazy.getValue()).isIgnoringBatteryOptimizations(this.packageName);
        // An app that is already exempt gets no intent and no dialog.
        if (ignoringBatteryOptimizations) {
            return;
        }
        final Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
        intent.setData(Uri.parse("package:" + this.packageName));
        try {
            // The result comes back to the activity with request code 1002.
            activity.startActivityForResult(intent, 1002);
        }
        catch (Exception e) {
            // Some devices do not handle the direct request intent, so a dialog offers the general
            // settings screen instead.
            TypefaceUtils.logError(this, "Direct battery optimization intent not supported, showing dialog", e);
            new AlertDialog.Builder(activity).setTitle("\u7535\u6c60\u4f18\u5316\u8bbe\u7f6e").setMessage("\u4e3a\u786e\u4fddVPN\u8fde\u63a5\u7a33\u5b9a\uff0c\u8bf7\u5728\u7535\u6c60\u4f18\u5316\u8bbe\u7f6e\u4e2d\u5c06\u672c\u5e94\u7528\u52a0\u5165\u767d\u540d\u5355").setPositiveButton("\u53bb\u8bbe\u7f6e", new BatteryOptimizationClickListener(activity, this)).setNegativeButton("\u53d6\u6d88", new ConnectionFailedCreator()).show();
        }
    }
}
