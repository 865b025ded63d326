package com.selrelor.remixoffline;

/**
 * Copies the item's title and description, plus any received details, into the track info fields,
 * then opens dialog 2.
 */
final class Audio559985$17
  implements InfoCallback
{
  final Audio559985 outer;
  final AudioItem track;

  Audio559985$17(Audio559985 audio, AudioItem item)
  {
    this.outer = audio;
    this.track = item;
  }

  @Override
  public final void onInfoReceived(TrackDetails details)
  {
    this.outer.removeDialog(3);
    Audio559985.access$5300(this.outer);
    this.outer.trackInfoTitle = this.track.title;
    // Null details still open the dialog, leaving artist, album and year as empty strings.
    if (details != null)
    {
      this.outer.trackInfoArtist = details.artist;
      this.outer.trackInfoAlbum = details.album;
      this.outer.trackInfoYear = details.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.track.description;
    Audio559985.access$5100(this.outer);
    this.outer.showingTrackInfo = true;
    Audio559985.access$5500(this.outer);
    this.outer.showDialog(2);
  }
}
