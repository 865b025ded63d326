package com.selrelor.remixoffline;

/**
 * Opens the info dialog from the item alone; title and description come from it and every other
 * field is cleared.
 */
final class Audio559985$18
  implements Runnable
{
  final Audio559985 outer;
  final AudioItem track;

  Audio559985$18(Audio559985 audio, AudioItem item)
  {
    this.outer = audio;
    this.track = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Audio559985.access$5300(this.outer);
    Audio559985.access$5500(this.outer);
    this.outer.trackInfoTitle = this.track.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.track.description;
    Audio559985.access$5100(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
