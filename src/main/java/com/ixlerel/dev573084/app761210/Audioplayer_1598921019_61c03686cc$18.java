package com.ixlerel.dev573084.app761210;

final class Audioplayer_1598921019_61c03686cc$18
    implements Runnable
{

    final Audioplayer_1598921019_61c03686cc owner;
    final AudioItem item;

    Audioplayer_1598921019_61c03686cc$18(Audioplayer_1598921019_61c03686cc audioplayer, AudioItem audioItem)
    {
        owner = audioplayer;
        item = audioItem;
    }

    /**
     * Shows the info dialog with only the item's own title and description, and all tag fields
     * cleared.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audioplayer_1598921019_61c03686cc.access$4500(owner);
        // Called before the fields are set, unlike the track info callback, which calls it after.
        Audioplayer_1598921019_61c03686cc.access$4700(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Audioplayer_1598921019_61c03686cc.access$4300(owner);
        owner.infoDialogPending = true;
        owner.showDialog(2);
    }
}
