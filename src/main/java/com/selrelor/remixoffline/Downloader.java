package com.selrelor.remixoffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads one URL to a file over HTTP. The data goes to a ".part" file beside the target, which
 * is renamed once the download is complete and removed when it fails or is cancelled.
 */
public final class Downloader {

	public interface DownloadListener {
		/** Bytes between two progress reports. */
		int getProgressInterval();

		/** Returns true to cancel the download. */
		boolean onProgress(long progressBytes);

		/** Called before the first progress report; -1 when the server gives no length. */
		void setTotalBytes(long totalBytes);
	}

	private static final int BUFFER_SIZE = 8192;

	private Downloader() {
	}

	public static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		File partFile = new File(toFile.getPath() + ".part");
		boolean complete = false;
		try {
			if (acceptHeader != null)
				connection.setRequestProperty("Accept", acceptHeader);
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);

			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				for (String unacceptable : unacceptableMimeTypes) {
					if (mimeType.equalsIgnoreCase(unacceptable))
						throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
				}
			}

			if (listener != null)
				listener.setTotalBytes(connection.getContentLength());

			File parent = toFile.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.isDirectory() && !parent.mkdirs())
				throw new IOException("Unable to create " + parent);

			long progressBytes = 0;
			long lastReport = 0;
			byte[] buffer = new byte[BUFFER_SIZE];
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					progressBytes += read;
					if (listener != null && progressBytes - lastReport >= listener.getProgressInterval()) {
						lastReport = progressBytes;
						if (listener.onProgress(progressBytes))
							return;
					}
				}
			}
			if (listener != null && progressBytes != lastReport && listener.onProgress(progressBytes))
				return;

			if (toFile.exists() && !toFile.delete())
				throw new IOException("Unable to replace " + toFile);
			if (!partFile.renameTo(toFile))
				throw new IOException("Unable to rename " + partFile + " to " + toFile);
			complete = true;
		} finally {
			connection.disconnect();
			if (!complete)
				partFile.delete();
		}
	}
}
