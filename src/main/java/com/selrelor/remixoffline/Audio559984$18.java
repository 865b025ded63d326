package com.selrelor.remixoffline;

/**
 * Opens the info dialog with only the item's own title and description; every other info field is
 * emptied.
 */
final class Audio559984$18
  implements Runnable
{
  final Audio559984 outer;
  final AudioItem track;

  Audio559984$18(Audio559984 audio, AudioItem item)
  {
    this.outer = audio;
    this.track = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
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
    this.outer.showDialog(2);
  }
}
