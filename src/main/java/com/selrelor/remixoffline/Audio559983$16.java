package com.selrelor.remixoffline;

/**
 * Handles track loading for one item. Errors -1 and -3 keep the returned html; every other error
 * code is ignored.
 */
final class  Audio559983$16 implements LiveStreamTask.TrackLoadListener {
    final   Audio559983 audio;
    final AudioItem item;

     Audio559983$16(final Audio559983 this$0, final AudioItem val$item) {
        audio = this$0;
        item = val$item;
    }

    @Override
    public final void onTrackLoaded(TrackInfo metaData) {
        audio.showTrackInfoDialog(item, metaData);
    }

    @Override
    public final void onLoadFailed(final String html, final int error) {
        switch (error) {
            case -1:
            case -3:
                audio.lastBadHtml = html;
                break;
        }
    }
}
