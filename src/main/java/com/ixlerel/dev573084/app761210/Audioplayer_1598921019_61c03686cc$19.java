package com.ixlerel.dev573084.app761210;

import android.widget.Toast;

final class Audioplayer_1598921019_61c03686cc$19
    implements Runnable
{

    final Audioplayer_1590684639_a7ab05ab8d owner;

    Audioplayer_1598921019_61c03686cc$19(Audioplayer_1590684639_a7ab05ab8d audioplayer)
    {
        owner = audioplayer;
    }

    /**
     * Failure path: closes the wait dialog and shows a long toast that track info is unavailable.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
