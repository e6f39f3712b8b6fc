/*
 * Shows the images inside one WebImage group. It reads the entry from the "WebImage" intent extra,
 * titles the toolbar with it, loads its preview into the header image, and places a
 * NetworkImageFragment built from that entry and NetImageViewerFragment's current static rule.
 * Without the extra, it shows a toast and goes back at once. Leaving through finish, including
 * from the navigation arrow, uses a fade.
 */
package com.fenlalio.moefragmentex.drawer.networkgallerymodule.imagechildlist;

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
import com.fenlalio.moefragmentex.drawer.networkgallerymodule.NetImageViewerFragment;
import com.fenlalio.moefragmentex.type.WebImage;
import com.fenlalio.moefragmentex.utils.ToastUtil;

public class NetworkImageListActivity extends FragmentActivity {
	private Toolbar toolbar;
	private ImageView toolbarScrollImageView;
    private WebImage info;
          	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this,"com.aide.ui");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_network_image_childlist_viewer);
		info = (WebImage) getIntent().getSerializableExtra("WebImage");
		// A missing extra skips initToolbar and the fragment, so info is never dereferenced.
		if (info == null) {
			ToastUtil.makeText(this, "无可加载数据", Toast.LENGTH_SHORT).show();
			onBackPressed();
		} else {
			initToolbar();
			// The rule is read at this moment, so the child list uses whichever rule the gallery
			// set last.
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.activityNetworkImageChildListViewer_FrameLayout, 
							new NetworkImageFragment(info, NetImageViewerFragment.getCurrentRule()))
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
					.commit();
		}
	}
	private void initToolbar() {
		toolbar = (Toolbar) findViewById(R.id.activityNetworkImageChildListViewer_Toolbar);

		toolbar.setTitle(info.getTitle());
		toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_left_white));
		toolbar.setNavigationOnClickListener(new NavigationClickListener());
		
		toolbarScrollImageView = (ImageView) findViewById(R.id.activityNetworkImageChildListViewerScroll_ImageView);
		// DiskCacheStrategy.ALL caches both the downloaded source and the cropped result.
		Glide.with(App.getContext()).load(info.getPreviewUrl()).diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().into(toolbarScrollImageView);
	}
	@Override
	public void finish() {
		super.finish();
		// Called after super.finish so that the platform fades replace the default exit animation.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	class NavigationClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {	
			onBackPressed(); 
		}	
	}
}
