package com.mivorio.dev663676.app661982;

import android.widget.Toast;

/** Handles notification when unable to get track info. */
final class Audio187034$19 implements Runnable {
	Audio187034$19(Audio187034 outer) { this.outer = outer; }

	@Override
	public final void run() {
		// Closes the progress dialog and reports the failure as a long toast. No track dialog is opened.
		outer.removeDialog(Audio187034.D_GETTING_TRACK_INFO);
		Toast.makeText(outer,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}

	private final Audio187034 outer;
}
