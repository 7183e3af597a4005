package app.artwork;

import android.app.Activity;
import android.content.Intent;

import com.bravenor.phone.SelfUpdate;

// Runnable for work handed over by SelfUpdate and Share, selected by kind: 0 installs the APK at
// text, 1 opens the system share sheet for text.
public final class DialogTask implements Runnable {
	public final String text;
	public final Activity activity;
	public final int kind;

	public DialogTask(Activity activity, String apkPath) {
		this(apkPath, activity, 0);
	}

	public DialogTask(String text, Activity activity, int kind) {
		this.text = text;
		this.activity = activity;
		this.kind = kind;
	}

	@Override
	public void run() {
		switch (kind) {
			case 0 -> SelfUpdate.installApk(activity, text);
			default -> {
				Intent send = new Intent(Intent.ACTION_SEND)
						.setType("text/plain")
						.putExtra(Intent.EXTRA_TEXT, text);
				activity.startActivity(Intent.createChooser(send, null));
			}
		}
	}
}
