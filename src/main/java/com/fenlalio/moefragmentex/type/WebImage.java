/*
 * One web image held as string fields with getters. Mappable is met by treating a null or empty
 * extends or group URL as absent, and getDownloadFileName derives a save name from the title and
 * label.
 */
package com.fenlalio.moefragmentex.type;

import com.fenlalio.moefragmentex.utils.FileUtil;
import com.fenlalio.moefragmentex.utils.ObjectUtil;

/**
 * 
 * class WebImage 单张图片
 * 
 */
public class WebImage implements Mappable {
	private String source;
	private String datatime;
	private String label;
	private String preview_url;
	private String rating;
	private String title;
	private String simple_url;
	private String file_url;
	private String compress_url;
	private String extends_url;
	private String group_url;

	public String getExtendsUrl() {
		return extends_url;
	}

	public boolean hasExtends() {
		return extends_url != null && !"".equals(extends_url);
	}

	public String getGroupUrl() {
		return group_url;
	}

	public boolean isGroup() {
		return group_url != null && !"".equals(group_url);
	}

	public String getCompressUrl() {
		return compress_url;
	}

	public String getSource() {
		return source;
	}

	public String getDatatime() {
		return datatime;
	}

	public String getLabel() {
		return label;
	}

	public String getRating() {
		return rating;
	}

	public String getFileUrl() {
		return file_url;
	}

	public String getSimpleUrl() {
		return simple_url;
	}

	public String getTitle() {
		return title;
	}

	public String getPreviewUrl() {
		return preview_url;
	}

	/**
	 * Builds "title label_HEX" plus FileUtil.getSuffix(originalUrl, "."). The title is added when
	 * non-null, and the label only when the title and label lengths sum below 192. HEX is the low
	 * 32 bits of the current time in uppercase hex. Example: title "Sky" and label "blue" (3 + 4 <
	 * 192) give "Sky blue_5F3A2B1C" before the suffix.
	 */
	public String getDownloadFileName(String originalUrl) {
		String newFileName = "";
		if (title != null) {
			newFileName += title + " ";
		}
		if (label != null && 192 > ((title == null ? 0 : title.length()) + label.length())) {
			newFileName += label + "_";
		}
		newFileName += Integer.toHexString((int) System.currentTimeMillis()).toUpperCase();
		newFileName = newFileName.replaceAll("/|(\\.\\./)", " ");
		// Truncation runs before the suffix is added, so the 192 cap never cuts the suffix.
		if (newFileName.length() > 192) {
			newFileName = newFileName.substring(0, 192);
		}
		newFileName += FileUtil.getSuffix(originalUrl, ".");
		return newFileName;
	}

	@Override
	public String toString() {
		return ObjectUtil.toString(this);
	}
}
