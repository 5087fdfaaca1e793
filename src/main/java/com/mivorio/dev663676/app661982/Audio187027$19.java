package com.mivorio.dev663676.app661982;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports that track info is unavailable.
 */
final class Audio187027$19 implements Runnable {
    final Audio187027    this$0;
    
    Audio187027$19(Audio187027 o) {
        this.this$0 = o;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
