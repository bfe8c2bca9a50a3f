/*
 * Removes dialog 3 from the radio screen and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.mivorio.dev295341.app463461;

import android.widget.Toast;

final class Radio94296ToastTask implements Runnable {
	
	private final Radio94296 radio;
	
	Radio94296ToastTask(Radio94296 radio) {
		this.radio = radio;
	}

	@Override
    public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
