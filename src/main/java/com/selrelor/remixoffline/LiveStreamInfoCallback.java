package com.selrelor.remixoffline;

/**
 * Bound to one item; a loaded track goes back to the activity along with that item.
 */
final class Audio559985$16
  implements LiveStreamTask.TrackLoadListener
{
  final Audio559985 outer;
  final AudioItem track;

  Audio559985$16(Audio559985 audio, AudioItem item)
  {
    this.outer = audio;
    this.track = item;
  }

  @Override
  public final void onTrackLoaded(TrackInfo trackInfo)
  {
    Audio559985.access$3300(this.outer, this.track, trackInfo);
  }

  @Override
  public final void onLoadFailed(String html, int errorCode)
  {
    // Only these failure codes keep the returned page
    if ((errorCode == -3) || (errorCode == -1))
      this.outer.lastBadHtml = html;
  }
}
