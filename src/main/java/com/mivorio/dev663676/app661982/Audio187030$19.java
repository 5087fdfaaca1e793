/*
 * Removes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.mivorio.dev663676.app661982;

import android.widget.Toast;

final class Audio187030$19 implements Runnable
{
Audio187030$19(Audio187030 owner)
{
this.owner = owner;

}

@Override public final void run()
{
owner.removeDialog(3);
Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}

final Audio187030 owner;
}
