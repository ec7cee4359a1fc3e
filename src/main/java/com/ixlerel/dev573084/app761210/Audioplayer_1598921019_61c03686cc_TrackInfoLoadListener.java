/*
 * Passes the load result for one item to the owner's onTrackInfoLoaded. It stores the message text
 * in the owner's lastHtml only for codes -3 and -1 and ignores every other code.
 */
package com.ixlerel.dev573084.app761210;

final class Audioplayer_1598921019_61c03686cc_TrackInfoLoadListener
    implements AudioLoader.AudioLoadListener
{

    final Audioplayer_1590684639_a7ab05ab8d owner;
    final AudioItem item;

    Audioplayer_1598921019_61c03686cc_TrackInfoLoadListener(Audioplayer_1590684639_a7ab05ab8d audioplayer, AudioItem audioItem)
    {
        owner = audioplayer;
        item = audioItem;
    }

    @Override
    public final void onResult(LoadResult result)
    {
        owner.onTrackInfoLoaded(item, result);
    }

    @Override
    public final void onMessage(String message, int code)
    {
        if(code == -3 || code == -1)
            owner.lastHtml = message;
    }
}
