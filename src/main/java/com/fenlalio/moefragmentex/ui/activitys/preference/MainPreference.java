package com.fenlalio.moefragmentex.ui.activitys.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.v7.app.AlertDialog;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.fenlalio.moefragmentex.R;
import com.fenlalio.moefragmentex.RuleHolder;
import com.fenlalio.moefragmentex.app.App;
import com.fenlalio.moefragmentex.app.Const;
import com.fenlalio.moefragmentex.dataholder.PreferenceDataHolder;
import com.fenlalio.moefragmentex.utils.GlideCacheUtil;
import com.fenlalio.moefragmentex.utils.ToastUtil;

import java.io.File;
import java.io.IOException;

public class MainPreference extends PreferenceFragment{
	public static final String KEY_DOWNLOADPATH = "onDownloadPath";
	public static final String KEY_EMPTY_IMAGECACHE = "onEmptyImageCache";
	public static final String KEY_OPENSOURCE = "onOpenSource";
	public static final String KEY_COPYRIGHT = "onCopyright";
	public static final String KEY_DONATION = "onDonation";
	public static final String KEY_IS_NOMEDIA = "isNomedia";
	public static final String KEY_IS_OPEN_LOGGER = "isOpenLogger";
	public static final String KEY_USE_SYSYTEM_FONT = "useSystemFont";
	public static final String KEY_IMPORT_COLLECTIONS = "onImportCollections";
	/**
	 * Holds the logger switch state; being static, it is shared by every instance of this fragment
	 * and outlives any single instance.
	 */
	private static boolean isOpenLogger = false;
	// 首选项
	private Preference onOpenSourcePreference;
	private Preference onDownloadPathPreference;
	private Preference onEmptyImageCachePreference;
	private Preference onCopyrightPreference;
	private Preference onDonationPreference;
	private Preference.OnPreferenceChangeListener onCheckedListener = new CheckedListener();
	private SwitchPreference useSystemFontPreference;
	private SwitchPreference isOpenLoggerPreference;
	private SwitchPreference isNomediaPreference;
	private int isR18Counter = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before addPreferencesFromResource so the inflated preferences read and store
		// their values in the "preference" file rather than the default shared preferences.
		getPreferenceManager().setSharedPreferencesName("preference");
		addPreferencesFromResource(R.xml.preference_main);
		findView();
		// The summary shows the absolute download directory, which is the same directory where the
		// .nomedia marker is created.
		onDownloadPathPreference.setSummary(Const.IMAGE_DOWNLOAD_DIRECTORY.getAbsolutePath());
	}

	/**
	 * The three switch keys are cast to SwitchPreference, so the XML must declare those keys as
	 * switches or the cast fails.
	 */
	private void findView(){
		onOpenSourcePreference = findPreference(KEY_OPENSOURCE);
		onEmptyImageCachePreference = findPreference(KEY_EMPTY_IMAGECACHE);
		onCopyrightPreference = findPreference(KEY_COPYRIGHT);
		onDonationPreference = findPreference(KEY_DONATION);
		onDownloadPathPreference = findPreference(KEY_DOWNLOADPATH);
		isNomediaPreference = (SwitchPreference) findPreference(KEY_IS_NOMEDIA);
		isOpenLoggerPreference = (SwitchPreference) findPreference(KEY_IS_OPEN_LOGGER);
		useSystemFontPreference = (SwitchPreference) findPreference(KEY_USE_SYSYTEM_FONT);
	}
	


	/**
	 * Runs after the clicked preference has handled its own click, so for switches isChecked
	 * already returns the new state; keys are compared with key.equals, so every clickable
	 * preference needs a key.
	 */
	public boolean onPreferenceTreeClick(PreferenceScreen pref, Preference preference) {
		String key = preference.getKey();
		// Font
		if(key.equals(KEY_USE_SYSYTEM_FONT)){
			if(useSystemFontPreference.isChecked())
				App.setSystemFont();
			else
				App.setDefaultFont();
		}
		// About
		else if (key.equals(KEY_OPENSOURCE)){
			new AlertDialog.Builder(getActivity())
			.setTitle("关于")
			.setMessage(new StringBuffer()
					.append("开发者\n")
					.append("·ExampleDev\n")
					.append("\n开源引用\n")
					.append("·Android\n")
					.append("·Jsoup\n")
					.append("·Glide\n")
					.append("·DiskLruCache\n")
					.append("·PinchImageView\n")
					.append("·MaterialSearchView\n")
					.append("·TagCloudView\n")
					.append("\n致谢\n")
					.append("·感谢H-Viewer提供的思路")
					.toString()
					).show();
		}
		// 清除缓存
		else if (key.equals(KEY_EMPTY_IMAGECACHE)){
			try {
				// The size is read before clearing so the toast reports how much was freed; an
				// exception from either call shows the failure toast instead.
				String size = GlideCacheUtil.getInstance().getCacheSize(App.getContext());
				GlideCacheUtil.getInstance().clearImageAllCache(App.getContext());
				ToastUtil.makeText(getActivity(), "清除缓存 " + size , Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				ToastUtil.makeText(getActivity(), "缓存清除失败" , Toast.LENGTH_SHORT).show();
			}
		}
		// Copyright
		else if (key.equals(KEY_COPYRIGHT)){
			// The pre-increment makes the first tap count as 1 and show nothing; taps two, three
			// and four each show a toast, tap five stores the flag and reloads rules, and later
			// taps match no branch.
			if(++isR18Counter == 2)ToastUtil.showText("撒西布哩，欧尼酱！", Toast.LENGTH_LONG);
			else if(isR18Counter == 3)ToastUtil.showText("欧尼酱喏八嘎！", Toast.LENGTH_LONG);
			else if(isR18Counter == 4)ToastUtil.showText("欧尼酱喏Hentai！", Toast.LENGTH_LONG);
			else if(isR18Counter == 5){
				// The flag is stored before the rule group is reloaded and listeners are notified,
				// and the toast still asks the user to restart.
				PreferenceDataHolder.putBoolean("onCopyright", true);
				RuleHolder.getInstance().loadRuleGroup();
				RuleHolder.notifyUpdateLocalRule();
				ToastUtil.showText("软件配置改变：\n你已经打开了新世界的大门哦，欧尼酱！\n请重启APP的说", Toast.LENGTH_LONG);
			}
		}
		// 打开日志
		else if(key.equals(KEY_IS_OPEN_LOGGER)){
			if(isOpenLoggerPreference.isChecked())isOpenLogger = true;
			else isOpenLogger = false;
		}
		// 打赏
		else if(key.equals(KEY_DONATION)){
			new AlertDialog.Builder(getActivity())
			.setItems(new String[] {"打开链接", "复制ID"}, new DonationClickListener())
			.show();
		}
		//isNomedia
		else if(key.equals(KEY_IS_NOMEDIA)){
			// Turning the switch on creates the marker only if it is missing, and a creation error
			// is only printed; turning it off deletes the marker if present.
			File file = new File(Const.IMAGE_DOWNLOAD_DIRECTORY, ".nomedia");
			if(isNomediaPreference.isChecked()){
				if(!file.exists()){
					try {
						file.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}else{
				if(file.exists())file.delete();
			}
		}
		// Returns the superclass result so the framework's default click handling still applies.
		return super.onPreferenceTreeClick(pref, preference);
	}

	class DonationClickListener implements DialogInterface.OnClickListener{

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// which is the position in the item array: 0 opens the donation page in an app
			// handling ACTION_VIEW, 1 copies the contact ID to the clipboard and confirms with a
			// toast, and other values are ignored.
			switch (which) {
				case 0:
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("https://donate.example/pay"));
					startActivity(intent);
					break;
				case 1:
					ClipboardManager clip = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
					clip.setText("developer@mail.example");
					ToastUtil.makeText(getActivity(), "复制成功", Toast.LENGTH_LONG).show();
					
					break;
				default:
					break;
			}
			
		}
	}
	
	class CheckedListener implements Preference.OnPreferenceChangeListener{

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			preference.getKey();
			return true;
		}
	
	}

}
