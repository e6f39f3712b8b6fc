/*
 * Shows a list of WebImage entries as grid items, each with its title in the app font and a
 * preview picture that Glide loads with a User-Agent header and a Referer header. onBindViewHolder
 * stores each row's position as the item view's tag. The one click listener set in
 * onCreateViewHolder reads that tag back and reports the tapped index together with the whole
 * list. addList appends to the held list and notifies only the inserted range.
 */
package com.fenlalio.moefragmentex.drawer.networkgallerymodule.imagelist;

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

public class NetworkImageGroupAdapter extends RecyclerView.Adapter<NetworkImageGroupAdapter.ViewHolder> {
    /**
     * Held by reference rather than copied, so addList grows the caller's list object as well.
     */
    private List<WebImage> imageList;
    private Context context;
    /**
     * May stay null, in which case item taps are ignored.
     */
    private OnClickItemListener onClickItemListener;
    
    public NetworkImageGroupAdapter(Context context, List<WebImage> imageList) {
    	this.context = context;
        this.imageList = imageList;
    }
    
    /**
     * Only swaps the reference and makes no notify call, so rows already shown stay as they were
     * until something else notifies the adapter.
     */
    public void setImageList(List<WebImage> imageList) {
    	this.imageList = imageList;
    }
    public List<WebImage> getImageList() {
    	return this.imageList;
    }
    public void setOnClickItemListener(OnClickItemListener onClickItemListener) {
    	this.onClickItemListener = onClickItemListener;
    }
    public OnClickItemListener getOnClickItemListener() {
    	return this.onClickItemListener;
    }
    
    /**
     * Looks up the child views once per inflated layout so that binding a recycled view skips
     * findViewById.
     */
    static class  ViewHolder extends RecyclerView.ViewHolder {
    	View layout = null;
        ImageView image_ImageV = null;
        TextView title_TextV = null;
        
        public ViewHolder(View layout) {
            super(layout);
            this.layout = layout;
            image_ImageV = (ImageView) layout.findViewById(R.id.netImageViewerItemImage_ImageView);
            title_TextV = (TextView) layout.findViewById(R.id.netImageViewerItemId_TextView);
        }
    }
    

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    	// attachToRoot is false because the RecyclerView attaches the item view itself.
    	View layout = LayoutInflater.from(context).inflate(R.layout.item_list_image_grid_layout, parent, false);
    	// The listener is created once per inflated view but reads the position from the tag on
    	// each tap. A view first bound at position 3 and later rebound at position 17 therefore
    	// reports 17.
    	layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onClickItemListener!=null)
					onClickItemListener.onClickItem(v, imageList, (Integer)v.getTag());
			}
		});
    	return new ViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
    	holder.layout.setTag(Integer.valueOf(position));
        WebImage item = imageList.get(position);
    	holder.title_TextV.setText(item.getTitle());
    	holder.title_TextV.setTypeface(App.getFontFace());
    	// Without a preview URL, no image load is started for this holder, and it shows the "image
    	// off" icon, not what a recycled view showed before.
    	if (item.getPreviewUrl()!=null) {
			// The Referer is read from the current rule on every bind, so a rule change applies to
			// later loads.
			GlideUrl url = new GlideUrl(item.getPreviewUrl(), new LazyHeaders.Builder()
					.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 5.1; zh-CN) AppleWebKit/535.12 (KHTML, like Gecko) Chrome/22.0.1229.79 Safari/535.12")
					.addHeader("Referer", NetImageViewerFragment.getCurrentRule().getHomeUrl())
					.build());

			if (url != null) {
				// Loads through the application context, so the request is not tied to an
				// activity's lifecycle; RESULT caches the transformed image on disk.
				Glide.with(App.getContext())
						.load(url)
						.diskCacheStrategy(DiskCacheStrategy.RESULT)
						.placeholder(R.drawable.ic_image_filter)
						.error(R.drawable.ic_image_off)
						.centerCrop()
						.into(holder.image_ImageV);
			}
			else
				holder.image_ImageV.setImageResource(R.drawable.ic_image_off);
    	}
    	else {
    		// Cancels any load still pending for this recycled view, so a late result for an
    		// earlier row cannot replace the icon.
    		Glide.clear(holder.image_ImageV);
    		holder.image_ImageV.setImageResource(R.drawable.ic_image_off);
    	}
    }

    @Override
    public int getItemCount() {
        return imageList.size();
    }
    
    /**
     * With 20 items held and 10 added, start is 20 and the call notifies the range 20 to 29.
     */
    public void addList(List<WebImage> list) {
    	int start = imageList.size();
    	imageList.addAll(list);
		notifyItemRangeInserted(start, list.size());
    }


}
