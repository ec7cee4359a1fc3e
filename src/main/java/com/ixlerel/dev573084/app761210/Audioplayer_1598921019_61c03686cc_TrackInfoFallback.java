/*
 * Shows track info built only from the audio item. It closes the getting-track-info dialog, clears
 * the owner's fields and refreshes its options, then fills in the item's title and description,
 * leaves artist, album, year and stream details empty, updates the views and opens the track info
 * dialog.
 */
package com.ixlerel.dev573084.app761210;

final class Audioplayer_1598921019_61c03686cc_TrackInfoFallback
    implements Runnable
{

    final Audioplayer_1590684639_a7ab05ab8d owner;
    final AudioItem item;

    Audioplayer_1598921019_61c03686cc_TrackInfoFallback(Audioplayer_1590684639_a7ab05ab8d audioplayer, AudioItem audioItem)
    {
        owner = audioplayer;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audioplayer_1590684639_a7ab05ab8d.GETTING_TRACK_INFO_DIALOG);
        owner.clearTrackInfo();
        owner.refreshTrackInfoOptions();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(Audioplayer_1590684639_a7ab05ab8d.TRACK_INFO_DIALOG);
    }
}
