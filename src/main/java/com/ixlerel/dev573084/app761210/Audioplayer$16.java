package com.ixlerel.dev573084.app761210;

/**
 * Load listener that passes the result and item to the player.
 */
final class Audioplayer$16 implements AudioLoader.AudioLoadListener {
  final Audioplayer this$0;

  final AudioItem val$item;

  Audioplayer$16(Audioplayer audioplayer, AudioItem item) {
    this.this$0 = audioplayer;
    this.val$item = item;
  }

  @Override
  public final void onResult(LoadResult result) {
    Audioplayer.access$2900(this . this$0, this.val$item, result);
  }

  @Override
  public final void onMessage(String message, int code) {
    // Only codes -3 and -1 keep the message as the player's last HTML.
    if ((code == -3) || (code == -1)) {
      this . this$0.lastHtml = message;
    }
  }
}
