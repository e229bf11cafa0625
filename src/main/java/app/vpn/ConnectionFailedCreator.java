package app.vpn;

import android.content.DialogInterface;

/** Negative button of the battery-optimization fallback dialog: closes the dialog. */
public final class ConnectionFailedCreator implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        dialogInterface.dismiss();
    }
}
