/*
 * Handles track details for one item of an Audio559985. It makes the same state changes as the
 * failure runnable, except that artist, album and year come from the details when they are
 * present.
 */
package com.selrelor.remixoffline;

/**
 * Copies the item's title and description, plus any received details, into the track info fields,
 * then opens the track info dialog.
 */
final class Audio559985_TrackInfoCallback
  implements InfoCallback
{
  final Audio559985 outer;
  final AudioItem track;

  Audio559985_TrackInfoCallback(Audio559985 audio, AudioItem item)
  {
    this.outer = audio;
    this.track = item;
  }

  @Override
  public final void onInfoReceived(TrackDetails details)
  {
    // The loading dialog is removed before the info dialog opens, so the two are never shown
    // together.
    this.outer.removeDialog(Audio559985.DIALOG_TRACK_INFO_LOADING);
    this.outer.currentTask = null;
    this.outer.trackInfoTitle = this.track.title;
    if (details != null)
    {
      this.outer.trackInfoArtist = details.artist;
      this.outer.trackInfoAlbum = details.album;
      this.outer.trackInfoYear = details.year;
    }
    else
    {
      // Empty strings rather than null keep the fields in the same form the failure runnable
      // leaves them.
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.track.description;
    // The saved scroll offset goes back to 0 and showingTrackInfo is set before showDialog, so the
    // new dialog sees both.
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.pendingItem = null;
    this.outer.showDialog(Audio559985.DIALOG_TRACK_INFO);
  }
}
