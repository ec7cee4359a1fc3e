package com.ixlerel.dev573084.app761210;

/**
 * Shows dialog 2 with only the item's title and description, with artist, album and year left
 * empty.
 */
final class Audioplayer$18 implements Runnable {
  final Audioplayer_1590684639_a7ab05ab8d this$0;

  final AudioItem val$item;

  Audioplayer$18(Audioplayer_1590684639_a7ab05ab8d audioplayer, AudioItem item) {
    this.this$0 = audioplayer;
    this.val$item = item;
  }

  @Override
  public final void run() {
    this . this$0.removeDialog(3);
    this . this$0.clearTrackInfo();
    this . this$0.refreshTrackInfoOptions();
    this . this$0.trackInfoTitle = this.val$item.title;
    Audioplayer_1590684639_a7ab05ab8d player = this . this$0;
    this . this$0.trackInfoYear = "";
    player.trackInfoAlbum = "";
    player.trackInfoArtist = "";
    this . this$0.trackInfoShoutcast = "";
    this . this$0.trackInfoDescription = this.val$item.description;
    this . this$0.updateTrackInfoViews();
    this . this$0.showingTrackInfo = true;
    this . this$0.showDialog(2);
  }
}
