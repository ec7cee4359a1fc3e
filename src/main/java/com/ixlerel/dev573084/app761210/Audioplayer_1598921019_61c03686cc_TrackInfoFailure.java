/*
 * Closes the owner's getting-track-info dialog and shows a long toast saying the track info could
 * not be obtained; as a Runnable it can be posted to run later.
 */
package com.ixlerel.dev573084.app761210;

import android.widget.Toast;

final class Audioplayer_1598921019_61c03686cc_TrackInfoFailure
    implements Runnable
{

    final Audioplayer_1590684639_a7ab05ab8d owner;

    Audioplayer_1598921019_61c03686cc_TrackInfoFailure(Audioplayer_1590684639_a7ab05ab8d audioplayer)
    {
        owner = audioplayer;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audioplayer_1590684639_a7ab05ab8d.GETTING_TRACK_INFO_DIALOG);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
