package com.ixlerel.dev573084.app761210;

/**
 * Shows dialog 2 with only the item's title and description, with artist, album and year left
 * empty.
 */
final class Audioplayer$18 implements Runnable {
  final Audioplayer this$0;

  final AudioItem val$item;

  Audioplayer$18(Audioplayer audioplayer, AudioItem item) {
    this.this$0 = audioplayer;
    this.val$item = item;
  }

  @Override
  public final void run() {
    this . this$0.removeDialog(3);
    Audioplayer.access$4500(this . this$0);
    Audioplayer.access$4700(this . this$0);
    this . this$0.trackInfoTitle = this.val$item.title;
    Audioplayer player = this . this$0;
    this . this$0.trackInfoYear = "";
    player.trackInfoAlbum = "";
    player.trackInfoArtist = "";
    this . this$0.trackInfoShoutcast = "";
    this . this$0.trackInfoDescription = this.val$item.description;
    Audioplayer.access$4300(this . this$0);
    this . this$0.showingTrackInfo = true;
    this . this$0.showDialog(2);
  }
}
