/*
 * Fills the owner's track-info fields from tag data for one item, closing the progress dialog
 * first and opening the track info dialog last. The title always comes from the item, while
 * artist, album and year come from the tags, or are empty strings when trackInfo is null.
 */
package com.ixlerel.dev573084.app761210;

final class Audioplayer_1598921019_61c03686cc_TrackTagsCallback
    implements TrackInfoCallback
{

    final Audioplayer_1590684639_a7ab05ab8d owner;
    final AudioItem item;

    Audioplayer_1598921019_61c03686cc_TrackTagsCallback(Audioplayer_1590684639_a7ab05ab8d audioplayer, AudioItem audioItem)
    {
        owner = audioplayer;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(Audioplayer_1590684639_a7ab05ab8d.GETTING_TRACK_INFO_DIALOG);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Stream statistics are always cleared; the description comes from the item, not the tags.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Views are updated only after every field, including the cleared ones, has been set;
        // options are refreshed after the showing flag is set, just before the dialog opens.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoOptions();
        owner.showDialog(Audioplayer_1590684639_a7ab05ab8d.TRACK_INFO_DIALOG);
    }
}
