/*
 * Feeds a RecyclerView grid of WebImage entries: each cell shows a title in the app font and a
 * preview that Glide loads with browser-like headers. A click reports the list and the cell's
 * position to a listener set from outside. The position travels as the item view's tag and is
 * rewritten on every bind, so the one click listener made per cell reports the right position
 * after recycling.
 */
package com.fenlalio.moefragmentex.drawer.networkgallerymodule.imagechildlist;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.fenlalio.moefragmentex.R;
import com.fenlalio.moefragmentex.app.App;
import com.fenlalio.moefragmentex.drawer.networkgallerymodule.NetImageViewerFragment;
import com.fenlalio.moefragmentex.interfaces.OnClickItemListener;
import com.fenlalio.moefragmentex.type.WebImage;

import java.util.List;

public class NetworkImageAdapter extends RecyclerView.Adapter<NetworkImageAdapter.ViewHolder> {
	/**
	 * Holds the caller's list itself; getItemCount and clicks read it as it stands.
	 */
	private List<WebImage> imageList;
	private Context context;
	private OnClickItemListener onClickItemListener;

	public NetworkImageAdapter(Context context, List<WebImage> list) {
		this.context = context;
		this.imageList = list;
	}

	/**
	 * Must be set before any cell is clicked, because ItemViewClickListener calls it without a
	 * check.
	 */
	public void setOnClickItemListener(OnClickItemListener listener) {
		this.onClickItemListener = listener;
	}

	public OnClickItemListener getOnClickItemListener() {
		return onClickItemListener;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View layout = LayoutInflater.from(context).inflate(R.layout.item_list_image_grid_layout, parent, false);
		layout.setOnClickListener(new ItemViewClickListener());
		return new ViewHolder(layout);		
	}

	@Override
	public void onBindViewHolder(ViewHolder vh, int position) {
		// Re-tagged on each bind so that a recycled view reports its new position.
		vh.itemView.setTag(new Integer(position));
		WebImage info = imageList.get(position);
		vh.title_TextV.setText(info.getTitle());		
		vh.title_TextV.setTypeface(App.getFontFace());	
		System.out.println(info);
		// With no preview URL no load starts, and the image view shows the "image off" icon, not
		// what a recycled view showed before.
		if (info.getPreviewUrl() != null) {
			// The Referer comes from NetImageViewerFragment's static current rule, so a rule must
			// be set before any cell is bound.
			GlideUrl url = new GlideUrl(info.getPreviewUrl(), new LazyHeaders.Builder()
																  .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 5.1; zh-CN) AppleWebKit/535.12 (KHTML, like Gecko) Chrome/22.0.1229.79 Safari/535.12")
																  .addHeader("Referer", NetImageViewerFragment.getCurrentRule().getHomeUrl()).build());
			// RESULT caches the transformed image on disk; the placeholder shows while loading and
			// the image-off icon on failure.
			Glide.with(App.getContext()).load(url)
				    .diskCacheStrategy(DiskCacheStrategy.RESULT)
				    .placeholder(R.drawable.ic_image_filter_white)
				    .error(R.drawable.ic_image_off_white)
				    .animate(R.anim.anim_narrow)
				    .centerCrop()
				    .into(vh.image_ImageV);
		} else {
			// Clearing cancels any load still pending for the recycled view's previous item, so it
			// cannot overwrite the icon later.
			Glide.clear(vh.image_ImageV);
			vh.image_ImageV.setImageResource(R.drawable.ic_image_off_white);
		}
	}

	@Override
	public int getItemCount() {
		return imageList.size();
	}

	
    class ItemViewClickListener implements View.OnClickListener {
    	@Override
    	public void onClick(View view) {
    		// Unboxes the tag written in onBindViewHolder.
    		onClickItemListener.onClickItem(view, imageList, (Integer) view.getTag());
    	}
    }

	/**
	 * Looks up the two child views once per cell so that binds don't search again.
	 */
	static class ViewHolder extends RecyclerView.ViewHolder {
		View itemView;
		ImageView image_ImageV;
		TextView title_TextV;
		public ViewHolder(View itemView) {
			super(itemView);
			this.itemView = itemView;
			image_ImageV = (ImageView) itemView.findViewById(R.id.netImageViewerItemImage_ImageView);	
			title_TextV = (TextView) itemView.findViewById(R.id.netImageViewerItemId_TextView);
		}
	}
}
