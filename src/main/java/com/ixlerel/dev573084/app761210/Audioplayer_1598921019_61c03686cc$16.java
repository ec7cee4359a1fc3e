package com.ixlerel.dev573084.app761210;

final class Audioplayer_1598921019_61c03686cc$16
    implements AudioLoader.AudioLoadListener
{

    final Audioplayer_1590684639_a7ab05ab8d owner;
    final AudioItem item;

    Audioplayer_1598921019_61c03686cc$16(Audioplayer_1590684639_a7ab05ab8d audioplayer, AudioItem audioItem)
    {
        owner = audioplayer;
        item = audioItem;
    }

    /**
     * Forwards the finished load result, with the item it was for, to the player.
     */
    @Override
    public final void onResult(LoadResult loadresult)
    {
        owner.onTrackInfoLoaded(item, loadresult);
    }

    @Override
    public final void onMessage(String s, int i)
    {
        // Only status codes -3 and -1 record their message as the load error; others are ignored.
        if(i == -3 || i == -1)
            owner.lastHtml = s;
    }
}
