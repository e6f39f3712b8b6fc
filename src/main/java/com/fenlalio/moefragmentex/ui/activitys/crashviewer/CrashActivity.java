/*
 * Shows a crash report. It reads a Throwable from the intent extra "exception" and puts a
 * timestamped header plus the full stack trace into a TextView; if the extra is missing, it closes
 * at once. The back key closes the screen and the menu key calls App.restartApplication. Any
 * exception while building the report ends in a short toast and finish().
 */
package com.fenlalio.moefragmentex.ui.activitys.crashviewer;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlalio.moefragmentex.R;
import com.fenlalio.moefragmentex.app.App;
import com.fenlalio.moefragmentex.utils.ToastUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 程序的崩溃信息显示界面
 * 
 */
public class CrashActivity extends Activity {
	private Toolbar toolbar;
	private TextView errorMessageTextView;
	/**
	 * Formats the crash time for the first header line as year-month-day and 24-hour time.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
      ADRTLogCatReader.onContext(this, "com.aide.ui");
      super.onCreate(savedInstanceState);
		// setContentView must run before initView, which looks up the views, and initView must run
		// before setText, since the TextView field is null until then.
		try {
			// 从Intent获取异常
			Throwable throwable = (Throwable)this.getIntent().getSerializableExtra("exception");
			// 判断数据是否有效
			if(throwable == null) {
				// 数据无效，则关闭界面
				this.finish();
			} else {
				// 绑定布局
				this.setContentView(R.layout.activity_crashmessage);
				// 初始化View
				this.initView();
				// 获取异常堆栈
				StringWriter writer = new StringWriter();
				PrintWriter printWriter = new PrintWriter(writer);
				// printStackTrace writes the trace, with its causes, into the StringWriter, whose
				// text is appended after the header.
				throwable.printStackTrace(printWriter);
				// 拼接崩溃信息
				StringBuffer stringBuffer = new StringBuffer();
				stringBuffer.append("古么啦噻，本程序于 " + dateFormat.format(new Date()) + " 抛出致命异常而意外停止 ~>_<~\n");
				stringBuffer.append("我已经在极力避免此界面的出现，遗憾的是仍然无法避免异常的发生...(ー_ー)!!\n");
				stringBuffer.append("具体异常信息已复制到剪切板，希望主人及时向开发者反馈 ๑乛◡乛๑\n" );
				stringBuffer.append("\n");
				stringBuffer.append("点击虚拟返回键终止程序，点击虚拟菜单键重启程序 ~(*+﹏+*)~\n\n" );
				stringBuffer.append(writer.toString());
				// 将崩溃信息显示在TextView中
				errorMessageTextView.setText(stringBuffer.toString());
				
			}
		} catch(Exception exception) {
			ToastUtil.makeText(this, "应用程序因未捕获的异常而崩溃：" + exception.toString(), Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	/**
	 * 初始化View
	 */
	@SuppressWarnings("deprecation")
	private void initView() {
		// setStatusBarColor exists only from API 21, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			getWindow().setStatusBarColor(this.getResources().getColor(R.color.primary));
        toolbar = (Toolbar)this.findViewById(R.id.activityCrashMessage_Toolbar);
        errorMessageTextView = (TextView)this.findViewById(R.id.activityCrashMessage_TextView);
        int color = this.getResources().getColor(android.R.color.white);
        toolbar.setTitleTextColor(color);
        toolbar.setTitle("程序崩溃信息"); 
	}
	
	/**
	 * 绑定监听返回键
	 */
	@Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// Back and menu report the key as handled; other keys keep the default result.
		boolean re = true;
	    switch (keyCode) { 
	    case KeyEvent.KEYCODE_BACK: 
	    	CrashActivity.this.finish();
	        break; 
	    case KeyEvent.KEYCODE_MENU: 
	    	App.getApp().restartApplication();
	        break; 
	    default:
	        re = super.onKeyDown(keyCode, event);
	        break;
	    } 	
	    return re; 
    } 
}
