package com.selrelor.remixoffline;

/**
 * Shows dialog 2 with only the item's title and description. All other fields are blanked so no
 * earlier track's values remain.
 */
final class  Audio559983$18 implements Runnable {
    final   Audio559983 audio;
    final AudioItem item;

     Audio559983$18(final Audio559983 this$0, final AudioItem val$item) {
        audio = this$0;
        item = val$item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);

        audio.currentTask = null;
        audio.pendingItem = null;

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.trackInfoScrollY = 0;

        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
