package org.peltanex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Download of a URL (http or https) to a file, in a background thread started
 * by the constructor. A cancelled or failed download leaves no file.
 */
public class Download implements Runnable {

	// status values: 0 while downloading, 2 when complete
	private static final int DOWNLOADING = 0;
	static final int COMPLETE = 2;
	private static final int CANCELLED = 3;
	private static final int ERROR = 4;

	private final URL url;
	private final File file;
	private final Thread thread;
	/**
	 * status is read from other threads. Every change away from DOWNLOADING happens under
	 * synchronized(this), so COMPLETE or ERROR can never overwrite CANCELLED.
	 */
	private volatile int status = DOWNLOADING;
	private volatile float progress = 0;
	private volatile HttpURLConnection connection;

	public Download(URL url, String path) {
		this.url = url;
		this.file = new File(path);
		thread = new Thread(this, "Download");
		thread.start();
	}

	public void run() {
		try {
			// an https URL gives a HttpsURLConnection with the JVM default trust store
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
			}
			long size = connection.getContentLengthLong();
			long done = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				int n;
				// Status is checked once per buffer. Disconnecting in cancel makes a blocked read
				// throw, and the catch then stays silent because status is no longer DOWNLOADING.
				while (status == DOWNLOADING && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					done += n;
					if (size > 0) {
						// Progress is a percentage, e.g. 4096 of 8192 bytes gives 50. With an
						// unknown length (-1) it stays 0 until completion.
						progress = 100f * done / size;
					}
				}
			}
			// With an unknown content length, a stream that ends early cannot be detected and
			// counts as complete.
			if (size > 0 && done < size && status == DOWNLOADING) {
				throw new IOException("Download incomplete: " + done + " of " + size + " bytes");
			}
			synchronized (this) {
				if (status == DOWNLOADING) {
					progress = 100;
					status = COMPLETE;
				}
			}
		} catch (IOException ex) {
			synchronized (this) {
				if (status == DOWNLOADING) {
					System.out.println("Download error: " + ex);
					status = ERROR;
				}
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		// This runs after try-with-resources has closed the output stream, so the delete is not
		// blocked by an open handle.
		if (status != COMPLETE) {
			file.delete();
		}
	}

	public int getStatus() {
		return status;
	}

	public float getProgress() {
		return progress;
	}

	/**
	 * stop the download and wait until its file is closed and deleted
	 */
	public void cancel() {
		synchronized (this) {
			if (status != DOWNLOADING) {
				return;
			}
			status = CANCELLED;
		}
		HttpURLConnection c = connection;
		if (c != null) {
			c.disconnect();
		}
		try {
			// The join waits for run to finish deleting the file, so cancel must not be called
			// from the download thread itself.
			thread.join();
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
	}

}
