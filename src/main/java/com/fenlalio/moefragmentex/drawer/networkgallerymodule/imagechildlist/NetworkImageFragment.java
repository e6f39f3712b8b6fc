package com.fenlalio.moefragmentex.drawer.networkgallerymodule.imagechildlist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlalio.moefragmentex.R;
import com.fenlalio.moefragmentex.app.App;
import com.fenlalio.moefragmentex.core.DocumentParser;
import com.fenlalio.moefragmentex.core.MoeCatCrawler;
import com.fenlalio.moefragmentex.core.rule.Rule;
import com.fenlalio.moefragmentex.interfaces.OnClickItemListener;
import com.fenlalio.moefragmentex.type.WebImage;
import com.fenlalio.moefragmentex.ui.activitys.imageviewer.ImageViewerActivity;
import com.fenlalio.moefragmentex.utils.ActivityUtil;
import com.fenlalio.moefragmentex.utils.ObjectUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the children of one WebImage in a 3-column grid. Groups are fetched on a worker thread and
 * delivered to the UI thread through the handler.
 */
public class NetworkImageFragment extends Fragment {
	private View layout;
	private Context context;
	private RecyclerView imageListView;
	private SwipeRefreshLayout swipeRefreshLayout;
	private NetworkImageAdapter imageListAdapter;
	private OnClickItemListener onClickItemListener = new ItemClickListener();
    private Rule rule;
	private WebImage image;
	private Handler handler;
	private List<WebImage> infoList;

	/**
	 * The handler binds to the looper of the thread running the constructor, and handleMessage
	 * runs there. The image and rule are kept in the arguments too, for the framework's re-creation.
	 */
	public NetworkImageFragment(WebImage info, Rule rule) {
		this();
		this.image = info;
		this.rule = rule;
		Bundle arguments = new Bundle();
		arguments.putSerializable("WebImage", info);
		arguments.putSerializable("rule", rule);
		setArguments(arguments);
	}
	/**
	 * Used by the framework when it re-creates the fragment; onCreate reads image and rule back.
	 */
	public NetworkImageFragment() {
		handler = new ImageListHandler();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (image == null) {
			image = (WebImage) getArguments().getSerializable("WebImage");
			rule = (Rule) getArguments().getSerializable("rule");
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layout = inflater.inflate(R.layout.list_image_childlist_fragment, container, false);
		this.context = getActivity();
		imageListView = (RecyclerView) layout.findViewById(R.id.listImageChildListFragment_RecyclerView);
		swipeRefreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.listImageChildListFragment_SwipeRefreshLayout);
		
		imageListView.setLayoutManager(new GridLayoutManager(context, 3));
		swipeRefreshLayout.setColorSchemeResources(App.getSwipeRefreshColors());
		// The spinner scales in, moving from -100 px to 50 px from the top.
		swipeRefreshLayout.setProgressViewOffset(true, -100, 50);
		swipeRefreshLayout.setOnRefreshListener(new RefreshListener());
		loadList();
		
		System.out.println(ObjectUtil.toString(image));
		return layout;
	}
	private void loadList() {
		// Only ImageListHandler clears the indicator, when a list or an error arrives.
		swipeRefreshLayout.setRefreshing(true);
		if (image.isGroup()) {
			loadDirectory();
		} else {
			// Not a group: posts the list already held in infoList instead of fetching; the first
			// time, a list of this image alone.
			if (infoList == null) {
				infoList = new ArrayList<WebImage>();
				infoList.add(image);
			}
			Message msg = Message.obtain();
			msg.obj = infoList;
			handler.sendMessage(msg);
		}
	}
	class ImageListHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			// A failed fetch sends its IOException: the spinner stops, the error shows as in the
			// gallery, and the grid keeps what it had.
			if (message.obj instanceof IOException) {
				swipeRefreshLayout.setRefreshing(false);
				// The view may already be gone when a late error arrives.
				if (getView() != null)
					Snackbar.make(getView(), "连接失败：" + message.obj, Snackbar.LENGTH_LONG).show();
				return;
			}
			// Each message replaces the list and builds a new adapter, so a refresh rebuilds the
			// grid.
			infoList = (List<WebImage>) message.obj;
			imageListAdapter = new NetworkImageAdapter(context, infoList);
			imageListAdapter.setOnClickItemListener(onClickItemListener);
			imageListView.setAdapter(imageListAdapter);
			if (swipeRefreshLayout != null &&
				swipeRefreshLayout.isRefreshing()) {
				swipeRefreshLayout.setRefreshing(false);
			}
		}
	}
	class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {

		@Override
		public void onRefresh() {
			loadList();
		}
	}
	private void loadDirectory() {
		new Thread(new LoadDirectoryRunnable()).start();
	}
	class LoadDirectoryRunnable implements Runnable {	
		@Override
		public void run() {
			try {
				DocumentParser html = MoeCatCrawler.getParserFromUrl(image.getGroupUrl(), 10000, rule);
				List<WebImage> list = (List<WebImage>) html.parseGroup(WebImage.class);
				// onDestroyView sets handler to null, so a fetch that finishes after that drops
				// its result. The field is read once, as the UI thread may clear it at any time.
				Handler handler = NetworkImageFragment.this.handler;
				if (handler != null) {
					Message msg = Message.obtain();
					msg.obj = list;
					handler.sendMessage(msg);
				}
			} catch (IOException e) {
				// Logged and sent, so that ImageListHandler shows it.
				e.printStackTrace();
				Handler handler = NetworkImageFragment.this.handler;
				if (handler != null)
					Message.obtain(handler, 0, e).sendToTarget();
			}
		}
		
	}
	  class ItemClickListener implements OnClickItemListener {
		@Override
		public boolean onClickItem(View view, @SuppressWarnings("rawtypes") List infoList, int position) {
			Intent intent = new Intent(context, ImageViewerActivity.class);
			intent.putExtra("info_list", (Serializable) NetworkImageFragment.this.infoList);
			intent.putExtra("index", position);
			intent.putExtra("rule", NetworkImageFragment.this.rule);
			ActivityUtil.startActivityToScaleUpAnimation(NetworkImageFragment.this.context, view, intent);
			return true;
		}
    }
	@Override
	public void onDestroyView() {
		// Tells any running LoadDirectoryRunnable to drop its result.
		handler = null;
		super.onDestroyView();
	}
}
