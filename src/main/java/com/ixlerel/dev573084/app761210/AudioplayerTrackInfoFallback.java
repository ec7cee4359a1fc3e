/*
 * Runnable that ends the wait for track info using only the item's own text. It drops the progress
 * dialog, resets the player's track-info state, and then opens the track-info dialog.
 */
package com.ixlerel.dev573084.app761210;

/**
 * Shows the track-info dialog with only the item's title and description, with artist, album and year left
 * empty.
 */
final class AudioplayerTrackInfoFallback implements Runnable {
  final Audioplayer_1590684639_a7ab05ab8d outer;

  final AudioItem item;

  AudioplayerTrackInfoFallback(Audioplayer_1590684639_a7ab05ab8d audioplayer, AudioItem item) {
    this.outer = audioplayer;
    this.item = item;
  }

  @Override
  public final void run() {
    outer.removeDialog(Audioplayer_1590684639_a7ab05ab8d.GETTING_TRACK_INFO_DIALOG);
    // clearTrackInfo and refreshTrackInfoOptions run before the fields are assigned, so
    // updateTrackInfoViews sees the empty strings and item text set below.
    outer.clearTrackInfo();
    outer.refreshTrackInfoOptions();
    outer.trackInfoTitle = item.title;
    outer.trackInfoYear = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoArtist = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfoViews();
    outer.showingTrackInfo = true;
    outer.showDialog(Audioplayer_1590684639_a7ab05ab8d.TRACK_INFO_DIALOG);
  }
}
