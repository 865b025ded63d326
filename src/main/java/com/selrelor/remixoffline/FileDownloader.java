/*
 * IntentService that downloads one URL per request intent to a file on its worker thread. It
 * reports each stage as a local broadcast: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or
 * CANCELLED. onHandleIntent reads the request extras and records the current URI and timestamp in
 * volatile fields. It then calls downloadFile, which resolves the destination, holds a Wi-Fi lock
 * and passes a fresh ProgressReporter to Downloader.download. Cancel intents are handled in
 * onStartCommand on the main thread: a matching cancel sets the shared cancelled flags that the
 * worker thread reads, and onDestroy sets the same flags.
 */
package com.selrelor.remixoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	// Actions
	public static final String ACTION_CANCEL = "com.selrelor.remixoffline.FileDownloader.action.CANCEL";

	// Parameters
	public static final String EXTRA_FROM_URI = "com.selrelor.remixoffline.extra.FROM_URI";
	public static final String EXTRA_TIMESTAMP = "com.selrelor.remixoffline.extra.TIMESTAMP";
	public static final String EXTRA_TO_PATH = "com.selrelor.remixoffline.extra.TO_PATH";
	public static final String EXTRA_ERROR_MESSAGE = "com.selrelor.remixoffline.extra.ERROR_MESSAGE";
	public static final String EXTRA_PROGRESS_BYTES = "com.selrelor.remixoffline.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.selrelor.remixoffline.extra.TOTAL_BYTES";
	public static final String EXTRA_ACCEPT_HEADER = "com.selrelor.remixoffline.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.selrelor.remixoffline.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.selrelor.remixoffline.extra.OVERWRITE";

	// Broadcasts
	public static final String BROADCAST_CANCELLED = "com.selrelor.remixoffline.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.selrelor.remixoffline.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_DOWNLOADING = "com.selrelor.remixoffline.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_PROGRESS = "com.selrelor.remixoffline.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_DOWNLOADED = "com.selrelor.remixoffline.FileDownloader.broadcast.DOWNLOADED";

	/**
	 * Assigned in onCreate, so the broadcast helpers only work once the service has been created.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Written on the main thread by onStartCommand and onDestroy, and read on the worker thread
	 * after downloadFile returns. volatile makes each side see the other's writes.
	 */
	private volatile boolean cancelled;
	private volatile String fromUri;
	private volatile long timestamp;
	/**
	 * A new reporter replaces this one for each download. onStartCommand and onDestroy flip its
	 * cancelled flag so a running download can see the cancel.
	 */
	volatile ProgressReporter progressListener;

	/**
	 * Gives Downloader a progress interval and turns each progress callback into a PROGRESS
	 * broadcast tagged with the request's URI and extras.
	 */
	private final class ProgressReporter implements Downloader.DownloadListener {

		private String fromUri;
		private Intent originalIntent;
		/**
		 * Stays 0 until Downloader calls setTotalBytes, so an early interval or broadcast uses a
		 * total of 0.
		 */
		private long totalBytes;

		volatile boolean cancelled;

		ProgressReporter(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		/**
		 * For a 100 MiB total, 104857600 * 0.05 = 5242880, which beats 2097152, giving 5 MiB. For
		 * a 10 MiB total, 5% is 524288, so the 2 MiB floor wins. A total of 0 also gives 2 MiB.
		 */
		@Override
		public final int getProgressInterval() {
			// Report every 5% of the total, but at least every 2 MiB
			return Math.max((int) (totalBytes * 0.05), 2097152);
		}

		/**
		 * Broadcasts only while not cancelled, and returns the cancel flag to Downloader on every
		 * call.
		 */
		@Override
		public final boolean onProgress(long progressBytes) {
			if (!cancelled)
				broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

	}

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the written file, or the existing file when overwrite is false. Returns null when an
	 * argument is null or when an IOException occurs, and in the IOException case ERROR has
	 * already been broadcast. An IllegalArgumentException from a missing file name is not caught
	 * here.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
		if (fromUri == null || toPath == null)
			return null;

		File toFile = new File(toPath);

		// Append a file name when the destination is a directory
		if (toFile.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			toFile = new File(toFile, filename);
		}
		// Keep an existing file unless overwriting is requested
		if (!overwrite && toFile.exists())
			return toFile;

		WifiManager.WifiLock wifiLock = null;

		try {
			WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
			if (wifiLock != null) {
				// With reference counting off, a single release undoes the acquire however it
				// went.
				wifiLock.setReferenceCounted(false);
				// Some devices reject the lock; the failure is only logged and the download goes
				// ahead without it.
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
			String toAbsPath = toFile.getAbsolutePath();
			broadcastDownloading(fromUri, toAbsPath, originalIntent);
			// The copy is made with Intent's copy constructor, so each PROGRESS broadcast carries
			// the request's extras.
			progressListener = new ProgressReporter(fromUri, new Intent(originalIntent));
			Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
			return toFile;
		} catch (IOException e) {
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage(), originalIntent);
		} finally {
			// isHeld guards the case where acquire threw, and the finally block releases the lock
			// on success and on failure alike.
			if (wifiLock != null && wifiLock.isHeld())
				wifiLock.release();
		}
		return null;
	}

	/**
	 * Each broadcast helper copies the request's extras first and then puts its own values, so
	 * keys such as EXTRA_FROM_URI override any same-named values from the request.
	 */
	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_CANCELLED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			broadcastIntent.putExtras(originalIntent);
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_DOWNLOADING);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			broadcastIntent.putExtras(originalIntent);
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_DOWNLOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			broadcastIntent.putExtras(originalIntent);
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			broadcastIntent.putExtras(originalIntent);
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PROGRESS);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			broadcastIntent.putExtras(originalIntent);
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Setting the flags here makes the running download's next onProgress return true.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	/**
	 * Runs on the single worker thread, one queued intent at a time, after onStartCommand has
	 * already seen the same intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was handled in onStartCommand; it comes here only so the service stops when idle.
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// A request that omits EXTRA_OVERWRITE replaces any existing file.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

		// Checked after the download returns, so a download stopped mid-way is reported as
		// CANCELLED rather than DOWNLOADED.
		if (cancelled) {
			broadcastCancelled(fromUri, intent);
			return;
		}

		// A null result here needs no broadcast, because downloadFile already sent ERROR for the
		// IOException case.
		if (toFile != null)
			broadcastDownloaded(fromUri, toFile.getAbsolutePath(), intent);
	}

	/**
	 * Runs on the main thread, so a cancel takes effect while a download is still running on the
	 * worker.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

				// A cancel request older than the current download does not apply to it
				boolean timeMatch = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
				// && binds tighter than ||, so a null URI cancels any current download. An empty
				// URI never matches. Otherwise the URI must equal the current one and the
				// timestamps must pass: a cancel stamped 1000 against a download stamped 2000 is
				// ignored, and a 0 on either side skips the time check.
				if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && timeMatch) {
					cancelled = true;
					if (progressListener != null)
						progressListener.cancelled = true;

					// Uses the current download's URI, which is null if nothing has started yet.
					broadcastCancelled(this.fromUri, intent);

					// Stopping leads to onDestroy, which sets the flags again as the service shuts
					// down.
					stopSelf();
				}
			}
		}
		// The super call queues every intent for the worker, cancels included, which is why
		// onHandleIntent returns early on ACTION_CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

}
