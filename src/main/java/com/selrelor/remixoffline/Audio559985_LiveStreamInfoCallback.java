/*
 * Relays a live stream track info load for one item to its Audio559985. Success opens the info
 * dialog for the item, and a failure with code -3 or -1 stores the url in lastBadHtml.
 */
package com.selrelor.remixoffline;

final class Audio559985_LiveStreamInfoCallback
  implements LiveStreamTask.TrackLoadListener
{
  final Audio559985 outer;
  final AudioItem track;

  Audio559985_LiveStreamInfoCallback(Audio559985 audio, AudioItem item)
  {
    this.outer = audio;
    this.track = item;
  }

  @Override
  public final void onTrackLoaded(TrackInfo trackInfo)
  {
    this.outer.showTrackInfoDialog(this.track, trackInfo);
  }

  /**
   * Other error codes are ignored, and no dialog is shown.
   */
  @Override
  public final void onLoadFailed(String streamUrl, int errorCode)
  {
    // Only these failure codes keep the stream url
    if ((errorCode == -3) || (errorCode == -1))
      this.outer.lastBadHtml = streamUrl;
  }
}
