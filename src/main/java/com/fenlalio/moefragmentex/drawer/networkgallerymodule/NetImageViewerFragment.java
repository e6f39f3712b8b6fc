/*
 * Hosts the network gallery screen: it sets up a toolbar with a drawer toggle, a search view and a
 * changing background image, and swaps a NetworkImageGroupFragment into an inner frame for the
 * home page or a search. The site and the active rule live in static fields, so all instances and
 * other classes, such as the image adapter and the child list activity, read whatever was last
 * written. onCreateView builds the views, toolbar and drawer, loads the home content, then
 * registers the menu listener with MainActivity; the search view is wired only once MainActivity
 * reports its menu. A worker thread started from the toolbar setup shows a random downloaded image
 * every 24 seconds until onDestroyView interrupts it.
 */
package com.fenlalio.moefragmentex.drawer.networkgallerymodule;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.fenlalio.moefragmentex.MainActivity;
import com.fenlalio.moefragmentex.R;
import com.fenlalio.moefragmentex.app.App;
import com.fenlalio.moefragmentex.app.Const;
import com.fenlalio.moefragmentex.core.Crawler;
import com.fenlalio.moefragmentex.core.MoeCatCrawler;
import com.fenlalio.moefragmentex.core.rule.Rule;
import com.fenlalio.moefragmentex.core.rule.Site;
import com.fenlalio.moefragmentex.dataholder.CollectionsLabelHolder;
import com.fenlalio.moefragmentex.drawer.networkgallerymodule.imagelist.NetworkImageGroupFragment;
import com.fenlalio.moefragmentex.interfaces.OnMenuCreateListener;
import com.fenlalio.moefragmentex.utils.FileUtil;
import com.fenlalio.moefragmentex.utils.ToastUtil;

import java.io.File;

public class NetImageViewerFragment extends Fragment {
    /**
     * Static, so the constructor or replectContent changes the site that every instance and every
     * getSite caller sees.
     */
    private static Site site;
    /**
     * Static rule that NetworkImageAdapter reads for its Referer header and
     * NetworkImageListActivity passes on; it is written on each successful load and on search.
     */
    private static Rule currentRule;
    private View layout;
    private Toolbar toolbar;
    private ImageView toolbarImage;
	private MaterialSearchView searchView;
	private Context context;
	/**
	 * A new thread is started on each onCreateView; onDestroyView interrupts it to end the
	 * background loop.
	 */
	private Thread toolbarImageUpdateThread;
	public OnMenuCreateListener onMenuCreateListener = new MenuCreateListener();
	
	public NetImageViewerFragment(Site site) {
		NetImageViewerFragment.site = site;
	}
	public static Site getSite() {
		return site;
	}
	public static Rule getCurrentRule() {
		return currentRule;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layout = inflater.inflate(R.layout.content_network_gallery_fragment, null);
        context = getActivity();
		// bindView must come first, because initToolbar and the drawer toggle use the toolbar
		// field that it fills.
		bindView();
        initToolbar(layout);
        // The host activity must be a MainActivity; syncState makes the toolbar indicator match
        // the drawer's current open or closed state.
        MainActivity mainActivity = (MainActivity) context;
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(mainActivity, mainActivity.getDrawerLayout(), toolbar, 0, 0);
		mainActivity.getDrawerLayout().setDrawerListener(toggle);
		toggle.syncState();
		// Set to the home page rule first; loadContent then replaces it with the rule that the
		// crawler returns.
		currentRule = site.getHomePage().getRule();
		// MODE_HOME is the same request code the single-argument replectContent passes; search
		// uses MODE_SEARCH.
		loadContent(Crawler.MODE_HOME, null);
		MainActivity.setOnMenuCreateListener(onMenuCreateListener);
		return layout;
	}
	private void bindView() {
        toolbar = (Toolbar) layout.findViewById(R.id.main_Toolbar);
        toolbarImage = (ImageView) layout.findViewById(R.id.contentNetworkGalleryFragment_ImageView);
		searchView = (MaterialSearchView) layout.findViewById(R.id.contentNetworkGalleryFragment_MaterialSearchView);
	}
	/**
	 * Replaces the static site and then reloads; the target goes to the new group fragment, for
	 * example a query string together with MODE_SEARCH.
	 */
	public void replectContent(Site site, int requestCode, Object requestTarget) {
		NetImageViewerFragment.site = site;
		loadContent(requestCode, requestTarget);
	}
	public void replectContent(Site site, int requestCode) {
		replectContent(site, requestCode, null);
	}
	public void replectContent(Site site) {
		replectContent(site, Crawler.MODE_HOME, null);
	}
	/**
	 * MoeCatCrawler picks the rule for this site and request code; a null rule means the site
	 * can't serve the request, so only a toast shows and both the shown content and currentRule
	 * stay as they were.
	 */
	private void loadContent(int requesrCode, Object requestTarget) {
		Rule rule = MoeCatCrawler.getCurrentRule(site, requesrCode, null);
		if (rule == null) {
			ToastUtil.showText("暂不支持该功能或站点规则缺失");
		} else {
			currentRule = rule; 
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			NetworkImageGroupFragment fragment = new NetworkImageGroupFragment(site, requesrCode, requestTarget);
			ft.replace(R.id.contentNetworkAlertFragment_FrameLayout, fragment)
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
					.commit();
		}
	}
	
	/**
	 * commit only schedules the transaction, so the returned fragment has no view yet when this
	 * method returns.
	 */
	public static NetImageViewerFragment create(FragmentManager fragmentManager, int containerViewId, Site site) {	
		NetImageViewerFragment fragment = new NetImageViewerFragment(site);
		FragmentTransaction ft = fragmentManager.beginTransaction();
	    ft.replace(containerViewId, fragment).commit();
	    return fragment;
	}
	  
	private void initToolbar(View view) {
        toolbar.setTitle("网络画廊");
        ((AppCompatActivity) context).setSupportActionBar(toolbar);
		ActionBar actionBar = ((AppCompatActivity) context).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		loadBackgroundAnimation();
	}

	@Override
	public void onDestroyView() {
		// Interrupting ends BackgroundUpdateRunnable's loop, either at its flag check or by waking
		// it from its sleep.
		if (toolbarImageUpdateThread != null && !toolbarImageUpdateThread.isInterrupted()) {
			toolbarImageUpdateThread.interrupt();
		}
		super.onDestroyView();
	}

	class MenuCreateListener implements OnMenuCreateListener {

		@Override
		public void onMenuCreate() {
			// With no search menu item, the search view is left unconfigured.
			if (MainActivity.getMenuSearchItem() != null) {
				searchView.setMenuItem(MainActivity.getMenuSearchItem());
				searchView.setVoiceSearch(false);
				searchView.setCursorDrawable(R.drawable.color_cursor_black);
				searchView.setEllipsize(true);
				// The suggestions are every label string that CollectionsLabelHolder holds.
				String[] labels = CollectionsLabelHolder.getInstance().getAllStringLabels();
				searchView.setSuggestions(labels);
				searchView.setOnQueryTextListener(new QueryTextListener());
			}
		}	
		class QueryTextListener implements MaterialSearchView.OnQueryTextListener {

			@Override
			public boolean onQueryTextSubmit(String query) {
				try {
					// A site with no search page, or a failure while loading, lands in the catch
					// block, which shows a toast instead of crashing the search.
					currentRule = site.getSearchPage().getRule();
					loadContent(Crawler.MODE_SEARCH, query);
				} catch (Exception e) {
					ToastUtil.showText("该站点不支持搜索或搜索规则缺失");
				}
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		}
	}
	
	
	class BackgroundUpdateRunnable implements Runnable {
		@Override
		public void run() {
			while (!Thread.currentThread().isInterrupted()) {
				// getRandomFile may give null, which ToolbarImageRunnable handles by showing the
				// logo.
				File toolbarImageFile = FileUtil.getRandomFile(Const.IMAGE_DOWNLOAD_DIRECTORY, new String[]{".jpg", "jpeg", ".png", "webp"});
				Animation anim = AnimationUtils.loadAnimation(context, R.anim.bg_telescopic);
				((Activity) context).runOnUiThread(new ToolbarImageRunnable(toolbarImageFile, anim));
				try {
					// 24000 ms, that is 24 seconds between background changes.
					Thread.sleep(24000);
				} catch (InterruptedException e) {
					// Restore the flag so the loop ends once the view is destroyed
					Thread.currentThread().interrupt();
				}
			}
		}
		class ToolbarImageRunnable implements Runnable {
			private final File image;
			private final Animation anim;
			@Override
			public void run() {
				if (image != null) {
					// DiskCacheStrategy.NONE makes Glide read the local file afresh each time; if
					// decoding fails, the logo is shown.
					Glide.with(App.getContext()).load(image).diskCacheStrategy(DiskCacheStrategy.NONE).centerCrop().dontAnimate().error(R.drawable.toolbar_logo).into(toolbarImage);
				} else {
					toolbarImage.setImageResource(R.drawable.toolbar_logo);
				}
				// The animation plays on every pick, including the logo fallback.
				toolbarImage.startAnimation(anim);
			}
			ToolbarImageRunnable(File image, Animation anim) {
				this.image = image;
				this.anim = anim;
			}
		}
	}

	private void loadBackgroundAnimation() {
		toolbarImageUpdateThread = new Thread(new BackgroundUpdateRunnable());
		toolbarImageUpdateThread.start();
	}
}
