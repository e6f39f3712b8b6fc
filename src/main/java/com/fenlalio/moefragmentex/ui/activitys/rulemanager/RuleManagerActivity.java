/*
 * Fetches all site rules on a worker thread while a progress dialog that the back key cannot close
 * shows per-rule progress, then shows one tab per upper-cased rule type. SiteRequestTask runs
 * GithubSiteHolder.requestAllSiteRules and reports through MessageHandler: MSG_LOADING once per
 * rule, then a single MSG_OK or MSG_ERROR. The sites field is shared between the two threads. The
 * worker writes it before sending MSG_OK, and updateUI reads it when that message arrives. Every
 * exit runs through finish, which asks RuleHolder to refresh its local rules.
 */
package com.fenlalio.moefragmentex.ui.activitys.rulemanager;

import adrt.ADRTLogCatReader;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenlalio.moefragmentex.R;
import com.fenlalio.moefragmentex.RuleHolder;
import com.fenlalio.moefragmentex.core.rule.Site;
import com.fenlalio.moefragmentex.dataholder.GithubSiteHolder;
import com.fenlalio.moefragmentex.ui.fragments.TabFragment;
import com.fenlalio.moefragmentex.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RuleManagerActivity extends FragmentActivity {
	/**
	 * Message codes: MSG_LOADING carries the total in arg1, the current index in arg2 and the Site
	 * in obj; MSG_ERROR carries the caught exception in obj.
	 */
	public final static int MSG_OK = 0;
	public final static int MSG_LOADING = +1;
	public final static int MSG_ERROR = -1;
	private ViewPager mViewPager;
	private TabLayout mTabLayout;
	private Toolbar mToolbar;
	private AlertDialog dialog;
	private List<Site> sites;
	/**
	 * No-arg Handler binds to the looper of the constructing thread, here the main thread, so
	 * handleMessage may touch the dialog and views.
	 */
	private Handler handler = new MessageHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rule_manager);
		bindView();
		initToolbar();
		// The dialog must exist before the thread starts, because MSG_LOADING and the final
		// message both use it.
		showProgressDialog();
		new Thread(new SiteRequestTask()).start();
	}

	private void updateUI() {
		if (sites != null) {
			// Keys are upper-cased, so types "image" and "IMAGE" share one tab; as a HashMap, tab
			// order follows key iteration, not fetch order.
			Map<String, List<Site>> map = new HashMap<>();
			Iterator<Site> it = sites.iterator();
			while (it.hasNext()) {
				Site site = it.next();
				String type = site.getType().toUpperCase();
				if (map.containsKey(type)) {
					map.get(type).add(site);
				} else {
					List<Site> list = new ArrayList<>();
					list.add(site);
					map.put(type, list);
				}
			}
			List<TabFragment> fragments = new ArrayList<TabFragment>();
			Iterator<String> it1 = map.keySet().iterator();
			while (it1.hasNext()) {
				String key = it1.next();
				fragments.add(new RuleSteamFragment(key, map.get(key)));
			}
			// Each call builds a new adapter and new fragments from the current sites.
			mViewPager.setAdapter(new RuleSteamPagerAdapter(getSupportFragmentManager(), fragments));
			mTabLayout.setupWithViewPager(mViewPager);
			mTabLayout.setTabTextColors(getResources().getColor(R.color.white_translucent), getResources()
					.getColor(R.color.white));
			// 设置Tab指示器的颜色
			mTabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.white));
		}
	}

	private void showProgressDialog() {
		// The TextView inside the inflated layout can only be found after show() has built the
		// dialog, so its text is set after show.
		dialog = new AlertDialog.Builder(RuleManagerActivity.this)
				.setTitle("正在获取最新站点规则...")
				.setMessage("获取时间依实时网速而定，该操作所消耗的流量不会超过100KB")
				// 不可用back键关闭
				.setCancelable(false)
				.setView(
						getLayoutInflater().inflate(R.layout.dialog_site_rule_load_layout,
								null))
				.setPositiveButton("取消", new CancelClickListener()).show();
		((TextView) dialog.findViewById(R.id.dialogSiteRuleLoadLayout_TextView)).setText("正在请求数据...");
	}

	private void bindView() {
		mToolbar = (Toolbar) findViewById(R.id.activityRuleManager_Toolbar);
		mTabLayout = (TabLayout) findViewById(R.id.activityRuleManager_TabLayout);
		mViewPager = (ViewPager) findViewById(R.id.activityRuleManager_ViewPager);
	}

	public void initToolbar() {
		mToolbar.setTitle("规则管理");
		mToolbar.setBackgroundColor(getResources().getColor(R.color.primary));
		mToolbar.setTitleTextColor(getResources().getColor(R.color.white));
		mToolbar.setNavigationIcon(R.drawable.ic_arrow_left_white);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RuleManagerActivity.this.finish();
			}
		});
	}

	/**
	 * Toolbar back, the cancel button and a failed fetch all end here, so the local rule cache is
	 * refreshed on every exit.
	 */
	@Override
	public void finish() {
		// 通知更新缓存
		RuleHolder.notifyUpdateLocalRule();
		super.finish();
	}

	class SiteRequestTask implements Runnable {
		@Override
		public void run() {
			try {
				// sites is assigned before MSG_OK is sent, so the handler sees the list; any
				// exception skips MSG_OK and sends MSG_ERROR instead.
				sites = GithubSiteHolder.requestAllSiteRules(new RuleRequestListener());
				Message.obtain(handler, RuleManagerActivity.MSG_OK).sendToTarget();
			} catch (Exception e) {
				Message.obtain(handler, RuleManagerActivity.MSG_ERROR, e).sendToTarget();
			}
		}

		class RuleRequestListener implements GithubSiteHolder.OnRuleRequestListener {
			@Override
			public boolean onRequest(Site site, int count, int current) {
				Message.obtain(handler, RuleManagerActivity.MSG_LOADING, count, current, site).sendToTarget();
				return true;
			}
		}
	}

	class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Both MSG_OK and MSG_ERROR close the dialog before they are handled; progress
			// messages leave it open.
			if (MSG_LOADING != msg.what) {
				dialog.cancel();
			}
			switch (msg.what) {
				case MSG_ERROR:
					// obj is the exception from SiteRequestTask, so the toast shows its toString.
					ToastUtil.showText("规则获取失败：" + msg.obj.toString());
					RuleManagerActivity.this.finish();
					break;
				case MSG_OK:
					updateUI();
					break;
				case MSG_LOADING:
					if (dialog != null) {
						Site site = (Site) msg.obj;
						TextView tvInfo = ((TextView) dialog.findViewById(R.id.dialogSiteRuleLoadLayout_TextView));
						ProgressBar pbLoading = (ProgressBar) dialog.findViewById(R.id.dialogSiteRuleLoadLayoutLoading_ProgressBar);
						// Example: arg1=10, arg2=3 shows "3/10 - name", sets progress to 3 of 10
						// and the secondary bar to 4.
						tvInfo.setText(String.format("正在载入...\n%d/%d - %s", msg.arg2, msg.arg1, site.getName()));
						pbLoading.setMax(msg.arg1);
						pbLoading.setProgress(msg.arg2);
						pbLoading.setSecondaryProgress(msg.arg2 + 1);
					}
					break;
				default:
					break;
			}
		}
	}

	class CancelClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			RuleManagerActivity.this.finish();
		}
	}

	public static class RuleSteamPagerAdapter extends FragmentPagerAdapter {
		private List<TabFragment> fragments;		
		public RuleSteamPagerAdapter(FragmentManager fm, List<TabFragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}
		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}
		@Override
		public int getCount() {
			return fragments.size();
		}
		@Override
		public CharSequence getPageTitle(int position) {
			return fragments.get(position).getTabTitle();
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes ViewPager treat every page as changed on a data-set change, so
			// pages are rebuilt rather than reused.
			return POSITION_NONE;
		}
	}
}
