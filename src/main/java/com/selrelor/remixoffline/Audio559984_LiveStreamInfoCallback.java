/*
 * Relays the result of a live stream track info load for one item back to its Audio559984. Success
 * shows the item with its info, and a failure with code -3 or -1 stores the url in lastBadHtml.
 */
package com.selrelor.remixoffline;

final class Audio559984_LiveStreamInfoCallback
  implements LiveStreamTask.TrackLoadListener
{
  final Audio559984 outer;
  final AudioItem track;

  Audio559984_LiveStreamInfoCallback(Audio559984 audio, AudioItem item)
  {
    this.outer = audio;
    this.track = item;
  }

  @Override
  public final void onTrackLoaded(TrackInfo trackInfo)
  {
    this.outer.showTrackInfo(this.track, trackInfo);
  }

  /**
   * Any other error code changes nothing and shows no dialog.
   */
  @Override
  public final void onLoadFailed(String streamUrl, int errorCode)
  {
    // Only these failure codes keep the stream url
    if ((errorCode == -3) || (errorCode == -1))
      this.outer.lastBadHtml = streamUrl;
  }
}
