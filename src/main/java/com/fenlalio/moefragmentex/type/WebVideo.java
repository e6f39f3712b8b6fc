/*
 * One web video held as string fields with getters; like WebImage, it meets Mappable by counting a
 * null or empty extends or group URL as absent, and it has no save-name logic.
 */
package com.fenlalio.moefragmentex.type;

import com.fenlalio.moefragmentex.utils.ObjectUtil;

/**
 * 
 * class WebVideo 视频
 * 
 */
public class WebVideo implements Mappable {
	private String preview_url;
	private String title;
	private String file_url;
	private String extends_url;
	private String group_url;

	public String getExtendsUrl() {
		return extends_url;
	}

	public boolean hasExtends() {
		return extends_url != null && !"".equals(extends_url);
	}

	public String getFileUrl() {
		return file_url;
	}

	public String getPreviewUrl() {
		return preview_url;
	}

	public String getTitle() {
		return title;
	}

	public String getGroupUrl() {
		return group_url;
	}

	public boolean isGroup() {
		return group_url != null && !"".equals(group_url);
	}

	@Override
	public String toString() {
		return ObjectUtil.toString(this);
	}
}
