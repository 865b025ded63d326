package com.selrelor.remixoffline;

/**
 * Opens the info dialog from the item alone; title and description come from it and every other
 * field is cleared.
 */
final class TrackInfoFailureRunnable
  implements Runnable
{
  final Audio559985 outer;
  final AudioItem track;

  TrackInfoFailureRunnable(Audio559985 audio, AudioItem item)
  {
    this.outer = audio;
    this.track = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.currentTask = null;
    this.outer.pendingItem = null;
    this.outer.trackInfoTitle = this.track.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.track.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
