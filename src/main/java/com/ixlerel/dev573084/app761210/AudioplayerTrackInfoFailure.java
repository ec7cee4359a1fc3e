package com.ixlerel.dev573084.app761210;

import android.widget.Toast;

/**
 * Closes the getting-track-info dialog and shows a long toast saying the track info could not be loaded.
 */
final class AudioplayerTrackInfoFailure implements Runnable {
  final Audioplayer_1590684639_a7ab05ab8d outer;

  AudioplayerTrackInfoFailure(Audioplayer_1590684639_a7ab05ab8d audioplayer) {
    this.outer = audioplayer;
  }

  @Override
  public final void run() {
    // Must run on the UI thread. removeDialog also drops the saved dialog, so the next showDialog
    // builds it again.
    outer.removeDialog(Audioplayer_1590684639_a7ab05ab8d.GETTING_TRACK_INFO_DIALOG);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
