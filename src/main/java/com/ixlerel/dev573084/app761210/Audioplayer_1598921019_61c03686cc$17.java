package com.ixlerel.dev573084.app761210;

final class Audioplayer_1598921019_61c03686cc$17
    implements TrackInfoCallback
{

    final Audioplayer_1598921019_61c03686cc owner;
    final AudioItem item;

    Audioplayer_1598921019_61c03686cc$17(Audioplayer_1598921019_61c03686cc audioplayer, AudioItem audioItem)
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
        Audioplayer_1598921019_61c03686cc.access$4500(owner);
        owner.infoTitle = item.title;
        // Without track info the tag fields are cleared rather than left from the previous item.
        if(trackinfo != null)
        {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoGenre = trackinfo.genre;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        // Comment is always cleared; the description comes from the item, not the tag data.
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Audioplayer_1598921019_61c03686cc.access$4300(owner);
        owner.infoDialogPending = true;
        Audioplayer_1598921019_61c03686cc.access$4700(owner);
        owner.showDialog(2);
    }
}
