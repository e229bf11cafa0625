/*
 * A dialog button handler that opens the system's general battery-optimization settings screen
 * from the given activity. It logs any failure under the owning VpnPermissionChecker.
 */
package app.vpn;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import app.typeface.TypefaceUtils;

public final class BatteryOptimizationClickListener implements DialogInterface.OnClickListener {

    public final Activity activity;

    /** The owner reference. */
    public final VpnPermissionChecker owner;

    /**
     * Constructs a BatteryOptimizationClickListener.
     *
     * @param activity The activity.
     * @param owner The owner VpnPermissionChecker.
     */
    public BatteryOptimizationClickListener(final Activity activity, final VpnPermissionChecker owner) {
        this.activity = activity;
        this.owner = owner;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        try {
            // Opens the list screen, not the per-package request that VpnPermissionChecker tries
            // first.
            final Intent intent = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
            this.activity.startActivity(intent);
        }
        catch (Exception ex) {
            // Any exception is caught, for example when no activity handles the intent, so a
            // button click cannot crash the app.
            TypefaceUtils.logError(this.owner, "Failed to open battery optimization settings", ex);
        }
    }
}
