/*
 * Carries one progress snapshot to the UI thread and, unless setup is cancelled, shows it as a bar
 * in thousandths and as decimal gigabytes.
 */
package app.artwork;

import com.bravenor.phone.ArtworkSetup;

import java.util.Locale;

// Shows the full download's progress on the UI thread.
public final class ProgressUpdater implements Runnable {
	public final DownloadProgress reporter;
	public final long done;
	public final long total;

	public ProgressUpdater(DownloadProgress reporter, long done, long total) {
		this.reporter = reporter;
		this.done = done;
		this.total = total;
	}

	@Override
	public void run() {
		if (reporter.setup.cancelled) {
			return;
		}
		reporter.setup.progressBar.setIndeterminate(false);
		// 3e9 bytes done of 12e9 sets the bar to 250.
		reporter.setup.progressBar.setProgress((int) (1000 * done / total));
		reporter.setup.statusText.setText(String.format(Locale.ROOT,
				ArtworkSetup.chooseByLocale(
						"전체 그림 받는 중  %.2f / %.2f GB",
						"正在下载全部游戏资源  %.2f / %.2f GB"
				),
				done / 1e9, total / 1e9
		));
	}
}
