package com.mivorio.dev295341.app463461;

import android.widget.Toast;

final class Radio94300$18
implements Runnable {
    final Radio94300 this$0;

    Radio94300$18(Radio94300 radio94300) {
        this.this$0 = radio94300;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
