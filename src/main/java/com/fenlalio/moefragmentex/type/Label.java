/*
 * Serializable pair of a site name and a tag, each readable and replaceable through a getter and
 * setter, with no checks, so either may be null.
 */
package com.fenlalio.moefragmentex.type;

import java.io.Serializable;

/**
 * class Label 站点标签
 * 
 */
public class Label implements Serializable {
	private String siteName;
	private String tag;

	public Label(String siteName, String tag) {
		this.siteName = siteName;
		this.tag = tag;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	public String getSiteName() {
		return this.siteName;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return this.tag;
	}

}
