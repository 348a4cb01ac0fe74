package com.mivorio.dev842139.app961336;

import android.os.AsyncTask;

/**
 * A track-info fetch: the stream status (Downloader) or a track's tags (AssetMetadataTask,
 * HtmlInfoTask). A screen keeps the running one while its wait dialog shows, to cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
