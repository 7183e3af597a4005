/*
 * Exercises the self-update flow under Robolectric. SelfUpdate.install opens and commits a
 * PackageInstaller session. SelfUpdateReceiver turns the installer's status intents into
 * SelfUpdate's state and fail code, relaunches ArtworkSetup and posts a done notice. askNotify
 * requests notification permission once. SelfUpdate keeps its state, fail code and
 * askingPermission in static fields, so results carry from one call to the next within a test.
 * Share.text from both packages is checked for the chooser it opens and the texts it refuses.
 */
package com.bravenor.phone;

import static app.artwork.Screens.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelfUpdateTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The application's own installer and notification manager; their Robolectric shadows record
     * the sessions and posted notices that the assertions count.
     */
    private final PackageInstaller installer = app.getPackageManager().getPackageInstaller();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    private String apk() throws Exception {
        File apk = new File(app.getCacheDir(), "update.apk");
        // Writes only the four zip signature bytes, which is enough for install to find a readable
        // file; the commit still fails, as the first test shows.
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
        return apk.getPath();
    }

    /**
     * Builds a bare installer result intent carrying only the status; callers add extras such as
     * the confirm intent themselves.
     */
    private static Intent status(int status) {
        return new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status);
    }

    @Test
    public void installCommitsASessionThatAnswersTheReceiver() throws Exception {
        Activity game = Robolectric.buildActivity(DroiyanActivity.class).setup().get();
        // Cleared so install commits on this thread and the session exists at once. With it set,
        // as in the third test, the commit runs on a worker and the session appears later.
        SelfUpdate.askingPermission = false;
        assertEquals(0, SelfUpdate.install(game, apk()));
        // Right after a successful start, install returns 0 and reports progress, before any
        // status has arrived.
        assertEquals(SelfUpdate.STATE_PROGRESS, SelfUpdate.state());
        assertEquals(1, installer.getAllSessions().size());
        // Robolectric's installer answers a commit at once, without a status: a failure.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PackageInstaller.STATUS_FAILURE, SelfUpdate.failCode());
        assertEquals(SelfUpdate.STATE_FAILED, SelfUpdate.state());

        // A path with no file makes install return 1 and record fail code -2.
        assertEquals(1, SelfUpdate.install(game, "/missing.apk"));
        assertEquals(-2, SelfUpdate.failCode());
    }

    @Test
    public void receiverRelaunchesAndNotifiesOnceOrRecordsTheFailure() {
        SelfUpdateReceiver receiver = new SelfUpdateReceiver();
        // With the pending flag set, two successes in a row still post only one notice, as the
        // count of one below shows.
        SelfUpdate.setPendingFlag(app, true);
        receiver.onReceive(app, status(PackageInstaller.STATUS_SUCCESS));
        receiver.onReceive(app, status(PackageInstaller.STATUS_SUCCESS));
        assertEquals(SelfUpdate.STATE_INSTALLED, SelfUpdate.state());
        assertEquals(ArtworkSetup.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, shadowOf(notifications).size());
        // The notice is looked up by id 7101, the same number the third test passes as the
        // permission request code.
        Notification done = shadowOf(notifications).getNotification(7101);
        assertEquals("업데이트가 설치되었습니다. 눌러서 여세요.", done.extras.getString(Notification.EXTRA_TEXT));

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A pending-user-action status that carries the system's confirm intent starts that intent
        // and moves the state to confirming.
        receiver.onReceive(app, status(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(SelfUpdate.STATE_CONFIRMING, SelfUpdate.state());
        assertEquals(confirm.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        // The same status without a confirm intent has nothing to start, and it is recorded as
        // fail code -3.
        receiver.onReceive(app, status(PackageInstaller.STATUS_PENDING_USER_ACTION));
        assertEquals(-3, SelfUpdate.failCode());

        // A failure drops the pending notice, so a later success posts nothing.
        SelfUpdate.setPendingFlag(app, true);
        receiver.onReceive(app, status(PackageInstaller.STATUS_FAILURE_CONFLICT));
        assertEquals(PackageInstaller.STATUS_FAILURE_CONFLICT, SelfUpdate.failCode());
        assertEquals(SelfUpdate.STATE_FAILED, SelfUpdate.state());
        receiver.onReceive(app, status(PackageInstaller.STATUS_SUCCESS));
        // The count is still one, and that notice is the one posted by the first success.
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void askNotifyAsksOnceAndInstallsOnAWorkerMeanwhile() throws Exception {
        DroiyanActivity game = Robolectric.buildActivity(DroiyanActivity.class).setup().get();
        SelfUpdate.askNotify(game);
        assertArrayEquals(new String[]{"android.permission.POST_NOTIFICATIONS"},
                shadowOf(game).getLastRequestedPermission().requestedPermissions);
        assertTrue(SelfUpdate.askingPermission);

        // While the permission request is open, install still returns 0 at once but commits on a
        // worker, so settle polls until the session shows up.
        assertEquals(0, SelfUpdate.install(game, apk()));
        settle(() -> !installer.getAllSessions().isEmpty());
        assertEquals(1, installer.getAllSessions().size());

        // An answer with empty arrays still clears askingPermission and the activity's pending
        // task.
        game.onRequestPermissionsResult(7101, new String[0], new int[0]);
        assertFalse(SelfUpdate.askingPermission);
        assertNull(DroiyanActivity.pendingPermissionTask);
        // A fresh activity is not asked again, because the once-only rule is kept in static state
        // rather than per activity.
        DroiyanActivity again = Robolectric.buildActivity(DroiyanActivity.class).setup().get();
        SelfUpdate.askNotify(again);
        assertNull(shadowOf(again).getLastRequestedPermission());
    }

    @Test
    public void shareOpensAChooserAndRefusesBadTexts() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(Share.text(activity, "같이 하자"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("같이 하자", send.getStringExtra(Intent.EXTRA_TEXT));

        // Null, empty and 4001-character texts are each refused with false, and none of them
        // starts an activity, as the final null check confirms.
        assertFalse(Share.text(activity, null));
        assertFalse(Share.text(activity, ""));
        assertFalse(Share.text(activity, "a".repeat(4001)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void otherVersionSharesAndReportsThroughTheProgram() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The other package's Share and receiver report into this package's SelfUpdate, so its
        // state and fail code reflect a failure received there.
        assertTrue(com.drasanix.warpolis.app.Share.text(activity, "hi"));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        new com.drasanix.warpolis.app.SelfUpdateReceiver().onReceive(app, status(PackageInstaller.STATUS_FAILURE_ABORTED));
        assertEquals(PackageInstaller.STATUS_FAILURE_ABORTED, SelfUpdate.failCode());
        assertEquals(SelfUpdate.STATE_FAILED, SelfUpdate.state());
    }
}
