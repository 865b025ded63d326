/*
 * Handles track details that arrive for one item of an Audio559984. It closes the progress dialog
 * and clears the pending task and item. It fills the info fields from the item and the details,
 * resets the scroll offset to 0 and opens the track info dialog.
 */
package com.selrelor.remixoffline;

final class Audio559984_TrackInfoCallback
  implements InfoCallback
{
  final Audio559984 outer;
  final AudioItem track;

  Audio559984_TrackInfoCallback(Audio559984 audio, AudioItem item)
  {
    this.outer = audio;
    this.track = item;
  }

  @Override
  public final void onInfoReceived(TrackDetails details)
  {
    this.outer.removeDialog(Audio559984.DIALOG_GETTING_TRACK_INFO);
    this.outer.metadataTask = null;
    this.outer.infoTitle = this.track.title;
    // Null details leave artist, album and year empty rather than null, just as the failure
    // runnable does.
    if (details != null)
    {
      this.outer.infoArtist = details.artist;
      this.outer.infoAlbum = details.album;
      this.outer.infoYear = details.year;
    }
    else
    {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoYear = "";
    }
    this.outer.infoShoutcast = "";
    this.outer.infoDescription = this.track.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.gettingTrackItem = null;
    this.outer.showDialog(Audio559984.DIALOG_SHOW_TRACK_INFO);
  }
}
