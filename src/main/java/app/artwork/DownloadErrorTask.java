/*
 * Turns a failed full download into the error screen. The exception type picks the message, the
 * retry button's label and listener, and whether the Wi-Fi button shows. Nothing changes once the
 * screen is cancelled or finishing.
 */
package app.artwork;

import android.view.View;

import com.bravenor.phone.ArtworkSetup;

import java.io.File;

// Posted to the UI thread when the download fails. Shows the error state with action buttons.
public final class DownloadErrorTask implements Runnable {
	public final ArtworkSetup setup;
	public final Exception error;

	public DownloadErrorTask(ArtworkSetup setup, Exception error) {
		this.setup = setup;
		this.error = error;
	}

	@Override
	public void run() {
		if (setup.cancelled || setup.isFinishing()) {
			return;
		}
		// Only a metered-network failure offers Wi-Fi; each of the other three messages gets the
		// note about starting now.
		boolean needWifi = error instanceof MeteredNetworkException;
		String detail = ArtworkSetup.chooseByLocale(
				"\n바로 시작하면 필요한 그림만 받습니다. 전체 그림은 다음 실행 때 이어받습니다.",
				"\n立即开始将按需下载资源，下次启动时继续下载全部资源。"
		);
		setup.statusText.setText(needWifi
				? ArtworkSetup.chooseByLocale("Wi-Fi 연결 후 다시 시도하거나 모바일 데이터로 받으세요.", "可连接 Wi-Fi 后重试，或使用移动数据。")
				: (error instanceof NotReadyException
				? ArtworkSetup.chooseByLocale("전체 그림이 아직 준비 중입니다.", "全部游戏资源正在准备。").concat(detail)
				: (error instanceof StorageFullException
				? ArtworkSetup.chooseByLocale("저장 공간이 부족해 전체 그림을 받을 수 없습니다.", "存储空间不足，无法下载全部资源。").concat(detail)
				: ArtworkSetup.chooseByLocale("전체 그림 다운로드를 완료하지 못했습니다.", "全部资源下载未完成。").concat(detail)))
		);
		// The pending task is scheduled only when the host has not been marked unreachable.
		if (!needWifi && !new File(setup.getFilesDir(), "hk.unreachable").isFile()) {
			// The pending task runs after 6 seconds unless it is removed first, which both the
			// retry listener and the start button do.
			setup.handler.postDelayed(setup.pendingTask, 6000);
		}
		setup.progressBar.setIndeterminate(false);
		setup.retryButton.setText(needWifi
				? ArtworkSetup.chooseByLocale("모바일 데이터로 받기", "使用移动数据下载")
				: ArtworkSetup.chooseByLocale("이어받기", "继续下载"));
		// The listener is given needWifi, so a retry after a metered failure can switch the
		// download to mobile data.
		setup.retryButton.setOnClickListener(new DownloadRetryListener(setup, needWifi));
		setup.wifiRetryButton.setVisibility(needWifi ? View.VISIBLE : View.GONE);
		setup.retryButton.setVisibility(View.VISIBLE);
		setup.startNowButton.setVisibility(View.VISIBLE);
	}
}
