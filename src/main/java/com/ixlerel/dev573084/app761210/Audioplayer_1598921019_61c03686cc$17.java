package com.ixlerel.dev573084.app761210;

final class Audioplayer_1598921019_61c03686cc$17
    implements TrackInfoCallback
{

    final Audioplayer_1590684639_a7ab05ab8d owner;
    final AudioItem item;

    Audioplayer_1598921019_61c03686cc$17(Audioplayer_1590684639_a7ab05ab8d audioplayer, AudioItem audioItem)
    {
        owner = audioplayer;
        item = audioItem;
    }

    /**
     * Closes the wait dialog and shows the info dialog with the fetched tags.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // Without track info the tag fields are cleared rather than left from the previous item.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Comment is always cleared; the description comes from the item, not the tag data.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoOptions();
        owner.showDialog(2);
    }
}
