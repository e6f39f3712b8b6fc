/*
 * Shows one site's videos in a three-column grid and fetches them page by page on a background
 * thread. loadResource starts a ListLoader with the current page number unless one is already
 * running. The loader runs the crawler for that page and posts the result or the exception to the
 * handler. The handler clears the loading indicators, frees the loader slot and appends any items
 * to the adapter. The first page is requested when the activity is created; later pages are
 * requested both by scrolling to the bottom and by pull-to-refresh, so a refresh appends the next
 * page rather than reloading.
 */
package com.fenlalio.moefragmentex.drawer.networkanimesmodule.videolist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.fenlalio.moefragmentex.R;
import com.fenlalio.moefragmentex.app.App;
import com.fenlalio.moefragmentex.core.MoeCatCrawler;
import com.fenlalio.moefragmentex.core.rule.Site;
import com.fenlalio.moefragmentex.drawer.networkanimesmodule.videochildlist.NetworkVideoListActivity;
import com.fenlalio.moefragmentex.interfaces.OnClickItemListener;
import com.fenlalio.moefragmentex.type.WebVideo;
import com.fenlalio.moefragmentex.ui.activitys.videoplayer.VideoPlayerActivity;
import com.fenlalio.moefragmentex.utils.ActivityUtil;
import com.fenlalio.moefragmentex.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 */
public class NetworkVideoGroupFragment extends Fragment {
    public static final int TIMEOUT = 0;
    public static final int HTTP_TIMEOUT = 1;
    public static final int HTTP_OK = 0;
    public static final int HTTP_ERROR = -1;

    private RecyclerView videoListView;
    private NetworkVideoGroupAdapter videoListAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private List<WebVideo> videoGroupList;
    private ListLoader listLoader;
    private Snackbar loadSnackbar = null;
    private View layout;
    private Context context;
    /**
     * Next page to request, starting at 0. It is advanced only by a successful result, so a failed
     * page is requested again on the next load.
     */
    private int pageCode = 0;
    private Site site;


    /**
     * Runs every loader result on the thread that created the fragment. Both load indicators are
     * cleared first, whatever the outcome, and the slot for the next load is freed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            listLoader = null;
            // 消除加载提示
            if (loadSnackbar != null) loadSnackbar.dismiss();
            if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(false);
            switch (msg.what){
                case HTTP_OK: // 成功
                    // Advanced even when the result is null or empty, so after page 0 returns the
                    // next call asks for page 1, whatever page 0 held.
                    pageCode++;
                    if (msg.obj == null )Snackbar.make(layout,"获取数据为空", Snackbar.LENGTH_SHORT).show();
                    // A List is appended at the end of the grid; a payload that is neither null
                    // nor a List is ignored.
                    if (msg.obj instanceof List){
                        List list = (List) msg.obj;
                        if (list.size() > 0) videoListAdapter.addList(list);
                        else Snackbar.make(layout,"已没有更多数据咯", Snackbar.LENGTH_SHORT).show();
                    }
                    break;
                case HTTP_TIMEOUT: // 链接超时
                    if (getView() != null)
                        Snackbar.make(getView(),"链接超时", Snackbar.LENGTH_SHORT).show();
                    break;
                case HTTP_ERROR:
                    if (getView() != null)
                        Snackbar.make(getView(),"网络链接异常", Snackbar.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // This fires repeatedly while at the bottom. loadResource ignores calls while a loader
            // runs, and the snackbar is built once and shown again each time. Offline, loadResource
            // shows its retry bar and starts nothing, so no loading bar covers it.
            if (App.isSlideToBottom(recyclerView)) {
                loadResource();
                if (listLoader == null) return;
                if (loadSnackbar == null) {
                    loadSnackbar = Snackbar.make(layout,"主人,正在加载,耐心等待的说", Snackbar.LENGTH_INDEFINITE)
                            .setAction("取消", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // This only flags the loader thread. If its result still
                                    // arrives, it is handled as usual and dismisses this bar.
                                    if (listLoader != null && !listLoader.isInterrupted()) listLoader.interrupt();
                                    ToastUtil.makeText(context,"加载已取消", Toast.LENGTH_SHORT).show();
                                }
                            });
                }
                loadSnackbar.show();
            }
        }
    };

    /**
     * The site arrives through the constructor. videoGroupList is created here rather than in
     * onCreateView, so each new adapter built for a recreated view is handed the same, already
     * filled list.
     */
    public NetworkVideoGroupFragment(Site site) {
        this.site = site;
        videoGroupList = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout params are not taken from the container.
        layout = inflater.inflate(R.layout.list_video_list_fragment, null);
        context = getActivity();
        swipeRefreshLayout = layout.findViewById(R.id.listVideoListFragment_SwipeRefreshLayout);
        videoListView = layout.findViewById(R.id.listVideoListFragment_RecyclerView);
        videoListView.setLayoutManager(new GridLayoutManager(context, 3));
        videoListAdapter = new NetworkVideoGroupAdapter(context, videoGroupList);
        videoListView.setAdapter(videoListAdapter);
        videoListView.addOnScrollListener(onScrollListener);
        videoListAdapter.setOnClickItemListener(new OnClickItemListener() {
            @Override
            public boolean onClickItem(View view, List list, int pos) {
                // pos comes from the cell tag. list is the adapter's list, which here is
                // videoGroupList itself, because the adapter was built on it and addList only
                // appends.
                WebVideo videoInfo = videoGroupList.get(pos);
                // Groups open a child list with the whole WebVideo as the extra; single videos
                // open the player with only the file URL.
                if (videoInfo.isGroup()) {
                    Intent intent = new Intent(context, NetworkVideoListActivity.class);
                    intent.putExtra("videogroup_info", (WebVideo) list.get(pos));
                    ActivityUtil.startActivityToScaleUpAnimation(NetworkVideoGroupFragment.this.context, view, intent);
                }
                else {
                    Intent intent = new Intent(context, VideoPlayerActivity.class);
                    intent.putExtra("video_url", videoGroupList.get(pos).getFileUrl());
                    ActivityUtil.startActivityToScaleUpAnimation(NetworkVideoGroupFragment.this.context, view, intent);
                }
                return true;
            }
        });

        swipeRefreshLayout.setColorSchemeResources(App.getSwipeRefreshColors());
        // Scales the spinner in and moves it from 100 px above the top to 50 px below.
        swipeRefreshLayout.setProgressViewOffset(true, -100, 50);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadResource();
            }
        });
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The spinner is shown before the first load so the handler can clear it when page 0
        // returns.
        swipeRefreshLayout.setRefreshing(true);
        loadResource();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A loader created after this gets a null handler and, because of the check in run, sends
        // nothing.
        handler = null;
        // Interrupting only sets the thread's flag; run does not check the flag itself.
        if (listLoader != null && !listLoader.isInterrupted()) listLoader.interrupt();
    }

    public void loadResource() {
        if (App.isNetworkConnected(context)) {
            // pageCode is copied now. It changes only when an HTTP_OK message is handled. Calls are
            // ignored while a loader is still running; the handler clears listLoader.
            if (listLoader == null) {
                listLoader = new ListLoader(handler, site, pageCode);
                listLoader.start();
            }
        }
        else{
            // Offline, nothing is started and this bar stays until acted on. Its action starts a
            // loader directly if the network is back, or else calls loadResource again, which
            // shows a fresh bar.
            Snackbar.make(layout,"请检查网络链接是否存在", Snackbar.LENGTH_INDEFINITE)
                    .setAction("重新加载", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (App.isNetworkConnected(context)) {
                                listLoader = new ListLoader(handler, site, pageCode);
                                listLoader.start();
                            } else {
                                loadResource();
                            }
                        }
                    }).show();
        }
    }

    /**
     * Static, so it has no implicit reference to the fragment and works only with the handler,
     * site and page number passed in.
     */
    public static class ListLoader extends Thread{
        private Handler handler;
        private Site site;
        private int pageCode;

        public ListLoader(Handler handler, Site site, int pageCode){
            this.handler = handler;
            this.site = site;
            this.pageCode = pageCode;
        }
        @Override
        public void run() {
            // The message is sent in finally, so, whenever a handler was given, the handler hears
            // of success and failure alike.
            Message msg = Message.obtain();
            try {
                msg.what = HTTP_OK;
                // The crawler is set up for this site and page with a 10000 timeout. parseHome's
                // result becomes the payload, and the handler appends it only if it is a List.
                msg.obj = MoeCatCrawler.builder(site)
                        .param(pageCode)
                        .timeout(10000)
                        .parse()
                        .parseHome(WebVideo.class);
            } catch (Exception e) {
                // Every exception lands here and is reported as HTTP_TIMEOUT, with the exception
                // as the payload.
                msg.what = HTTP_TIMEOUT;
                msg.obj = e;
            } finally {
                if (handler != null) handler.sendMessage(msg);
            }
        }
    }
}
