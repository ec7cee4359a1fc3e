package com.ixlerel.dev573084.app761210;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be loaded.
 */
final class Audioplayer$19 implements Runnable {
  final Audioplayer_1590684639_a7ab05ab8d this$0;

  Audioplayer$19(Audioplayer_1590684639_a7ab05ab8d audioplayer) {
    this.this$0 = audioplayer;
  }

  @Override
  public final void run() {
    this . this$0.removeDialog(3);
    Toast.makeText(this . this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
