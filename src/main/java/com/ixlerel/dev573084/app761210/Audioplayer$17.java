package com.ixlerel.dev573084.app761210;

/**
 * Fills the track-info fields from the callback and then shows dialog 2.
 */
final class Audioplayer$17 implements TrackInfoCallback {
  final Audioplayer this$0;

  final AudioItem val$item;

  Audioplayer$17(Audioplayer audioplayer, AudioItem item) {
    this.this$0 = audioplayer;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this . this$0.removeDialog(3);
    Audioplayer.access$4500(this . this$0);
    this . this$0.trackInfoTitle = this.val$item.title;
    if (trackInfo != null) {
      this . this$0.trackInfoArtist = trackInfo.artist;
      this . this$0.trackInfoAlbum = trackInfo.album;
      this . this$0.trackInfoYear = trackInfo.year;
    }
    else {
      Audioplayer player = this . this$0;
      this . this$0.trackInfoYear = "";
      player.trackInfoAlbum = "";
      player.trackInfoArtist = "";
    }
    this . this$0.trackInfoShoutcast = "";
    this . this$0.trackInfoDescription = this.val$item.description;
    Audioplayer.access$4300(this . this$0);
    this . this$0.showingTrackInfo = true;
    Audioplayer.access$4700(this . this$0);
    this . this$0.showDialog(2);
  }
}
