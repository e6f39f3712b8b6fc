/*
 * Hosts the download screen: a toolbar whose back arrow closes the activity, and a ViewPager with
 * two tabs for running and finished downloads. The finished-tab fragment is given the downloading
 * fragment so it can register for finish callbacks. TabLayout takes its tab labels from each
 * TabFragment through the adapter.
 */
package com.fenlalio.moefragmentex.ui.activitys.downloadviewer;

import adrt.ADRTLogCatReader;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.fenlalio.moefragmentex.R;
import com.fenlalio.moefragmentex.ui.fragments.TabFragment;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class DownloadActivity extends FragmentActivity {
	private Toolbar toolbar;
	private ViewPager viewPager;
	private TabLayout tabLayout;
	
	// 绑定View
	private void bindView() {
	    // The layout must be set before the findViewById calls, or they return null.
	    this.setContentView(R.layout.activity_download);
		toolbar = (Toolbar)this.findViewById(R.id.activityDownload_Toolbar);
		viewPager = (ViewPager)this.findViewById(R.id.activityDownload_ViewPager);
		tabLayout = (TabLayout)this.findViewById(R.id.activityDownload_TabLayout);
	} 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
      ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate(savedInstanceState);
		// 绑定View
		this.bindView();
		// 初始化ToolBar
		this.initToolbar();
		// 初始化Fragment
		DownloadFragment downloadFragment = new DownloadFragment();
		// Built from downloadFragment so it registers its finish listener there, which means the
		// downloading fragment must exist first.
		DownloadFinishFragment downloadFinishFragment = new DownloadFinishFragment(downloadFragment);
		// List order is tab order: index 0 is the downloading page and index 1 the finished page.
		List<TabFragment> fragments = new ArrayList<TabFragment>();
		fragments.add(downloadFragment);
		fragments.add(downloadFinishFragment);
		// 绑定Adapter到ViewPager
		DownloadFragmentAdapter adapter = new DownloadFragmentAdapter(
		getSupportFragmentManager(), fragments);
		viewPager.setAdapter(adapter);
		// 关联TabLayout和ViewPager
		tabLayout.setupWithViewPager(viewPager); 
		// The first color is for unselected tab text, the second for the selected tab.
		tabLayout.setTabTextColors(
		getResources().getColor(R.color.white_translucent), 
		getResources().getColor(R.color.white)); 
		tabLayout.setSelectedTabIndicatorColor(
		getResources().getColor(R.color.white));
		// 绑定监听器
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}
			
		});
	}
	
	/**
	 * 初始化ToolBar
	 * 设置Navigation按钮，返回键被点击时关闭Activity
	 */
	private void initToolbar() {
		// 设置标题栏样式
		toolbar.setBackgroundColor(getResources().getColor(R.color.primary));
		toolbar.setTitleTextColor(getResources().getColor(R.color.white));
		// 设置标题栏导航按钮样式和监听事件
		toolbar.setNavigationIcon(R.drawable.ic_arrow_left_white);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DownloadActivity.this.finish();
			}
		});
	}
	
	/**
	 * class DownloadFragmentAdapter
	 * ViewPager适配器
	 *
	 */
	public static class DownloadFragmentAdapter extends FragmentPagerAdapter {
		/**
		 * Serves pages from a fixed list kept by reference; count, page and title all index into
		 * it.
		 */
		private List<TabFragment> fragments;
		public DownloadFragmentAdapter(
		FragmentManager fragmentManager, List<TabFragment> fragments) {
			super(fragmentManager);
			this.fragments = fragments;
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes ViewPager treat every page as changed on notifyDataSetChanged,
			// so pages are removed and re-added instead of kept.
			return FragmentPagerAdapter.POSITION_NONE;
		}
		@Override
		public CharSequence getPageTitle(int position) {
			// setupWithViewPager uses these titles as the tab labels.
			return fragments.get(position).getTabTitle();
		}
	}
}
