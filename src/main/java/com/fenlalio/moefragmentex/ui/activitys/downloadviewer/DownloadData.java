/*
 * A DownloadTask built from a URL and target path that also carries a file name and cover image
 * URL for the finished-downloads list; it is Serializable because such lists are saved with
 * FileUtil.writeSerializable.
 */
package com.fenlalio.moefragmentex.ui.activitys.downloadviewer;

import com.fenlalio.moefragmentex.download.DownloadInfo;
import com.fenlalio.moefragmentex.download.DownloadTask;

import java.io.Serializable;

/**
 * class DownloadData
 * 下载文件的展示数据
 *
 */
public class DownloadData extends DownloadTask implements Serializable {
	private String coverUrl;
	private String fileName;
	/**
	 * Leaves fileName and coverUrl null.
	 */
	public DownloadData(String url, String path) {
		super(new DownloadInfo(url, path));
	}
	public DownloadData(String url, String path, String fileName, String coverUrl) {
		super(new DownloadInfo(url, path));
		this.coverUrl = coverUrl;
		this.fileName = fileName;
	}
	public String getCoverUrl() {
		return coverUrl;
	}
	public String getFileName() {
		return fileName;
	}
	
}
