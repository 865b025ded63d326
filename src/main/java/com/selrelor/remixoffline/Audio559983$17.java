package com.selrelor.remixoffline;

/**
 * Fills the track info fields for one item from the loaded details, then swaps dialog 3 for dialog
 * 2.
 */
final class  Audio559983$17 implements InfoCallback {
    final Audio559983 audio;

    final AudioItem item;


     Audio559983$17(final Audio559983 this$0, final AudioItem val$item) {
        audio = this$0;
        item = val$item;
    }

    @Override
    public final void onInfoReceived(
            final TrackDetails trackDetails) {
        audio.removeDialog(3);

        audio.currentTask = null;

        audio.trackInfoTitle = item.title;
        // Null details blank artist, album and year, so values from an earlier track never remain.
        if (trackDetails != null) {
            audio.trackInfoArtist = trackDetails.artist;
            audio.trackInfoAlbum = trackDetails.album;
            audio.trackInfoYear = trackDetails.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.trackInfoScrollY = 0;

        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);
    }
}
