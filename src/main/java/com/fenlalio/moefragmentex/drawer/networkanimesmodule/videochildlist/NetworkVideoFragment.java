package com.fenlalio.moefragmentex.drawer.networkanimesmodule.videochildlist;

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
import com.fenlalio.moefragmentex.type.WebVideo;
import com.fenlalio.moefragmentex.ui.activitys.videoplayer.VideoPlayerActivity;
import com.fenlalio.moefragmentex.utils.ActivityUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the children of a WebVideo. A group is fetched and parsed on a background thread. A single
 * video is shown as a one-item list.
 */
public class NetworkVideoFragment extends Fragment
{
    private View layout;
    private SwipeRefreshLayout swipeRefreshLayout;
	private RecyclerView videoListView;
	private NetworkVideoAdapter videoListAdapter;
    private List<WebVideo> infoList;
    private Context context;
	private Handler handler;
    private Rule rule;
    private WebVideo video;
    
    /**
     * The video and rule are kept in the arguments too, for the framework's re-creation.
     */
    public NetworkVideoFragment(WebVideo video, Rule rule){
        this();
        this.video = video;
        this.rule = rule;
        Bundle arguments = new Bundle();
        arguments.putSerializable("video", video);
        arguments.putSerializable("rule", rule);
        setArguments(arguments);
    }

    /**
     * Used by the framework when it re-creates the fragment; onCreate reads video and rule back.
     */
    public NetworkVideoFragment(){
        // Handler() binds to the looper of the constructing thread. The activity creates this
        // fragment in onCreate, and the framework re-creates it there too, so messages run on the
        // main thread.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg)
            {
                // A failed fetch sends its IOException: the spinner stops, the error shows as in
                // the gallery, and the grid keeps what it had.
                if (msg.obj instanceof IOException) {
                    swipeRefreshLayout.setRefreshing(false);
                    // The view may already be gone when a late error arrives.
                    if (getView() != null)
                        Snackbar.make(getView(), "连接失败：" + msg.obj, Snackbar.LENGTH_LONG).show();
                    return;
                }
                // Each delivered list replaces the adapter wholesale, with no merging into the
                // previous list.
                infoList = (List<WebVideo>) msg.obj;
                videoListAdapter = new NetworkVideoAdapter(context, infoList);
                videoListAdapter.setOnClickItemListener(onClickItemListener);
                videoListView.setAdapter(videoListAdapter);

                // This stops the spinner started by pull-to-refresh or by loadDirectory.
                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) 
                    swipeRefreshLayout.setRefreshing(false);
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (video == null) {
            video = (WebVideo) getArguments().getSerializable("video");
            rule = (Rule) getArguments().getSerializable("rule");
        }
    }
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        layout = inflater.inflate(R.layout.list_video_childlist_fragment, container, false);
        context = getActivity();
		videoListView = (RecyclerView)layout.findViewById(R.id.listVideoChildListFragment_RecyclerView);
		swipeRefreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.listVideoChildListFragment_SwipeRefreshLayout);
		// Items are shown in a three-column grid.
		videoListView.setLayoutManager(new GridLayoutManager(context, 3));
        swipeRefreshLayout.setColorSchemeResources(App.getSwipeRefreshColors());
        // The spinner starts 100 px above the top, rests 50 px down, and scales as it appears.
        swipeRefreshLayout.setProgressViewOffset(true, -100, 50);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
                @Override
                public void onRefresh()
                {
                    loadList();
                }
            });
        // The load runs every time the view is created.
        loadList();
        return layout;
    }
    
    private void loadList(){
        // 如果是组
        if (video.isGroup()) {
            // 加载组数据
           loadDirectory();
        } else {
            // 加载单一数据
            if (infoList == null) {
                // The one-item list is built only once. Later refreshes re-post this same list.
                infoList = new ArrayList<WebVideo>();
                infoList.add(video);
            }
            // This goes through the handler so the adapter is set up in one place. sendMessage
            // queues the message, so it runs after onCreateView returns and videoListView is
            // assigned.
            Message msg = Message.obtain();
            msg.obj = infoList;
            handler.sendMessage(msg);
        }
    }
    
    private OnClickItemListener onClickItemListener = new OnClickItemListener(){

        @Override
        public boolean onClickItem(View view, List list, int position)
        {
            Intent intent = new Intent(context, VideoPlayerActivity.class);
            // The player receives the file URL of the clicked item under the key "video_url".
            intent.putExtra("video_url", ((WebVideo)list.get(position)).getFileUrl());
            ActivityUtil.startActivityToScaleUpAnimation(context, view, intent);
            return true;
        }
        
    };

    // 载入目录
    private void loadDirectory()
    {
        // The spinner is turned on here and is cleared only by handleMessage, when a list or an
        // error arrives.
        swipeRefreshLayout.setRefreshing(true);
        new Thread(new Runnable(){

                @Override
                public void run()
                {
                    try {
                        DocumentParser parser = MoeCatCrawler.getParserFromUrl(video.getGroupUrl(), 10000, rule);
						// parseGroup builds WebVideo instances from the page at the group URL
						// using the current rule.
						List list = parser.parseGroup(WebVideo.class);
                        // After onDestroyView sets handler to null, parsed results are dropped
                        // instead of delivered. The field is read once, as the UI thread may
                        // clear it at any time.
                        Handler handler = NetworkVideoFragment.this.handler;
                        if (handler != null)
                        {
                            Message msg = Message.obtain();
                            msg.obj = list;
                            handler.sendMessage(msg);
                        }
                    }
                    catch (IOException e)
                    {
                        // Logged and sent, so that handleMessage shows it.
                        e.printStackTrace();
                        Handler handler = NetworkVideoFragment.this.handler;
                        if (handler != null)
                            Message.obtain(handler, 0, e).sendToTarget();
                    }
                }
            }).start();
    }

    @Override
    public void onDestroyView()
    {
        // This is cleared so background loads finishing after the view is gone skip delivery.
        handler = null;
        super.onDestroyView();
    }

}
