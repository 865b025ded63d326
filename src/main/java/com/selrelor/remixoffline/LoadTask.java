package com.selrelor.remixoffline;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks (LiveStreamTask, AssetInfoTask, RemoteTrackInfoTask). A screen
 * keeps the running one in a LoadTask field and stops it with cancel(true); a cancelled task
 * reports nothing to its listener.
 */
public abstract class LoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
