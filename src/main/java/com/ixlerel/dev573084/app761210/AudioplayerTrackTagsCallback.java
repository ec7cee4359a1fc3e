/*
 * TrackInfoCallback that closes the progress dialog and fills the player's track-info fields.
 * Title and description come from the AudioItem, and artist, album and year come from the tags. It
 * then opens the track-info dialog.
 */
package com.ixlerel.dev573084.app761210;

/**
 * Fills the track-info fields from the callback and then shows the track-info dialog.
 */
final class AudioplayerTrackTagsCallback implements TrackInfoCallback {
  final Audioplayer_1590684639_a7ab05ab8d outer;

  final AudioItem item;

  AudioplayerTrackTagsCallback(Audioplayer_1590684639_a7ab05ab8d audioplayer, AudioItem item) {
    this.outer = audioplayer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    outer.removeDialog(Audioplayer_1590684639_a7ab05ab8d.GETTING_TRACK_INFO_DIALOG);
    outer.clearTrackInfo();
    outer.trackInfoTitle = item.title;
    // A null trackInfo gives the same result as AudioplayerTrackInfoFallback: only title and
    // description, with the other fields empty.
    if (trackInfo != null) {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    }
    else {
      outer.trackInfoYear = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoArtist = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfoViews();
    outer.showingTrackInfo = true;
    // Unlike the fallback, the options are refreshed after the fields are filled and
    // showingTrackInfo is set.
    outer.refreshTrackInfoOptions();
    outer.showDialog(Audioplayer_1590684639_a7ab05ab8d.TRACK_INFO_DIALOG);
  }
}
