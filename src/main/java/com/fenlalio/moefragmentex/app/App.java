/*
 * Application subclass that keeps the process-wide Context and the chosen Typeface in static
 * fields, installs a crash handler and creates the data, download and rule folders at start.
 * getContext and setDefaultFont need onCreate to have run first. restartApplication, exit and the
 * crash handler each save the collected labels and then kill the process, so the labels are
 * written before it ends.
 */
package com.fenlalio.moefragmentex.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.text.ClipboardManager;

import com.fenlalio.moefragmentex.MainActivity;
import com.fenlalio.moefragmentex.R;
import com.fenlalio.moefragmentex.dataholder.CollectionsLabelHolder;
import com.fenlalio.moefragmentex.dataholder.PreferenceDataHolder;
import com.fenlalio.moefragmentex.ui.activitys.crashviewer.CrashActivity;
import com.fenlalio.moefragmentex.ui.activitys.preference.MainPreference;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * App - 应用程序
 */
public class App extends Application
{
	private static App app;
	private static Context context;
	private static Typeface fontFace = Typeface.DEFAULT;

	@Override
	public void onCreate() {
		// Set first: PreferenceDataHolder reads getContext() when it is loaded.
		app = this;
		context = this;
		super.onCreate();
		// Set for every thread with no handler of its own, so any such crash reaches CrashHandler
		// below.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
		// The saved switch of the preference screen: the app's own font unless it is on
		if (PreferenceDataHolder.getBoolean(MainPreference.KEY_USE_SYSYTEM_FONT, false))
			setSystemFont();
		else
			setDefaultFont();
		// 创建数据、下载与规则目录
		Const.APP_DATA_DIRECTORY.mkdirs();
		Const.IMAGE_DOWNLOAD_DIRECTORY.mkdirs();
		Const.SITE_RULE_DIRECTORY.mkdirs();
	}

	public static App getApp() {
		return app;
	}

	public static Context getContext() {
		return context;
	}

	public static PackageInfo getPackageInfo() {
		try {
			// Flags 0 asks for no extra data; null comes back only when the package manager does
			// not know this package name.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * 重启程序：保存收藏的标签，启动主界面后结束进程
	 */
	public void restartApplication() {
		CollectionsLabelHolder.getInstance().saveLabelData();
		Intent intent = new Intent(this, MainActivity.class);
		// NEW_TASK is needed to start an activity from the Application context, and CLEAR_TASK
		// drops the old activities so MainActivity starts alone.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		// The process is killed right after the start request, so nothing of the old process stays
		// in memory.
		Process.killProcess(Process.myPid());
	}

	/**
	 * 退出程序：保存收藏的标签后结束进程
	 */
	public void exit() {
		CollectionsLabelHolder.getInstance().saveLabelData();
		Process.killProcess(Process.myPid());
	}

	public static Typeface getFontFace() {
		return fontFace;
	}

	public static void setSystemFont() {
		fontFace = Typeface.DEFAULT;
	}

	/**
	 * The app's own font, from assets
	 */
	public static void setDefaultFont() {
		// Reads the font file from assets again on each call; the result is what getFontFace hands
		// out.
		fontFace = Typeface.createFromAsset(context.getAssets(), "fonts/DejaVuSerif.ttf");
	}

	public static int[] getSwipeRefreshColors() {
		return new int[]{R.color.primary, R.color.accent, R.color.color_deep_purple_500};
	}

	/**
	 * 列表是否已滑到底部
	 */
	public static boolean isSlideToBottom(RecyclerView recyclerView) {
		// True once the visible part reaches the end, for example extent 800 plus offset 1200
		// against a range of 2000.
		return recyclerView.computeVerticalScrollExtent() + recyclerView.computeVerticalScrollOffset()
			>= recyclerView.computeVerticalScrollRange();
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// Without an active network the manager gives null, so the null check comes first.
		return info != null && info.isConnected();
	}

	/**
	 * 未捕获异常：保存收藏的标签，将异常堆栈复制到剪切板，在新任务中打开崩溃信息界面后结束进程
	 */
	class CrashHandler implements Thread.UncaughtExceptionHandler
	{
		@Override
		public void uncaughtException(Thread thread, Throwable throwable) {
			CollectionsLabelHolder.getInstance().saveLabelData();
			StringWriter stack = new StringWriter();
			// The trace is printed into a StringWriter as text, which is what the clipboard takes.
			throwable.printStackTrace(new PrintWriter(stack));
			ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clip.setText(stack.toString());
			Intent intent = new Intent(App.this, CrashActivity.class);
			// Throwable is Serializable, so the exception object itself travels in the Intent to
			// CrashActivity.
			intent.putExtra("exception", throwable);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			// Ends the process here, so the previous default handler is never called.
			Process.killProcess(Process.myPid());
		}
	}
}
