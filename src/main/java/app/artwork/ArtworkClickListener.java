package app.artwork;

import android.content.Intent;
import android.view.View;

import com.bravenor.phone.ArtworkSetup;
import com.bravenor.phone.DroiyanActivity;

// Click handler for the setup screen's buttons: 0 checks the artwork, 1 starts the game,
// any other action requests the full artwork download.
public final class ArtworkClickListener implements View.OnClickListener {
	public final ArtworkSetup setup;
	public final int action;

	public ArtworkClickListener(ArtworkSetup setup, int action) {
		this.setup = setup;
		this.action = action;
	}

	@Override
	public void onClick(View view) {
		switch (action) {
			case 0 -> {
				setup.beginArtCheck();
			}
			case 1 -> {
				// Removing the pending task and setting cancelled first makes delayed callbacks
				// that check cancelled do nothing once the user has chosen to start.
				setup.handler.removeCallbacks(setup.pendingTask);
				setup.cancelled = true;
				// The isFinishing check keeps a second tap from launching the game again.
				if (!setup.isFinishing()) {
					setup.startActivity(new Intent(setup, DroiyanActivity.class));
					setup.finish();
				}
			}
			default -> {
				setup.requestFullArt(new Intent("com.bravenor.phone.FULL_ART"));
				setup.beginArtCheck();
			}
		}
	}
}
