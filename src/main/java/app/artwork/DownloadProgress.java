/*
 * Guards and reports a running transfer. checkNetwork aborts when the screen is gone, the thread
 * is interrupted, or the network has become metered. reportProgress posts throttled
 * ProgressUpdater tasks to the UI thread.
 */
package app.artwork;

import android.net.ConnectivityManager;
import android.os.SystemClock;

import com.bravenor.phone.ArtworkSetup;

import java.io.InterruptedIOException;

// Rate-limited metered-network check (at most once a second) plus progress reporting
// throttled to one update per 250 ms.
public final class DownloadProgress {
	public final ArtworkSetup setup;
	public final ConnectivityManager connectivity;
	public long lastCheck;
	public long lastReport;

	public DownloadProgress(ArtworkSetup setup, ConnectivityManager connectivity) {
		this.setup = setup;
		this.connectivity = connectivity;
	}

	public synchronized void checkNetwork() throws MeteredNetworkException, InterruptedIOException {
		// Cancellation and interruption are checked on every call; only the metered query is
		// rate-limited.
		if (setup.cancelled || setup.isFinishing() || Thread.currentThread().isInterrupted()) {
			throw new InterruptedIOException();
		}
		long now = SystemClock.elapsedRealtime();
		if (lastCheck == 0 || now - lastCheck > 1000) {
			if (!setup.mobile && connectivity != null && connectivity.getActiveNetwork() != null
					&& connectivity.isActiveNetworkMetered()) {
				throw new MeteredNetworkException();
			}
			// lastCheck is updated only after a passing check, so after a metered result the next
			// call queries again.
			lastCheck = now;
		}
	}

	public void reportProgress(long done, long total) {
		long now = SystemClock.elapsedRealtime();
		// The final report, where done reaches total, always goes through.
		if (!setup.cancelled && (now - lastReport >= 250 || done >= total)) {
			lastReport = now;
			setup.runOnUiThread(new ProgressUpdater(this, done, total));
		}
	}
}
