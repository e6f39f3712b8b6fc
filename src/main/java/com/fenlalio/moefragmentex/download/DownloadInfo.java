package com.fenlalio.moefragmentex.download;

import java.io.Serializable;

/**
 * class DownloadInfo
 * 下载地址和保存位置
 */
public class DownloadInfo implements Serializable {
	private String url;
	/**
	 * The target file. A folder is replaced by the file inside it once the download starts, so the
	 * finished list sees the real file.
	 */
	private String path;

	public DownloadInfo(String url, String path) {
		this.url = url;
		this.path = path;
	}

	public String getUrl() {
		return url;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
