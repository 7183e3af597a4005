/*
 * Runs one of the setup screen's deferred steps, chosen by kind. Kind 0 hops to the UI thread and
 * runs kind 3, which opens the game. Kind 1 restarts the artwork check, and kind 2 prepares
 * artwork while holding a class-wide lock. Any other kind shows the offer to download the whole
 * set.
 */
package app.artwork;

import android.content.Intent;
import android.view.View;

import com.bravenor.phone.ArtworkSetup;
import com.bravenor.phone.DroiyanActivity;

// Runnable for the setup screen's short callbacks, selected by kind.
public final class ArtworkUiTask implements Runnable {
	public final ArtworkSetup setup;
	public final int kind;

	public ArtworkUiTask(ArtworkSetup setup, int kind) {
		this.setup = setup;
		this.kind = kind;
	}

	@Override
	public void run() {
		switch (kind) {
			case 0 -> {
				// Starts the game on the UI thread.
				setup.runOnUiThread(new ArtworkUiTask(setup, 3));
			}
			case 3 -> {
				// This is checked again because it runs after kind 0 posted it, and by then the
				// screen may have been cancelled or closed.
				if (!setup.cancelled && !setup.isFinishing()) {
					setup.startActivity(new Intent(setup, DroiyanActivity.class));
					setup.finish();
				}
			}
			case 1 -> setup.beginArtCheck();
			case 2 -> {
				synchronized (ArtworkHelper.class) {
					if (!setup.cancelled) {
						setup.prepareArtwork();
					}
				}
			}
			default -> {
				if (!setup.cancelled && !setup.isFinishing()) {
					setup.progressBar.setIndeterminate(false);
					setup.progressBar.setProgress(0);
					setup.statusText.setText(ArtworkSetup.chooseByLocale(
							"지난번에 게임 그림을 서버에서 받지 못했습니다.\n전체 그림(약 12GB)을 한 번에 받을 수 있습니다. Wi-Fi를 권장합니다.",
							"上次未能从服务器获取游戏资源。\n可一次性下载全部游戏资源（约 12 GB），建议使用 Wi-Fi。"
					));
					setup.retryButton.setText(ArtworkSetup.chooseByLocale(
							"전체 그림 한 번에 받기 (약 12GB)",
							"一次性下载全部资源（约 12 GB）"
					));
					// Action 2 falls into the listener's default branch, which requests the full
					// download and then restarts the check.
					setup.retryButton.setOnClickListener(new ArtworkClickListener(setup, 2));
					setup.retryButton.setVisibility(View.VISIBLE);
					setup.wifiRetryButton.setVisibility(View.GONE);
					setup.startNowButton.setVisibility(View.VISIBLE);
				}
			}
		}
	}
}
