/*
 * Downloads one URL to the file in its DownloadInfo on the caller's thread, streaming the body in
 * 8 KB chunks and updating the byte counts and the listener after each chunk. The file is deleted
 * if anything fails before the final flush.
 */
package com.fenlalio.moefragmentex.download;

import com.fenlalio.moefragmentex.core.Crawler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * class DownloadTask
 * 一个下载任务：把url的内容写到info的path，并记录进度
 */
public class DownloadTask implements Serializable {
	private DownloadInfo info;
	// Written by the download thread and read by the list on the UI thread.
	private volatile long finishedLength;
	// -1 while unknown, or when the server sends no length.
	private volatile long totalLength = -1;

	public DownloadTask(DownloadInfo info) {
		this.info = info;
	}

	public DownloadInfo getInfo() {
		return info;
	}

	public long getFinishedLength() {
		return finishedLength;
	}

	public long getTotalLength() {
		return totalLength;
	}

	/**
	 * Downloads on the calling thread. A failed download deletes the partial file and throws.
	 */
	public void download(OnProgressListener listener) throws IOException {
		File file = new File(info.getPath());
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		HttpURLConnection conn = (HttpURLConnection) new URL(info.getUrl()).openConnection();
		InputStream is = null;
		OutputStream os = null;
		boolean ok = false;
		try {
			conn.setRequestProperty("User-Agent", Crawler.USER_AGENT);
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Only 200 is accepted, so a 206 or 404 throws; the finally block then deletes any
			// file already at that path.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + conn.getResponseCode());
			// getContentLength gives -1 when the length is missing or exceeds int range, which
			// keeps the unknown value.
			totalLength = conn.getContentLength();
			is = conn.getInputStream();
			os = new BufferedOutputStream(new FileOutputStream(file));
			byte[] buffer = new byte[8192];
			int readLength;
			while ((readLength = is.read(buffer)) != -1) {
				os.write(buffer, 0, readLength);
				finishedLength += readLength;
				listener.onProgress(this);
			}
			os.flush();
			// Set only after the flush, so a failed read midway leaves no partial file.
			ok = true;
		} finally {
			conn.disconnect();
			if (is != null)
				try { is.close(); } catch (IOException e) {}
			if (os != null)
				try { os.close(); } catch (IOException e) {}
			if (!ok)
				file.delete();
		}
	}

	public interface OnProgressListener {
		void onProgress(DownloadTask task);
	}
}
