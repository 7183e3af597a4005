/*
 * Handles the broadcast sent through installApk's PendingIntent and turns the installer status
 * into SelfUpdate.stateCode and errorCode. After the system confirmation screen is launched, the
 * installer broadcasts again with the final status, which lands in one of the other branches. On
 * success it relaunches the app and consumes the pending flag; on failure it clears that flag.
 */
package com.drasanix.warpolis.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.bravenor.phone.SelfUpdate;

/** Recebe o status final do PackageInstaller: STATUS_PENDING_USER_ACTION abre a
 *  tela de sistema de confirmação; STATUS_SUCCESS reabre o app e notifica;
 *  qualquer outra coisa fica como erro. */
public class SelfUpdateReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // If the extra is missing, the default is STATUS_FAILURE, so the intent falls to the error
        // branch and errorCode becomes that status.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                // A receiver's context is not an Activity, so starting an activity from it needs
                // NEW_TASK.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try { context.startActivity(confirm); SelfUpdate.stateCode = 2; }
                catch (Throwable t) { SelfUpdate.errorCode = -4; SelfUpdate.stateCode = 3; }  // tela de confirmação não abriu
            } else { SelfUpdate.errorCode = -3; SelfUpdate.stateCode = 3; }  // sistema não forneceu a tela de confirmação
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            // update concluído: reabre o app e manda uma notificação local
            // (ver SelfUpdate.showUpdateDoneNotification).
            SelfUpdate.stateCode = 4;
            try {
                Intent main = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (main != null) { main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); context.startActivity(main); }
            } catch (Throwable ignore) {}
            // Posts only if the pending flag set by installApk is still on, and clears it so the
            // notice appears once.
            SelfUpdate.showUpdateDoneNotification(context);
        } else {
            // erro: limpa o flag, senão viria uma notificação para um update que não aconteceu.
            SelfUpdate.setPendingFlag(context, false);
            // Installer failure statuses are positive, which keeps them apart from the negative
            // internal codes.
            SelfUpdate.errorCode = status;
            SelfUpdate.stateCode = 3;
        }
    }
}
