package com.bravenor.phone;

import app.artwork.DialogTask;
import app.artwork.SdlLaunchTask;
import app.artwork.UpdateNotifications;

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
import java.io.OutputStream;

import org.libsdl.app.UiThreadTask;

/**
 * In-app APK self-update through {@link PackageInstaller} sessions.
 *
 * <p>The session result is delivered to {@link SelfUpdateReceiver}. After a successful
 * install the receiver reopens the app and {@link #showUpdateDoneNotification} posts a
 * "tap to open" notification; a pending flag in SharedPreferences makes sure it is
 * posted only once.</p>
 */
public final class SelfUpdate {

    // Set once the notification permission request has been issued; install() then
    // hands the work to a background thread.
    public static volatile boolean askingPermission;

    /** Asks for POST_NOTIFICATIONS once, ever; never blocks. */
    public static void askNotify(final Activity activity) {
        // Any failure while asking clears askingPermission, so install() falls back to installing
        // on the calling thread.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Already granted means no request is made and askingPermission is left as it was.
                if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return;
                SharedPreferences p = activity.getSharedPreferences("selfupdate", Context.MODE_PRIVATE);
                // Once set, the request is never repeated, even if the user denied it earlier.
                if (p.getBoolean("asked", false)) return;
                // Recorded before the request is posted, so a second call cannot ask again.
                p.edit().putBoolean("asked", true).apply();
                askingPermission = true;
                DroiyanActivity.pendingPermissionTask = new SdlLaunchTask(0);
                // Kind 2 reaches the default branch of UiThreadTask.run, which requests POST_NOTIFICATIONS
                // and clears askingPermission if that throws.
                activity.runOnUiThread(new UiThreadTask(2, activity));
            }
        } catch (Throwable t) { askingPermission = false; }
    }

    /** While the permission request is pending, the install runs on a worker thread. */
    public static int install(Activity activity, String apkPath) {
        // With no request pending, the install runs here and its real result is returned.
        if (!askingPermission) return installApk(activity, apkPath);
        // State is set before the worker starts so state() never shows a stale failure in between;
        // returning 0 only means the work was started.
        errorCode = 0; stateCode = STATE_PROGRESS;
        new Thread(new DialogTask(activity, apkPath)).start();
        return 0;
    }

    // Values of state().
    public static final int STATE_PROGRESS = 1;
    public static final int STATE_CONFIRMING = 2;
    public static final int STATE_FAILED = 3;
    public static final int STATE_INSTALLED = 4;

    /** Install phase (see {@link #state()}) and failure code (see {@link #failCode()}). */
    public static volatile int stateCode;
    public static volatile int errorCode;

    /**
     * The same file holds the "asked" flag used by askNotify.
     */
    private static final String PREFS = "selfupdate";
    private static final String KEY_PENDING = "pending";
    /**
     * Reposting with this id replaces an earlier update-done notification instead of adding one.
     */
    private static final int UPDATE_NOTIFY_ID = 7101;

    /**
     * One-time "update installed" notification — tapping it reopens the app.
     * Only posts while the pending flag set before the session commit is still set,
     * so it is safe to call any number of times.
     */
    public static void showUpdateDoneNotification(Context ctx) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Nothing pending means no install was committed or the notification was already
            // claimed.
            if (!sp.getBoolean(KEY_PENDING, false)) return;
            // Claim it before posting so a racing caller can never notify twice.
            sp.edit().putBoolean(KEY_PENDING, false).commit();
            // If there is no launch intent or notification service, the flag stays cleared, so the
            // notification is dropped, not retried.
            Intent open = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (open == null || nm == null) return;
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Notification.Builder nb;
            // Channels exist only from API 26, so older versions build without one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                UpdateNotifications.setupChannels();
                nm.createNotificationChannel(UpdateNotifications.newUpdateChannel(ctx.getString(R.string.update_channel)));
                nb = UpdateNotifications.newUpdateBuilder(ctx);
            } else {
                nb = new Notification.Builder(ctx);
            }
            nb.setSmallIcon(android.R.drawable.stat_sys_download_done)
              .setLargeIcon(Icon.createWithResource(ctx, R.mipmap.ic_launcher))
              .setContentTitle(ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()))
              .setContentText(ctx.getString(R.string.update_done))
              .setContentIntent(PendingIntent.getActivity(ctx, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
              .setAutoCancel(true);
            nm.notify(UPDATE_NOTIFY_ID, nb.build());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Uses commit() so the flag is written before the session is committed or the process ends.
     */
    public static void setPendingFlag(Context context, boolean pending) {
        try {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_PENDING, pending).commit();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Installs the APK at {@code apkPath} as an update of the running package.
     *
     * @return 0 once the session was committed (the result arrives in
     *         {@link SelfUpdateReceiver}), 1 if the install failed before that.
     */
    public static int installApk(Activity activity, String apkPath) {
        PackageInstaller.Session sess = null;
        try {
            File apk = new File(apkPath);
            // A missing or zero-length file is rejected here because the length is passed to
            // setSize and openWrite.
            if (!apk.isFile() || apk.length() <= 0) {
                errorCode = -2; // apk file missing or empty
                stateCode = STATE_FAILED;
                return 1;
            }

            PackageInstaller ins = activity.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams p =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // Restricts the session to updating this package.
            p.setAppPackageName(activity.getPackageName());
            p.setSize(apk.length());

            // The session id is also the PendingIntent request code, so each session gets its own
            // callback intent.
            int sessionId = ins.createSession(p);
            sess = ins.openSession(sessionId);

            // The whole file is written as one entry named base.apk with its exact length
            // declared.
            try (OutputStream os = sess.openWrite("base.apk", 0, apk.length());
                 FileInputStream fis = new FileInputStream(apk)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = fis.read(buf)) > 0) {
                    os.write(buf, 0, n);
                }
                // Flushes the written bytes to storage before the stream closes and the session is
                // committed.
                sess.fsync(os);
            }

            Intent cb = new Intent(activity, SelfUpdateReceiver.class);
            // The installer fills in the result extras, so the intent has to be mutable from API 31.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            PendingIntent pi = PendingIntent.getBroadcast(activity, sessionId, cb, flags);

            errorCode = 0;                   // reset any earlier failure before committing
            stateCode = STATE_PROGRESS;
            // Set before commit so the update-done notification can still be posted on a later start.
            setPendingFlag(activity, true);
            // The result arrives asynchronously in SelfUpdateReceiver; closing afterwards only
            // releases this handle.
            sess.commit(pi.getIntentSender());
            sess.close();
            return 0;
        } catch (Throwable t) {
            // sess is null if creating or opening the session threw; abandoning it drops the
            // staged data, which closing alone would leave held by the system.
            if (sess != null) {
                try { sess.abandon(); } catch (Throwable ignored) {}
                try { sess.close(); } catch (Throwable ignored) {}
            }
            // The failure may come after the flag was set, so it is cleared to keep the
            // update-done notification from appearing.
            setPendingFlag(activity, false);
            errorCode = -1; // install session failed
            stateCode = STATE_FAILED;
            return 1;
        }
    }

    /** 0 = no failure; -1 install session error, -2 APK file missing or empty,
     *  -3 no confirmation intent, -4 confirmation could not be started;
     *  other values = PackageInstaller failure status. */
    public static int failCode() {
        return errorCode;
    }

    /**
     * Current install phase: {@link #STATE_PROGRESS}, {@link #STATE_CONFIRMING}
     * (waiting for the user to confirm), {@link #STATE_FAILED} (see {@link #failCode()})
     * or {@link #STATE_INSTALLED}.
     */
    public static int state() {
        return stateCode;
    }
}
