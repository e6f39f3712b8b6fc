/*
 * Pages through image groups from a Site on a background ListLoader thread and appends each page
 * to a two-column staggered grid. A page load is started when the activity is created, on
 * pull-to-refresh and whenever the list is scrolled to the bottom. The loader posts its result or
 * exception to LoadHandler on the UI thread, which clears listLoader, stops progress indicators
 * and adds the items. pageCode and listLoader are the shared state: listLoader is non-null while a
 * load is pending, which blocks a second start, and pageCode only advances when a response
 * arrives.
 */
package com.fenlalio.moefragmentex.drawer.networkgallerymodule.imagelist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.fenlalio.moefragmentex.R;
import com.fenlalio.moefragmentex.app.App;
import com.fenlalio.moefragmentex.core.Crawler;
import com.fenlalio.moefragmentex.core.MoeCatCrawler;
import com.fenlalio.moefragmentex.core.rule.Site;
import com.fenlalio.moefragmentex.drawer.networkgallerymodule.NetImageViewerFragment;
import com.fenlalio.moefragmentex.drawer.networkgallerymodule.imagechildlist.NetworkImageListActivity;
import com.fenlalio.moefragmentex.libraries.adapter.BaseAdapter;
import com.fenlalio.moefragmentex.type.WebImage;
import com.fenlalio.moefragmentex.ui.activitys.imageviewer.ImageViewerActivity;
import com.fenlalio.moefragmentex.utils.ActivityUtil;
import com.fenlalio.moefragmentex.utils.ToastUtil;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

public class NetworkImageGroupFragment extends Fragment{
    private View layout;
    private Context context;
    private Site site;
    private ListLoader listLoader;
    private Handler handler;
	private SwipeRefreshLayout swipeRefreshLayout;
    private BaseAdapter<WebImage> imageListAdapter;
    private RecyclerView imageListView;
    private ImageView backgroundImage;
	private Snackbar loadSnackbar;
    /**
     * Index of the next page to request, starting at 0; each loader gets a copy of the value it
     * had when that loader was built.
     */
    private int pageCode = 0;
    /**
     * Passed unchanged to every loader along with searchTags.
     */
    private int model = Crawler.MODE_HOME;
    private Object searchTags = null;
    /**
     * Set when the view is destroyed so that results arriving afterwards are ignored.
     */
    private boolean isDestroy = false;
    /**
     * Handed to the staggered adapter at creation; the click handler looks up entries in this list
     * by the position the adapter reports.
     */
    private List<WebImage> imageGroupList;
    /**
     * Message.what codes; for HTTP_OK the obj holds the crawl result, and for HTTP_ERROR it holds
     * the thrown exception.
     */
    public static final int HTTP_OK = 0;
    public static final int HTTP_ERROR = -1;
    
    /**
     * The no-argument Handler is bound to the Looper of the thread that constructs the fragment,
     * normally the UI thread.
     */
    public NetworkImageGroupFragment(Site site, int model, Object searchTags) {
        this.handler = new LoadHandler();
        this.site = site;
        this.model = model;
        this.searchTags = searchTags;
        imageGroupList = new ArrayList<WebImage>();
    }

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.list_image_list_fragment, null);
        context = getActivity();
        swipeRefreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.listImageListFragment_SwipeRefreshLayout);
		imageListView = (RecyclerView) layout.findViewById(R.id.listImageListFragment_RecyclerView);
        backgroundImage = (ImageView) layout.findViewById(R.id.listImageListFragmentBackground_ImageView);
    	// Two vertical columns; the same span count of 2 is passed to the adapter.
    	imageListView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
    	imageListAdapter = new NetworkImageGroupStaggeredAdapter(context, imageGroupList, R.layout.item_list_image_staggered_layout, 2);
    	imageListView.setAdapter(imageListAdapter);
    	imageListView.addOnScrollListener(new ScrollListener());

    	imageListAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View v, int pos) {
				// A group opens the child-list screen with that single entry. Any other entry
				// opens the full viewer with the whole list, the tapped index and the current
				// rule.
				if (imageGroupList.get(pos).isGroup()) {
					Intent intent = new Intent(context, NetworkImageListActivity.class);
					intent.putExtra("WebImage", imageGroupList.get(pos));
					ActivityUtil.startActivityToScaleUpAnimation(context, v, intent);
				}
				else {
					Intent intent = new Intent(context, ImageViewerActivity.class);
					intent.putExtra("info_list", (Serializable)imageGroupList);
					intent.putExtra("index", pos);
					intent.putExtra("rule", NetImageViewerFragment.getCurrentRule());
					ActivityUtil.startActivityToScaleUpAnimation(context, v, intent);
				}
				
			}
		});
    	swipeRefreshLayout.setColorSchemeResources(App.getSwipeRefreshColors());
        // The spinner scales in and travels from -100 px to 50 px.
        swipeRefreshLayout.setProgressViewOffset(true, -100, 50);
    	swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
            	// Refreshing neither clears the list nor resets pageCode; it fetches the next page
            	// and appends it.
            	loadResource();
            }
        });
        return layout;
    }



	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The spinner is shown before the first load, and LoadHandler turns it off when a result
        // arrives.
        swipeRefreshLayout.setRefreshing(true);
        loadResource();
    }

    
	public void loadResource() {
		// When offline, an indefinite bar with a retry action is shown. The action checks
		// connectivity again and either starts a loader directly or calls this method again, which
		// shows a fresh bar.
		if (App.isNetworkConnected(context)) {
			if (listLoader == null) {
				listLoader = new ListLoader(handler, site, model, pageCode, searchTags);
				listLoader.start();
			}
		}
		else {
            Snackbar.make(layout, "\u8bf7\u68c0\u67e5\u7f51\u7edc\u94fe\u63a5\u662f\u5426\u5b58\u5728", Snackbar.LENGTH_INDEFINITE).setAction("\u91cd\u65b0\u52a0\u8f7d", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (App.isNetworkConnected(context)) {
						listLoader = new ListLoader(handler, site, model, pageCode, searchTags);
						listLoader.start();
					}
                    else
                        loadResource();
                }
            }).show();

		}
	}

	@Override
	public void onDestroyView() {
		// Loaders created after this point get a null handler and post nothing; a loader already
		// running keeps its own handler reference, and its message is then dropped through
		// isDestroy.
		handler = null;
		isDestroy = true;
		super.onDestroyView();
	}
	
	

	@SuppressLint("HandlerLeak")
	class LoadHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// Cleared before the isDestroy check, so the next loadResource call can start a loader
			// even after a late message.
			listLoader = null;
			if (isDestroy)
				return;
			if (loadSnackbar != null)
				loadSnackbar.dismiss();
			if (swipeRefreshLayout!=null && swipeRefreshLayout.isRefreshing())
				swipeRefreshLayout.setRefreshing(false);
			switch (msg.what) {
				case HTTP_OK: {
					// Advances for every successful response, including one with a null or empty
					// result.
					pageCode++;
                    // A null obj comes from a model that fetches nothing or from the crawler
                    // returning null.
                    if (msg.obj == null)
                        Snackbar.make(layout, "\u83b7\u53d6\u6570\u636e\u4e3a\u7a7a", Snackbar.LENGTH_SHORT).show();
					if (msg.obj instanceof List<?>) {
                        List<WebImage> list = (List<WebImage>) msg.obj;
						if (list.size() > 0){
                            imageListAdapter.addAll(list);
                        }
						else
                            Snackbar.make(layout, "\u5df2\u6ca1\u6709\u66f4\u591a\u6570\u636e\u54af", Snackbar.LENGTH_SHORT).show();
					}
					break;
				}
				case HTTP_ERROR: {
                    if (layout == null)
						return;
					// ListLoader always posts the caught Exception as obj for this code.
					Exception error = (Exception) msg.obj;
					String tips = "\u8fde\u63a5\u5931\u8d25\uff1a" + error.toString();
					// The tip depends on the error: a timeout gets its own text, a SocketException
					// whose message contains "reset" gets another, and every other error keeps the
					// generic text.
					if (error instanceof SocketTimeoutException)
						tips = "\u8fde\u63a5\u8d85\u65f6\uff1a" + error.toString();
					else if (error instanceof SocketException && error.getMessage().contains("reset"))
						tips = "\u8fde\u63a5\u5df2\u91cd\u7f6e\uff1a" + error.toString();
					// The stack trace is captured now so the details dialog can show it later.
					final StringWriter stack = new StringWriter();
                    error.printStackTrace(new PrintWriter(stack));
                    Snackbar.make(layout, tips, Snackbar.LENGTH_LONG).setAction("\u8be6\u60c5", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							new AlertDialog.Builder(context).setTitle("\u8be6\u60c5").setMessage(stack.toString()).setPositiveButton("\u786e\u5b9a", null).show();
						}
					}).show();
					break;
				}
				default:
					break;
			}
		}
	}

	
	
	class ScrollListener extends RecyclerView.OnScrollListener {
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);
			// This fires repeatedly while at the bottom. loadResource ignores calls while a loader
			// runs, and the snackbar is created once and reused. Offline, loadResource shows its
			// retry bar and starts nothing, so no loading bar covers it.
			if (App.isSlideToBottom(recyclerView)) {
                loadResource();
				if (listLoader == null)
					return;
				if (loadSnackbar == null)
					loadSnackbar = Snackbar.make(layout, "\u52a0\u8f7d\u4e2d\uff0c\u4e3b\u4eba\u8bf7\u8010\u5fc3\u7b49\u5f85\u7684\u8bf4", Snackbar.LENGTH_INDEFINITE)
							.setAction("\u53d6\u6d88", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Interrupts the pending loader if there is one; the toast is shown
                            // either way.
                            if (listLoader != null && !listLoader.isInterrupted()) {
                                listLoader.interrupt();
                            }
                            ToastUtil.makeText(context, "\u52a0\u8f7d\u5df2\u53d6\u6d88", Toast.LENGTH_SHORT).show();
                        }
                    });
				loadSnackbar.show();
			}
		}
	}
    
    /**
     * Static, so the thread holds no reference to the fragment. It keeps its own copy of the
     * request parameters, so later changes to pageCode do not affect a load already running.
     */
    public static class ListLoader extends Thread {
		private Handler handler;
		private Site site;
		private int model;
		private int pageCode;
		private Object searchTags;
		public ListLoader(Handler handler, Site site, int model, int pageCode, Object searchTags) {
			this.handler = handler;
			this.site = site;
			this.model = model;
			this.pageCode = pageCode;
			this.searchTags = searchTags;
		}

		@Override
		public void run(){
            try {
                Object result = null;
                // Only MODE_HOME and MODE_SEARCH fetch anything; any other model posts HTTP_OK
                // with a null object. MODE_SEARCH casts searchTags to String, so a non-String value
                // throws and is posted as HTTP_ERROR.
                switch (model) {
                    case Crawler.MODE_HOME:
                        result = MoeCatCrawler.builder(site).param(pageCode).parse().parseHome(WebImage.class);
                        break;
                    case Crawler.MODE_SEARCH:
                        result = MoeCatCrawler.builder(site).param(pageCode, (String)searchTags).parse().parseHome(WebImage.class);
                        break;
                }
                // Skips posting when the loader was built after the fragment's view was destroyed.
                if (handler != null) {
                    Message.obtain(handler, HTTP_OK, result).sendToTarget();
                }
            } catch (Exception e) {
                if (handler != null) {
                    Message.obtain(handler, HTTP_ERROR, e).sendToTarget();
                }
            }
		}
	}
}
