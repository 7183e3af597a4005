package com.bravenor.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/**
 * Receives the {@link PackageInstaller} session result committed by {@link SelfUpdate}
 * and publishes it through {@link SelfUpdate#state()} and {@link SelfUpdate#failCode()}.
 */
public class SelfUpdateReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A missing status counts as a generic failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The user has to confirm the install in the system installer.
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // Without a confirmation intent the user cannot be asked, so the install ends here.
            if (confirm == null) {
                SelfUpdate.errorCode = -3;
                SelfUpdate.stateCode = SelfUpdate.STATE_FAILED;
                return;
            }
            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // CONFIRMING is set only after the system installer started; the final status arrives
            // in a later broadcast.
            try { context.startActivity(confirm); SelfUpdate.stateCode = SelfUpdate.STATE_CONFIRMING; }
            catch (Throwable t) { SelfUpdate.errorCode = -4; SelfUpdate.stateCode = SelfUpdate.STATE_FAILED; }
            return;
        }

        if (status != PackageInstaller.STATUS_SUCCESS) {
            // nothing installed: drop the pending update-done notification
            SelfUpdate.setPendingFlag(context, false);
            SelfUpdate.errorCode = status; // stored before the state
            SelfUpdate.stateCode = SelfUpdate.STATE_FAILED;
            return;
        }

        // installed: reopen the app and post the update-done notification
        SelfUpdate.stateCode = SelfUpdate.STATE_INSTALLED;
        // Relaunching is best effort; a failure here does not stop the notification below.
        try {
            Intent li = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (li != null) {
                li.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(li);
            }
        } catch (Throwable ignored) {}
        // Posts nothing unless the pending flag is still set, so repeated success broadcasts
        // notify once.
        SelfUpdate.showUpdateDoneNotification(context);
    }
}
