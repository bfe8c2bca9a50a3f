/*
 * Closes dialog 3 on the radio screen and tells the user with a long toast that track info could
 * not be got.
 */
package com.mivorio.dev295341.app463461;

import android.widget.Toast;

final class Radio94300ToastTask
implements Runnable {
    final Radio94300 radio;

    Radio94300ToastTask(Radio94300 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
