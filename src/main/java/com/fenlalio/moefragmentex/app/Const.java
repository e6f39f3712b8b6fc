/*
 * Folder paths under the root of external storage: the app's data folder, with the download and
 * rule folders inside it.
 */
package com.fenlalio.moefragmentex.app;

import android.os.Environment;

import java.io.File;

/**
 * 应用常量：数据、下载与规则目录
 * App.onCreate creates these folders.
 */
public class Const
{
	public static final File APP_DATA_DIRECTORY = new File(Environment.getExternalStorageDirectory(), "MoeFragmentEx");
	public static final File IMAGE_DOWNLOAD_DIRECTORY = new File(APP_DATA_DIRECTORY, "Download");
	public static final File SITE_RULE_DIRECTORY = new File(APP_DATA_DIRECTORY, "SiteRules");
}
