/*
 * Relays an AudioLoader's callbacks for one AudioItem to the player: results go to
 * onTrackInfoLoaded with that item.
 */
package com.ixlerel.dev573084.app761210;

final class AudioplayerTrackInfoLoadListener implements AudioLoader.AudioLoadListener {
  final Audioplayer_1590684639_a7ab05ab8d outer;

  final AudioItem item;

  AudioplayerTrackInfoLoadListener(Audioplayer_1590684639_a7ab05ab8d audioplayer, AudioItem item) {
    this.outer = audioplayer;
    this.item = item;
  }

  @Override
  public final void onResult(LoadResult result) {
    outer.onTrackInfoLoaded(item, result);
  }

  @Override
  public final void onMessage(String message, int code) {
    // Only codes -3 and -1 store their message in lastHtml; any other code leaves lastHtml
    // unchanged.
    if ((code == -3) || (code == -1)) {
      outer.lastHtml = message;
    }
  }
}
