/*
 * Runnable that removes dialog 3 on Radio94275 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev295341.app463461;

import android.widget.Toast;

final class Radio94275ToastTask implements Runnable {
    final Radio94275 radio;

    Radio94275ToastTask(Radio94275 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
