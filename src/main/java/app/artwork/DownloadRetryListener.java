package app.artwork;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.bravenor.phone.ArtworkSetup;

// Resume button of the error state. When the failure was the metered-network check and the
// network is still metered, mobile data is allowed for the next attempt.
public final class DownloadRetryListener implements View.OnClickListener {
	public final ArtworkSetup setup;
	public final boolean metered;

	public DownloadRetryListener(ArtworkSetup setup, boolean metered) {
		this.setup = setup;
		this.metered = metered;
	}

	@Override
	public void onClick(View view) {
		// Stops the delayed pending task so it cannot fire during the retry.
		setup.handler.removeCallbacks(setup.pendingTask);
		// mobile is set only if the network is still metered when tapped. On Wi-Fi the flag is
		// left as it was.
		if (metered && ((ConnectivityManager) setup.getSystemService(Context.CONNECTIVITY_SERVICE)).isActiveNetworkMetered()) {
			setup.mobile = true;
		}
		setup.beginArtCheck();
	}
}
