/*
 * Opens a screen for one WebVideo passed in the "videogroup_info" intent extra. The toolbar shows
 * the video's title and its preview image. A NetworkVideoFragment, built from that video and
 * NetVideoViewerFragment.getCurrentRule(), fills the content frame. If the extra is missing, the
 * activity shows a toast and backs out. finish adds a fade transition.
 */
package com.fenlalio.moefragmentex.drawer.networkanimesmodule.videochildlist;

import adrt.ADRTLogCatReader;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fenlalio.moefragmentex.R;
import com.fenlalio.moefragmentex.app.App;
import com.fenlalio.moefragmentex.drawer.networkanimesmodule.NetVideoViewerFragment;
import com.fenlalio.moefragmentex.type.WebVideo;
import com.fenlalio.moefragmentex.utils.ToastUtil;

public class NetworkVideoListActivity extends FragmentActivity 
{
    private Toolbar toolbar;
    private ImageView toolbarScrollImageView;
    private WebVideo info;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_video_childlist_viewer);
        info = (WebVideo) getIntent().getSerializableExtra("videogroup_info");
        if (info == null){
            ToastUtil.makeText(this, "无可加载数据", Toast.LENGTH_SHORT).show();
            // The activity leaves without building the toolbar or the fragment. This matters
            // because initToolbar reads info's title and preview URL and must only run once info
            // is set.
            onBackPressed();
        } else {
            initToolbar();
            // replace swaps out whatever fragment is already in the frame, including one the
            // framework restored on re-creation, so the frame holds a single fragment for this
            // video.
            getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.activityNetworkVideoChildListViewerContent_FrameLayout, 
                         new NetworkVideoFragment(info, NetVideoViewerFragment.getCurrentRule()))
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                .commit();
        }
    }

    private void initToolbar(){
        toolbar = (Toolbar) findViewById(R.id.activityNetworkVideoChildListViewer_Toolbar);
        toolbar.setTitle(info.getTitle());
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_left_white));
        toolbar.setNavigationOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    onBackPressed();
                }
            });
        toolbarScrollImageView = (ImageView) findViewById(R.id.activityNetworkVideoChildListViewerScroll_ImageView);
        // ALL keeps both the downloaded source and the cropped result on disk for the toolbar
        // image.
        Glide.with(App.getContext())
            .load(info.getPreviewUrl())
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .centerCrop()
            .into(toolbarScrollImageView);
    }
    
    @Override
    public void finish()
    {
        super.finish();
        // Called right after super.finish so it sets the exit animation: the screen underneath
        // fades in while this one fades out.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

}
