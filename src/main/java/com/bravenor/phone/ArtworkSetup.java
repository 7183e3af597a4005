package com.bravenor.phone;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.artwork.ArtworkClickListener;
import app.artwork.ArtworkHelper;
import app.artwork.ArtworkUiTask;
import app.artwork.DownloadErrorTask;
import app.artwork.DownloadProgress;

import java.io.File;
import java.util.Locale;

/**
 * The launcher screen: checks the full artwork in {@code files/artwork}, downloads it when it was
 * requested or started before (reusing the on-demand pictures in {@code files/pictures}), then
 * starts the game.
 */
public final class ArtworkSetup extends Activity {

    public final Handler handler = new Handler(Looper.getMainLooper());
    /** Starts the game; posted 6 s after a download error. */
    public final ArtworkUiTask pendingTask = new ArtworkUiTask(this, 0);
    /** Set once the user started the game or the screen is gone; a running download stops. */
    public volatile boolean cancelled;
    /** The user allowed the download over mobile data. */
    public volatile boolean mobile;
    public ProgressBar progressBar;
    public TextView statusText;
    public Button retryButton;
    public Button wifiRetryButton;
    public Button startNowButton;

    /** The Chinese text when the device language is Chinese, else the Korean one. */
    public static String chooseByLocale(String korean, String chinese) {
        return "zh".equals(Locale.getDefault().getLanguage()) ? chinese : korean;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        statusText = new TextView(this);
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(1000);
        retryButton = new Button(this);
        wifiRetryButton = new Button(this);
        wifiRetryButton.setText(chooseByLocale("Wi-Fi 연결 후 다시 시도", "连接 Wi-Fi 后重试"));
        wifiRetryButton.setOnClickListener(new ArtworkClickListener(this, 0));
        startNowButton = new Button(this);
        startNowButton.setText(chooseByLocale("바로 시작", "立即开始"));
        startNowButton.setOnClickListener(new ArtworkClickListener(this, 1));
        layout.addView(statusText);
        layout.addView(progressBar);
        layout.addView(retryButton);
        layout.addView(wifiRetryButton);
        layout.addView(startNowButton);
        setContentView(layout);
        handler.post(new ArtworkUiTask(this, 1));
    }

    @Override
    protected void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /** Shows the checking state and checks the artwork on a worker thread. */
    public void beginArtCheck() {
        progressBar.setIndeterminate(true);
        statusText.setText(chooseByLocale("게임 그림을 확인하는 중입니다.", "正在检查游戏资源。"));
        retryButton.setVisibility(View.GONE);
        wifiRetryButton.setVisibility(View.GONE);
        startNowButton.setVisibility(View.VISIBLE);
        new Thread(new ArtworkUiTask(this, 2)).start();
    }

    /** Records the request for the full download (action com.bravenor.phone.FULL_ART). */
    public void requestFullArt(Intent intent) {
        setIntent(intent);
    }

    /** Worker thread: starts the game, downloads the full artwork, or offers the download. */
    public void prepareArtwork() {
        File folder = new File(getFilesDir(), "artwork");
        if (new File(folder, "ready.id").isFile()) {
            new ArtworkUiTask(this, 0).run();
        } else if ("com.bravenor.phone.FULL_ART".equals(getIntent().getAction())
                || new File(folder, "world.part").isFile()) {
            try {
                ArtworkHelper.downloadArtwork(folder, new File(getFilesDir(), "pictures"),
                        new DownloadProgress(this, (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)));
                new ArtworkUiTask(this, 0).run();
            } catch (Exception e) {
                runOnUiThread(new DownloadErrorTask(this, e));
            }
        } else if (new File(getFilesDir(), "hk.unreachable").isFile()) {
            runOnUiThread(new ArtworkUiTask(this, 4));
        } else {
            new ArtworkUiTask(this, 0).run();
        }
    }
}
