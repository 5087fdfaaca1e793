/*
 * Removes dialog 3 and shows a long toast reporting that the track info could not be retrieved.
 */
package com.mivorio.dev663676.app661982;

import android.widget.Toast;

final class Audio187029$19 implements Runnable {
    final Audio187029    owner;
    
    Audio187029$19(Audio187029 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
