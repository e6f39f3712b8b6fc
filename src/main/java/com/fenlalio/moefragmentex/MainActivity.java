/*
 * Hosts the main screen: a left navigation drawer chooses a section (image gallery, video,
 * collections) or opens other screens, and a right drawer lists the site rules of the chosen
 * section. Site rules come from RuleHolder grouped by key ("IMAGE", "VIDEO"), loaded in onCreate
 * and reloaded in onResume when RuleHolder flags an update. Clicking a site stores it in the
 * static currentSite, then shows or reloads an image or video viewer fragment in the main frame
 * according to currentDrawerType. Static fields hand the search menu item and a menu-created
 * callback to other classes. The back key exits on a double press, and the menu key toggles the
 * right drawer.
 */
package com.fenlalio.moefragmentex;

import adrt.ADRTLogCatReader;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlalio.moefragmentex.app.App;
import com.fenlalio.moefragmentex.app.UpdateManager;
import com.fenlalio.moefragmentex.core.rule.Site;
import com.fenlalio.moefragmentex.dataholder.DownloadHolder;
import com.fenlalio.moefragmentex.drawer.collectionsmodule.CollectionsFragment;
import com.fenlalio.moefragmentex.drawer.networkanimesmodule.NetVideoViewerFragment;
import com.fenlalio.moefragmentex.drawer.networkgallerymodule.NetImageViewerFragment;
import com.fenlalio.moefragmentex.interfaces.OnMenuCreateListener;
import com.fenlalio.moefragmentex.libraries.adapter.BaseAdapter;
import com.fenlalio.moefragmentex.ui.activitys.downloadviewer.DownloadActivity;
import com.fenlalio.moefragmentex.ui.activitys.preference.PreferenceActivity;
import com.fenlalio.moefragmentex.ui.activitys.rulemanager.RuleManagerActivity;
import com.fenlalio.moefragmentex.ui.adapter.DrawerRightListAdapter;
import com.fenlalio.moefragmentex.utils.ToastUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * MainActivity - 主
 */
public class MainActivity extends AppCompatActivity
{
	/**
	 * Section codes kept in currentDrawerType; the values are only compared, by
	 * onPrepareOptionsMenu and the site click listener.
	 */
	private static final int TYPE_DRAWER_COLLERTIONS = 99;
	private static final int TYPE_DRAWER_GALLERY = 100;
	private static final int TYPE_DRAWER_VIDEO = 101;
	private static final int TYPE_DRAWER_SOURCE = 102;
	/**
	 * Starts as gallery to match the left item checked in onCreate and the "IMAGE" list the right
	 * drawer is filled with there.
	 */
	private int currentDrawerType = TYPE_DRAWER_GALLERY;
	/**
	 * Static and reassigned on every onCreateOptionsMenu, so getMenuSearchItem returns the item
	 * from the latest menu inflation.
	 */
	private static MenuItem menuSearchItem;
	/**
	 * Static, so a listener registered before the menu exists is still called once
	 * onCreateOptionsMenu runs.
	 */
	private static OnMenuCreateListener onMenuCreateListener;
	/**
	 * Time of the back press that last showed the exit snackbar; it starts at 0, so the first
	 * press always shows the snackbar.
	 */
	private long exitTimer;
	private DrawerLayout drawerLayout;
	private NavigationView drawerLeftNavigationView;
	private RecyclerView drawerRightListView;
	private DrawerRightListAdapter drawerRightListAdapter;
	/**
	 * Site lists keyed by section name; only "IMAGE" and "VIDEO" are read in this class.
	 */
	private Map<String, List<Site>> siteGroup;
	/**
	 * Static: the last site clicked in the right drawer, null until the first click.
	 */
	private static Site currentSite; 

	private Handler handler = new UpdateHandler();
	private BaseAdapter.OnLongItemClickListener drawerRightLongClickListener = new SiteLongClickListener();
	private BaseAdapter.OnItemClickListener drawerRightItemClickListener = new SiteClickListener();
	/**
	 * Fragment currently in the main frame; null until a site is clicked or collections is chosen.
	 */
	private Fragment currentFragment;
	
	/***********************************************************************
	 * Public Methods 
	 **********************************************************************/
	public static Site getCurrentSite(){
		// Returns the site from the latest right-drawer click, or null if none has been clicked
		// yet.
		return currentSite;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (RuleHolder.hasSiteUpdate()) {
			// The flag is cleared before reloading, so later resumes skip the reload until
			// RuleHolder sets it again.
			RuleHolder.setHasSiteUpdate(false);
			siteGroup = RuleHolder.getInstance().findRuleGroup();
			drawerRightListAdapter.notifyDataSetChanged();
		}
	}
 
	/*****************************************************************************
	 * Override Methods 
	 ****************************************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate(savedInstanceState);
// A non-null bundle means the system recreated this activity; App.restartApplication is called
// instead of restoring, and onSaveInstanceState below writes nothing.
if (savedInstanceState != null) { App.getApp().restartApplication();
		} 
		setContentView(R.layout.activity_main);
		drawerLayout = findViewById(R.id.activityMain_DrawerLayout);
		drawerLeftNavigationView = findViewById(R.id.activityMainDraweLeft_NavigationView);
		drawerLeftNavigationView.setCheckedItem(R.id.menuDrawerNetworkGallery);
		drawerLeftNavigationView.setNavigationItemSelectedListener(new DrawerLeftMenuListener());
		// The error listener gets this activity as its context so it can show a dialog naming the
		// rules that failed to load.
		siteGroup = RuleHolder.getInstance().findRuleGroup(new RuleLoaderErrorListener(this));
		
		// The adapter starts with the image sites; the value passed is null when the group has no
		// "IMAGE" key.
		drawerRightListAdapter = new DrawerRightListAdapter(this,
															siteGroup.get("IMAGE"));
		drawerRightListView = findViewById(R.id.drawerRightLayout_RecyclerView);
		drawerRightListView.setLayoutManager(new LinearLayoutManager(this));
		drawerRightListView.setAdapter(drawerRightListAdapter);
		drawerRightListAdapter.addOnItemClickListener(drawerRightItemClickListener);
		drawerRightListAdapter.setOnLongItemClickListener(drawerRightLongClickListener);
		drawerRightListAdapter.checked(0);
		DownloadHolder.bind(this); 
		// The result comes back through handler, where UpdateHandler shows a notice for
		// MSG_SITE_RULE_UPDATE.
		UpdateManager.checkSiteRuleUpdate(handler); 
	}

	/**
	 * Empty and without a super call, so nothing, not even fragment or view state, goes into the
	 * bundle.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main_menu, menu);
		// The version title goes on menu.getItem(0), so the version entry must stay first in
		// main_menu.
		if (App.getPackageInfo().versionName != null) {
			menu.getItem(0).setTitle(
				"版本：" + App.getPackageInfo().versionName + " - 构建中...");
		}
		// The search item is stored before the listener runs, so the listener can fetch it through
		// getMenuSearchItem.
		menuSearchItem = menu.findItem(R.id.menuSearch);
		if (onMenuCreateListener != null) {
			onMenuCreateListener.onMenuCreate();
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Search is hidden only in the collections section.
		switch (currentDrawerType) {
			case TYPE_DRAWER_COLLERTIONS:
				menu.findItem(R.id.menuSearch).setVisible(false);
				break;
			default:
				break;
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
			case R.id.menuVersion:
				ToastUtil.makeText(this, "当前已是最新版本", Toast.LENGTH_SHORT).show();
				break;
			case R.id.menuDownload:
			{
				// 进入下载管理页面
				Intent starter = new Intent(this, DownloadActivity.class);
				startActivity(starter);
				break;
			}
		}
		// Both handled items still go on to super, and its result is returned.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The support action bar would take the menu key first to open its overflow, so the menu key
	 * goes straight to onKeyDown / onKeyUp here.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			// KeyEvent.dispatch calls this activity's onKeyDown or onKeyUp directly; the null
			// state means long presses are not tracked.
			return event.dispatch(this, null, this);
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back and menu are always reported as consumed; every other key returns whatever super
		// gives.
		boolean consume = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// When either drawer is open, back only closes the drawers and does not count
				// toward exiting.
				if (drawerLayout != null && (drawerLayout.isDrawerOpen(Gravity.START)
											|| drawerLayout.isDrawerOpen(Gravity.END))) {
					drawerLayout.closeDrawers();
				} else {
					// 按两次退出程序
					if (System.currentTimeMillis() - exitTimer > 1500) {
						exitTimer = System.currentTimeMillis();
						Snackbar.make( 
								drawerLayout,
								"再按一次退出程序，或者...",
								Snackbar.LENGTH_SHORT)
								.setAction("终止程序", new CloseActivityClickListener())
								.show();
					} else {
						finish();
						App.getApp().exit();
					}
				}
				break;
			case KeyEvent.KEYCODE_MENU:
				// The right drawer toggles only while unlocked; the collections section locks it
				// closed, so the menu key does nothing there.
				if(drawerLayout.getDrawerLockMode(Gravity.END) == DrawerLayout.LOCK_MODE_UNLOCKED){
					if(drawerLayout.isDrawerOpen(Gravity.END)){
						drawerLayout.closeDrawers();
					}else{
						drawerLayout.openDrawer(Gravity.END);
					}
				}
				break;
			default:
				consume = super.onKeyDown(keyCode, event);
		}
		return consume;
	}	

	/*****************************************************************************
	 * Getter and Setter Methods 
	 ****************************************************************************/
	public static void setOnMenuCreateListener(OnMenuCreateListener onMenuCreateListener)
	{
		// Static, so the listener stays set across activity instances until it is replaced.
		MainActivity.onMenuCreateListener = onMenuCreateListener;
	}

	public static OnMenuCreateListener getOnMenuCreateListener()
	{
		return onMenuCreateListener;
	}

	public static MenuItem getMenuSearchItem()
	{
		return menuSearchItem;
	}

	public void setDrawerLayout(DrawerLayout drawerLayout)
	{
		this.drawerLayout = drawerLayout;
	}

	public DrawerLayout getDrawerLayout()
	{
		return drawerLayout;
	}

	/*****************************************************************************
	 * Nested Classes 
	 ****************************************************************************/
	/**
	 * 规则加载错误监听器
	 */
	public static class RuleLoaderErrorListener implements RuleHolder.OnErrorListener
	{
		public RuleLoaderErrorListener(Context context) {
			this.context = context;
		}

		private Context context;

		@Override
		public void onError(Map<String, Exception> errorMessage) {
			/* 规则加载错误通报 */
			if (errorMessage != null && !errorMessage.isEmpty()) {
				Set<String> set = errorMessage.keySet(); // 获取全部Key名		
				// The click listener indexes this same array, so dialog row positions and rule
				// names stay in step.
				final String[] errorNames = set.toArray(new String[set.size()]); // 转为String[]
				// Not cancelable, so the dialog closes only through its button or a row click.
				new AlertDialog.Builder(context)
					.setCancelable(false)
					.setTitle("以下规则存在错误: ")
					.setItems(errorNames,
					new ErrorItemClickListener(errorMessage, errorNames))
					.setNegativeButton("哇嘎哒哟", null)
					.show();
			}
		}

		/**
		* Error名称列表的点击监听，点击其中的一项可以找出哪个有问题
		*/
		class ErrorItemClickListener implements DialogInterface.OnClickListener
		{
			private final String[] errorNames;
			private final Map errorMessage;

			ErrorItemClickListener(Map errorMessage, String[] errorNames) {
				this.errorMessage = errorMessage;
				this.errorNames = errorNames;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				StringWriter stringWriter = new StringWriter();
				// The name comes from the map's own key set, so the lookup finds the exception
				// stored for that rule.
				final Exception exceptionDetail = (Exception) errorMessage.get(errorNames[which]);
				// The full stack trace is written into stringWriter so the dialog can show it as
				// text.
				exceptionDetail.printStackTrace(new PrintWriter(stringWriter));
				AlertDialog errorDialog = new AlertDialog.Builder(context)
					.setTitle("错误信息: ")
					.setView(R.layout.dialog_rule_load_exception_layout)
					.setPositiveButton("哇嘎哒哟", null)
					.show();
				// The text view is looked up after show(), once the dialog's custom layout has
				// been inflated.
				final TextView errorTextView = (TextView)
					errorDialog.findViewById(R.id.dialogRuleLoadException_TextView);
				errorTextView.setText(stringWriter.toString());
			}
		}
	}

	/**
	 * Snackbar action: exits at once, the same way a second back press does.
	 */
	class CloseActivityClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view) {
			finish();
			App.getApp().exit();
		}
	}

	/**
	 * 左侧菜单选择监听
	 */
	private class DrawerLeftMenuListener implements NavigationView.OnNavigationItemSelectedListener
	{
		@Override
		public boolean onNavigationItemSelected( MenuItem item) {
			/* 左侧菜单 */
			List<Site> siteList = null;
			switch (item.getItemId()) {
				case R.id.menuDrawerNetworkGallery: // 图库 
					siteList = siteGroup.get( "IMAGE" );
					// With no sites, returning false leaves the previous item checked and the
					// section unchanged, and the drawer stays open.
					if (siteList == null || siteList.isEmpty()) {
						ToastUtil.showText("该版块暂无规则，请到规则管理中添加！");
						return false;
					}
					currentDrawerType = TYPE_DRAWER_GALLERY;
					drawerLayout.setDrawerLockMode(
																DrawerLayout.LOCK_MODE_UNLOCKED,
																Gravity.END);
					break;
				case R.id.menuDrawerNetworkVideo: // 动画 
					siteList = siteGroup.get( "VIDEO" );
					if (siteList == null || siteList.isEmpty()) {
						ToastUtil.showText("该版块暂无规则，请到规则管理中添加！");
						return false;
					}
					currentDrawerType = TYPE_DRAWER_VIDEO;
					drawerLayout.setDrawerLockMode(
																DrawerLayout.LOCK_MODE_UNLOCKED,
																Gravity.END);
					break;
				case R.id.menuDrawerCollections: // 收藏
					currentDrawerType = TYPE_DRAWER_COLLERTIONS;
					drawerLayout.setDrawerLockMode(
																DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
																Gravity.END);
					// A new CollectionsFragment replaces the main content on every selection of
					// this item.
					currentFragment = new CollectionsFragment();
					getSupportFragmentManager()
							.beginTransaction()
							.replace(R.id.mainContent_FrameLayout, currentFragment)
							.commit();
					break;
				case R.id.menuDrawerRuleManager: 
					startActivity(new Intent(MainActivity.this, RuleManagerActivity.class));
					break;
				case R.id.menuDrawerPreference:  
					startActivity(new Intent(MainActivity.this, PreferenceActivity.class));
					break;
				case R.id.menuDrawerAbout: { // 关于 
					/* 对话框显示 assets 中 text/about.txt 的内容 */
					InputStream inputStream;
					// Declared outside the try so finally can close it; closing the reader also
					// closes the asset stream it wraps.
					BufferedReader bufferedReader = null;
					StringBuilder stringBuilder = new StringBuilder();
					try {
						inputStream = getAssets() .open("text/about.txt");
						bufferedReader = new BufferedReader(
																new InputStreamReader(
																						inputStream,
																						"UTF-8"));
						String temp;
						while ((temp = bufferedReader.readLine()) != null) {
							stringBuilder .append(temp) .append('\n');
						}
					} catch (IOException e) {
						// On a read error the dialog still opens and shows whatever text was read,
						// possibly none.
						e.printStackTrace();
					} finally {
						// 关闭流
						try {
							if (bufferedReader != null) {
								bufferedReader.close();
							}
						} catch (IOException e) {
						}
					}
					new AlertDialog.Builder(MainActivity.this)
						.setTitle("关于")
						.setMessage(stringBuilder.toString())
						.show();
					break;
				}
				case R.id.menuDrawerExit: // 退出
				{
					App.getApp().exit();
					break;
				}
			}
			// Only gallery and video reach here with a non-empty list; the right drawer is
			// refilled and its first row checked, while the shown fragment stays until a site is
			// clicked.
			if(item.isCheckable() && siteList != null && !siteList.isEmpty()){
			drawerRightListAdapter.updateDataSet(siteList);
			drawerRightListAdapter.checked(0);
			}
			drawerLayout.closeDrawers();
			return true;
		}
	}

	/**
	 * 处理站点规则更新检查结果
	 */
	class UpdateHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Other message codes are ignored.
				case UpdateManager.MSG_SITE_RULE_UPDATE: {
					new AlertDialog.Builder(MainActivity.this)
						.setTitle("提示")
						.setMessage("有新的站点规则可供更新")
						.setPositiveButton("哇嘎哒", null)
						.show();
					break;
				}
			}
		}
	}

	/**
	 * 右侧长按监听
	 */
	class SiteLongClickListener implements BaseAdapter.OnLongItemClickListener
	{
		@Override
		public void onLongItemClick( View childView, int position) {
			// position is the adapter row index; the cast requires the adapter's list to hold Site
			// objects.
			Site site = (Site)drawerRightListAdapter.getList().get(position) ; 
			new AlertDialog.Builder(MainActivity.this)
				.setTitle("站点信息")
				.setMessage(
					"站点名: " + site.getName() + "\n描述: " + site.getRemarks())
				.setNegativeButton("删除", new DeleteSiteClickListener(position, site))
				.setNeutralButton("源网站", new OpenSourceClickListener(site))
				.setPositiveButton("确定", null)
				.show();
		}

		// 打开源网址
		class OpenSourceClickListener implements DialogInterface.OnClickListener
		{
			private final Site site;

			OpenSourceClickListener(Site site) {
				this.site = site;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 打开源网站
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				// The URL is the home page address from the site's rule, opened with ACTION_VIEW
				// in whichever app handles it.
				Uri content_url = Uri.parse(site.getHomePage().getRule().getHomeUrl());
				intent.setData(content_url);
				startActivity(intent);
			}
		}

		// 删除选中项的对话框点击监听
		class DeleteSiteClickListener implements DialogInterface.OnClickListener
		{
			private final int position;
			private final Site site;

			DeleteSiteClickListener(int position, Site site) {
				this.position = position;
				this.site = site;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Uses the row position captured when the dialog opened, then deletes the rule at
				// the site's path; siteGroup itself is not changed here.
				drawerRightListAdapter.remove(position);
				site.getPath().delete();
				ToastUtil.showText(site.getName() + " 已删除，可到站点管理重新添加");
			}
		}
	}
	
	/**
	 * 右侧站点点击监听
	 */
	class SiteClickListener implements BaseAdapter.OnItemClickListener
	{
		@Override
		public void onItemClick(View childView, int position)
		{
			Site site = (Site) drawerRightListAdapter.getList().get(position);
			// Stored before any fragment is built, so the fragments can read the site through
			// getCurrentSite.
			MainActivity.currentSite = site;
			// With no fragment yet outside the video section, an image viewer is created first. The
			// switch below then reloads it with the same site.
			if(currentFragment ==null && currentDrawerType != TYPE_DRAWER_VIDEO){
				currentFragment = NetImageViewerFragment
					.create(getSupportFragmentManager(), R.id.mainContent_FrameLayout, site); 
			}
			/* 按当前版块显示所选站点 */
			switch (currentDrawerType) {
				case TYPE_DRAWER_GALLERY: {
					// An image viewer already shown is reloaded with replectContent; any other
					// fragment, such as a video viewer or collections, is replaced by a new image
					// viewer.
					if (currentFragment instanceof NetImageViewerFragment ) {
						((NetImageViewerFragment)currentFragment).replectContent(site);
					}else{
						currentFragment = NetImageViewerFragment
							.create(getSupportFragmentManager(), 
									R.id.mainContent_FrameLayout, site); 
					}
					break;
				}
				case TYPE_DRAWER_VIDEO: {
					// The video section follows the same pattern: reuse a shown video viewer,
					// otherwise create one.
					if (currentFragment instanceof NetVideoViewerFragment ) {
						((NetVideoViewerFragment)currentFragment).replectContent(site);
					}else{
						currentFragment = NetVideoViewerFragment
							.create(getSupportFragmentManager(), 
									R.id.mainContent_FrameLayout, site);
					}
					break;
				}
			}
			// In the collections section neither case matches, so only currentSite changes before
			// the drawers close.
			drawerLayout.closeDrawers();
		}
	}
	
}
