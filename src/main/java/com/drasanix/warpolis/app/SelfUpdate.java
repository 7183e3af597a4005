/*
 * Installs a downloaded APK over the running package through a PackageInstaller session and keeps
 * the outcome in two shared static fields, stateCode and failureCode. SelfUpdateReceiver also
 * writes these fields when the install broadcast arrives, and callers read them through state()
 * and failCode(). A "pending" boolean in the "selfupdate" preferences links both sides: installApk
 * sets it just before commit, the receiver clears it on failure, and notifyUpdateDone consumes it
 * once. install() takes its background-thread path only after askNotify has set askedNotify.
 */
package com.drasanix.warpolis.app;

import a.BackgroundActionRunnable;
import a.NotificationChannelHelper;
import a.PermissionRequestRunnable;
import a.UpdateStateHolder;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.drasanix.warpolis.tester.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** Atualização via PackageInstaller: o app instala o APK baixado sobre o próprio
 *  pacote e acompanha o resultado pelo SelfUpdateReceiver. */
public final class SelfUpdate {

    /** 0=ocioso 1=instalando 2=pedindo confirmação 3=erro 4=ok */
    public static volatile int stateCode = 0;
    /**
     * Holds 0 while no error is recorded. This class and the receiver set negative codes; any
     * other value is the installer status. Since it is volatile, writes from the receiver or
     * another thread are visible to pollers.
     */
    public static volatile int failureCode = 0;

    /** Já pediu a permissão de notificação; install() passa então a rodar em segundo plano. */
    public static volatile boolean askedNotify = false;

    /** Id da notificação enviada ao terminar de instalar. */
    private static final int UPDATE_NOTIF_ID = 7101;

    /** Pede a permissão de notificação (Android 13+) uma única vez. */
    public static void askNotify(Activity act) {
        try {
            // Below API 33 notifications need no runtime permission, so nothing is asked and
            // askedNotify stays false.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
            if (act.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED) return;
            SharedPreferences p = act.getSharedPreferences("selfupdate", Context.MODE_PRIVATE);
            // The "asked" flag lives in preferences, so the request is made at most once across
            // launches, even if the user denied it.
            if (p.getBoolean("asked", false)) return;
            p.edit().putBoolean("asked", true).apply();
            // Nothing else resets this field. From here until the process ends, install() uses the
            // thread path.
            askedNotify = true;
            GameActivity.permissionResultHandler = new UpdateStateHolder(0);
            act.runOnUiThread(new PermissionRequestRunnable(act, 1));  // pede a permissão (diálogo do sistema)
        } catch (Throwable ignore) {
            // Any exception leaves install() on the direct path, although "asked" may already be
            // saved and will block later attempts.
            askedNotify = false;
        }
    }

    /** Marca (ou desmarca) o flag "pending" que notifyUpdateDone() consulta para saber
     *  se há uma atualização concluída a notificar. */
    public static void setPendingUpdate(Context ctx, boolean on) {
        try {
            // commit() writes synchronously, so the flag is stored before the caller goes on, for
            // example before session.commit in installApk.
            ctx.getSharedPreferences("selfupdate", Context.MODE_PRIVATE)
               .edit().putBoolean("pending", on).commit();
        } catch (Throwable ignore) {}
    }

    /** Se houver uma atualização marcada como pendente, envia uma notificação local
     *  avisando que o update terminou. */
    public static void notifyUpdateDone(Context ctx) {
        try {
            SharedPreferences p = ctx.getSharedPreferences("selfupdate", Context.MODE_PRIVATE);
            if (!p.getBoolean("pending", false)) return;
            p.edit().putBoolean("pending", false).commit();  // one-shot: não repetir notificação
            Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // The pending flag is already cleared, so if the launch intent or the manager is
            // missing, this notification is dropped for good.
            if (launch == null || nm == null) return;
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Notification.Builder b;
            // From API 26 a notification must belong to a channel, so the channel is registered
            // before the builder is made.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannelHelper.prepare();
                nm.createNotificationChannel(
                    NotificationChannelHelper.createChannel(ctx.getString(R.string.update_channel)));
                b = NotificationChannelHelper.newBuilder(ctx);
            } else {
                b = new Notification.Builder(ctx);
            }
            b.setSmallIcon(android.R.drawable.stat_sys_download_done)
             .setLargeIcon(Icon.createWithResource(ctx, R.mipmap.ic_launcher))
             .setContentTitle(ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()))
             .setContentText(ctx.getString(R.string.update_done))
             .setContentIntent(PendingIntent.getActivity(ctx, 0, launch,
                 PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
             .setAutoCancel(true);
            // The fixed id makes a later completion notification replace an earlier one instead of
            // stacking.
            nm.notify(UPDATE_NOTIF_ID, b.build());
        } catch (Throwable ignore) {}
    }

    /** Grava o APK numa sessão do PackageInstaller e faz o commit; o resultado chega
     *  ao SelfUpdateReceiver. Retorna 0 se o commit foi feito, 1 em erro. */
    public static int installApk(Activity act, String apkPath) {
        PackageInstaller.Session session = null;
        try {
            File f = new File(apkPath);
            // A missing or zero-length file fails with -2 before any session is created.
            if (!f.isFile() || f.length() <= 0) { failureCode = -2; stateCode = 3; return 1; }
            PackageInstaller installer = act.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // Naming its own package limits the session to updating this app.
            params.setAppPackageName(act.getPackageName());
            params.setSize(f.length());
            int sessionId = installer.createSession(params);
            session = installer.openSession(sessionId);
            try {
                // The whole file goes in as one entry named base.apk, from offset 0 to f.length().
                OutputStream out = session.openWrite("base.apk", 0, f.length());
                InputStream in = new FileInputStream(f);
                try {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    // fsync pushes the written bytes to storage before the streams close and
                    // commit runs.
                    session.fsync(out);
                } finally {
                    in.close();
                    out.close();
                }
                Intent cb = new Intent(act, SelfUpdateReceiver.class);
                int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
                // From API 31 the flag must be stated explicitly. It is mutable so the installer
                // can add EXTRA_STATUS and related extras to the callback intent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) piFlags |= PendingIntent.FLAG_MUTABLE;
                // Using sessionId as the request code gives each session its own PendingIntent, so
                // callbacks from different sessions do not overwrite each other's extras.
                PendingIntent pi = PendingIntent.getBroadcast(act, sessionId, cb, piFlags);
                // Set before commit so a poll right after sees 1. The receiver later moves it to
                // 2, 3 or 4.
                failureCode = 0; stateCode = 1;
                // Marcado antes do commit() para que o Receiver notifique ao concluir.
                setPendingUpdate(act, true);
                // commit returns at once; the result reaches SelfUpdateReceiver asynchronously.
                session.commit(pi.getIntentSender());
            } catch (Throwable e) {
                // A failed copy or commit abandons the session, so the system drops its staged data.
                session.abandon();
                throw e;
            } finally {
                // Closing releases this handle only; the committed session carries on in the
                // system.
                session.close();
            }
            // A return of 0 means only that commit was issued, not that installation succeeded.
            return 0;
        } catch (Throwable t) {
            // Any failure here, whether I/O, session creation or commit, clears the pending flag
            // so no false completion notice follows.
            setPendingUpdate(act, false);
            failureCode = -1; stateCode = 3; return 1;
        }
    }

    /** Inicia a instalação: direto se a permissão de notificação não foi pedida,
     *  senão numa thread de fundo. */
    public static int install(Activity act, String path) {
        if (!askedNotify) return installApk(act, path);
        // Reports "installing" before the thread starts, so pollers see 1 at once. The return of 0
        // means only that the thread was launched.
        failureCode = 0; stateCode = 1;
        new Thread(new BackgroundActionRunnable(act, path)).start();
        return 0;
    }

    public static int state() { return stateCode; }

    /** Código de erro: -1/-2/-3/-4 internos da instalação ou o status
     *  devolvido pelo PackageInstaller. */
    public static int failCode() { return failureCode; }
}
