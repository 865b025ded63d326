/*
 * Failure path for a track info request of an Audio559984. It closes the progress dialog, clears
 * the pending task and item, and still opens the info dialog. Only the item's own title and
 * description are filled in; artist, album, year and shoutcast are empty strings.
 */
package com.selrelor.remixoffline;

final class Audio559984_TrackInfoFailureRunnable
  implements Runnable
{
  final Audio559984 outer;
  final AudioItem track;

  Audio559984_TrackInfoFailureRunnable(Audio559984 audio, AudioItem item)
  {
    this.outer = audio;
    this.track = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(Audio559984.DIALOG_GETTING_TRACK_INFO);
    this.outer.metadataTask = null;
    this.outer.gettingTrackItem = null;
    this.outer.infoTitle = this.track.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoYear = "";
    this.outer.infoShoutcast = "";
    this.outer.infoDescription = this.track.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(Audio559984.DIALOG_SHOW_TRACK_INFO);
  }
}
