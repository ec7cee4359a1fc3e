package com.ixlerel.dev573084.app761210;

/**
 * Fills the track-info fields from the callback and then shows dialog 2.
 */
final class Audioplayer$17 implements TrackInfoCallback {
  final Audioplayer_1590684639_a7ab05ab8d this$0;

  final AudioItem val$item;

  Audioplayer$17(Audioplayer_1590684639_a7ab05ab8d audioplayer, AudioItem item) {
    this.this$0 = audioplayer;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this . this$0.removeDialog(3);
    this . this$0.clearTrackInfo();
    this . this$0.trackInfoTitle = this.val$item.title;
    if (trackInfo != null) {
      this . this$0.trackInfoArtist = trackInfo.artist;
      this . this$0.trackInfoAlbum = trackInfo.album;
      this . this$0.trackInfoYear = trackInfo.year;
    }
    else {
      Audioplayer_1590684639_a7ab05ab8d player = this . this$0;
      this . this$0.trackInfoYear = "";
      player.trackInfoAlbum = "";
      player.trackInfoArtist = "";
    }
    this . this$0.trackInfoShoutcast = "";
    this . this$0.trackInfoDescription = this.val$item.description;
    this . this$0.updateTrackInfoViews();
    this . this$0.showingTrackInfo = true;
    this . this$0.refreshTrackInfoOptions();
    this . this$0.showDialog(2);
  }
}
