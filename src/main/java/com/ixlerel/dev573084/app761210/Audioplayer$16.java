package com.ixlerel.dev573084.app761210;

/**
 * Load listener that passes the result and item to the player.
 */
final class Audioplayer$16 implements AudioLoader.AudioLoadListener {
  final Audioplayer_1590684639_a7ab05ab8d this$0;

  final AudioItem val$item;

  Audioplayer$16(Audioplayer_1590684639_a7ab05ab8d audioplayer, AudioItem item) {
    this.this$0 = audioplayer;
    this.val$item = item;
  }

  @Override
  public final void onResult(LoadResult result) {
    this . this$0.onTrackInfoLoaded(this.val$item, result);
  }

  @Override
  public final void onMessage(String message, int code) {
    // Only codes -3 and -1 keep the message as the player's last HTML.
    if ((code == -3) || (code == -1)) {
      this . this$0.lastHtml = message;
    }
  }
}
