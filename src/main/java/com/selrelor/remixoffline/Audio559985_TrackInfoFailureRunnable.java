/*
 * Failure path for a track info request of an Audio559985. It removes the loading dialog and
 * clears currentTask and pendingItem. It opens the info dialog showing only the item's title and
 * description, with artist, album, year and shoutcast left empty.
 */
package com.selrelor.remixoffline;

final class Audio559985_TrackInfoFailureRunnable
  implements Runnable
{
  final Audio559985 outer;
  final AudioItem track;

  Audio559985_TrackInfoFailureRunnable(Audio559985 audio, AudioItem item)
  {
    this.outer = audio;
    this.track = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(Audio559985.DIALOG_TRACK_INFO_LOADING);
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
    this.outer.showDialog(Audio559985.DIALOG_TRACK_INFO);
  }
}
