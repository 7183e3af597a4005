/*
 * Tests each state of the launcher screen: checking, quick start, ready artwork, the offer after
 * hk.unreachable, download errors, the metered-network prompt and start now. Before each test a
 * CdnServer serves a folder named served that does not exist yet, so nothing can be downloaded
 * unless a test adds files. waitSix moves the main looper's clock past the 6 s delay that
 * pendingTask uses after a download error, so a test can check whether a start was scheduled.
 */
package com.bravenor.phone;

import static app.artwork.Screens.open;
import static app.artwork.Screens.settle;
import static app.artwork.Screens.shows;
import static app.artwork.Screens.started;
import static app.artwork.Screens.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.artwork.ArtworkHelper;

import cdn.CdnServer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArtworkSetupTest {
    private static final String FULL_ART = "com.bravenor.phone.FULL_ART";
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();
    private HttpServer cdn;

    @Before
    public void serveNothingYet() throws Exception {
        cdn = CdnServer.start(new File(files, "served"), 0);
        System.setProperty("artwork.cdn", "http://127.0.0.1:" + cdn.getAddress().getPort() + "/");
    }

    @After
    public void stop() {
        // Stopping the server after each test frees its port; the next test starts a new one.
        cdn.stop(0);
    }

    private static void waitSix() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }

    /** Opens the screen after the game marked its picture host unreachable, and waits for the offer. */
    private ArtworkSetup offer() throws Exception {
        // This marker sends a plain ACTION_MAIN start into prepareArtwork's offer branch, which
        // posts ArtworkUiTask kind 4 rather than starting the game.
        new File(files, "hk.unreachable").createNewFile();
        ArtworkSetup setup = open(Intent.ACTION_MAIN);
        // beginArtCheck hides the retry button, so the button becoming visible shows that the
        // offer has replaced the checking state.
        settle(() -> setup.retryButton.getVisibility() == View.VISIBLE);
        return setup;
    }

    @Test
    public void opensTheScreenAndChecksOnAWorker() throws Exception {
        ArtworkSetup setup;
        // Holding the check's lock keeps the worker from finishing before the screen is read.
        synchronized (ArtworkHelper.class) {
            setup = open(Intent.ACTION_MAIN);
            assertEquals("게임 그림을 확인하는 중입니다.", setup.statusText.getText().toString());
            assertTrue(setup.progressBar.isIndeterminate());
            // The 1000 comes from onCreate, which sets it before the check begins.
            assertEquals(1000, setup.progressBar.getMax());
            assertEquals(View.GONE, setup.retryButton.getVisibility());
            assertEquals("바로 시작", setup.startNowButton.getText().toString());
        }
        // Once the lock is released, the worker finds no artwork and no marker and takes the last
        // branch, which starts the game.
        assertEquals(DroiyanActivity.class.getName(), started(setup).getComponent().getClassName());
    }

    @Test
    public void readyArtworkStartsTheGame() throws Exception {
        File artwork = new File(files, "artwork");
        artwork.mkdirs();
        new File(artwork, "world.wpk").createNewFile();
        // ready.id is checked before the FULL_ART action, so the game starts without any download.
        new File(artwork, "ready.id").createNewFile();
        ArtworkSetup setup = open(FULL_ART);
        assertEquals(DroiyanActivity.class.getName(), started(setup).getComponent().getClassName());
        assertFalse(new File(artwork, "world.part").exists());
    }

    @Test
    public void quickStartStartsTheGameAtOnce() throws Exception {
        ArtworkSetup setup = open(Intent.ACTION_MAIN);
        assertEquals(DroiyanActivity.class.getName(), started(setup).getComponent().getClassName());
        assertTrue(setup.isFinishing());
        // A quick start must not create the artwork folder.
        assertFalse(new File(files, "artwork").exists());
    }

    @Test
    public void unreachableHostOffersTheFullDownload() throws Exception {
        // On Wi-Fi the offer must not show the Wi-Fi retry button.
        wifi();
        ArtworkSetup setup = offer();
        assertTrue(setup.statusText.getText().toString().contains("약 12GB"));
        assertEquals("전체 그림 한 번에 받기 (약 12GB)", setup.retryButton.getText().toString());
        assertEquals(View.GONE, setup.wifiRetryButton.getVisibility());

        setup.retryButton.performClick();
        // The click records the FULL_ART request in the screen's intent before the download
        // begins.
        assertEquals(FULL_ART, setup.getIntent().getAction());
        // The download starts; the CDN serves no artwork yet, and no start is scheduled.
        shows(setup, "전체 그림이 아직 준비 중입니다.");
        assertEquals(View.VISIBLE, setup.retryButton.getVisibility());
        waitSix();
        // A download started from the offer schedules no start, even after 6 s; the next test
        // shows that one opened with FULL_ART does.
        assertNull(shadowOf(setup).getNextStartedActivity());
    }

    @Test
    public void downloadErrorsShowTheirStateAndStartLater() throws Exception {
        wifi();
        ArtworkSetup setup = open(FULL_ART);
        shows(setup, "전체 그림이 아직 준비 중입니다.");
        assertEquals("이어받기", setup.retryButton.getText().toString());
        assertNull(shadowOf(setup).getNextStartedActivity());
        waitSix();
        assertEquals(DroiyanActivity.class.getName(), started(setup).getComponent().getClassName());

        // Pointing the CDN at an address where no server runs turns the failure into the
        // could-not-complete message instead of the not-ready one.
        System.setProperty("artwork.cdn", "http://127.0.0.1:1/");
        shows(open(FULL_ART), "전체 그림 다운로드를 완료하지 못했습니다.");
    }

    @Test
    public void meteredNetworkWaitsForWifiOrMobileData() throws Exception {
        // With a file to serve and no wifi() call, the test expects the screen to stop and ask
        // about the network.
        File picture = new File(files, "served/a.png");
        picture.getParentFile().mkdirs();
        java.nio.file.Files.write(picture.toPath(), new byte[]{1, 2, 3});
        ArtworkSetup setup = open(FULL_ART);
        settle(() -> setup.wifiRetryButton.getVisibility() == View.VISIBLE);
        assertEquals("Wi-Fi 연결 후 다시 시도하거나 모바일 데이터로 받으세요.", setup.statusText.getText().toString());
        assertEquals("모바일 데이터로 받기", setup.retryButton.getText().toString());
        waitSix();
        // Unlike a download error, the metered prompt never starts the game by itself.
        assertNull(shadowOf(setup).getNextStartedActivity());

        setup.wifiRetryButton.performClick();
        shows(setup, "Wi-Fi 연결 후 다시 시도하거나");
        // Retrying without Wi-Fi brings back the same prompt, and mobile stays false.
        assertFalse(setup.mobile);
        // In this state the retry button allows mobile data, and the download then finishes and
        // starts the game.
        setup.retryButton.performClick();
        assertTrue(setup.mobile);
        assertEquals(DroiyanActivity.class.getName(), started(setup).getComponent().getClassName());
        assertTrue(new File(files, "artwork/ready.id").isFile());
    }

    @Test
    public void startNowStartsTheGameOnce() throws Exception {
        ArtworkSetup setup = offer();
        setup.startNowButton.performClick();
        // The second click must not start a second game, as the null check below confirms.
        setup.startNowButton.performClick();
        assertTrue(setup.cancelled);
        assertEquals(DroiyanActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(setup).getNextStartedActivity());
    }

    @Test
    public void gameActivityRunsTheEngineAndFinishes() throws Exception {
        DroiyanActivity game = Robolectric.buildActivity(DroiyanActivity.class).setup().get();
        // The engine's activity registers itself as SDLActivity.mSingleton during setup.
        assertSame(game, SDLActivity.mSingleton);
        settle(game::isFinishing);
        assertTrue(game.isFinishing());
        // DroiyanActivity.onCreate stores the application context before SDL starts.
        assertSame(RuntimeEnvironment.getApplication(), ArtworkHelper.appContext);
    }
}
