package com.selrelor.remixoffline;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page of a SHOUTcast/Icecast live stream (/7.html on the stream's host and port)
 * into a TrackInfo. The page's text is seven comma-separated values: current listeners, stream
 * status, peak listeners, max listeners, unique listeners, bitrate and the song title, which may
 * itself hold commas. The outcome goes, on the main thread, to the listener given to the
 * constructor, failures with the stream url the task was given; a TrackLoadListener then also gets
 * TrackInfo.empty(), so that it shows the item's own info.
 */
public class LiveStreamTask extends LoadTask<String, TrackInfo> {

	public interface TrackLoadListener {
		void onTrackLoaded(TrackInfo trackInfo);

		/** streamUrl is the url the task was given; errorCode a RemoteTrackTaskListener.TrackReason code. */
		void onLoadFailed(String streamUrl, int errorCode);
	}

	private final TrackLoadListener loadListener;
	private final RemoteTrackTaskListener taskListener;
	private String url;
	private RemoteTrackTaskListener.TrackReason failure;

	public LiveStreamTask(TrackLoadListener listener) {
		this.loadListener = listener;
		this.taskListener = null;
	}

	public LiveStreamTask(RemoteTrackTaskListener listener) {
		this.loadListener = null;
		this.taskListener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		url = urls[0];
		String page;
		try {
			page = readPage(new URL(new URL(url), "/7.html"));
		} catch (IOException e) {
			failure = RemoteTrackTaskListener.TrackReason.UNREACHABLE;
			return null;
		}
		String[] values = Html.fromHtml(page).toString().trim().split(",", 7);
		if (values.length == 7) {
			try {
				return new TrackInfo(number(values[0]), number(values[1]), number(values[2]), number(values[3]),
						number(values[4]), number(values[5]), values[6].trim());
			} catch (NumberFormatException e) {
				// unparsable, as below
			}
		}
		failure = RemoteTrackTaskListener.TrackReason.UNPARSABLE;
		return null;
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		if (loadListener != null) {
			if (info != null)
				loadListener.onTrackLoaded(info);
			else {
				loadListener.onLoadFailed(url, failure.code);
				loadListener.onTrackLoaded(TrackInfo.empty());
			}
		} else {
			if (info != null)
				taskListener.onTrackInfoAvailable(url, info);
			else
				taskListener.onTrackInfoAvailable(url, failure);
		}
	}

	private static int number(String value) {
		return Integer.parseInt(value.trim());
	}

	private static String readPage(URL page) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) page.openConnection();
		// A SHOUTcast server answers a player with the stream itself and a browser with the page.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		try {
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1; )
				out.write(buffer, 0, n);
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
