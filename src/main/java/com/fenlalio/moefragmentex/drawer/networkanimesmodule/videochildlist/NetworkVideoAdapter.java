/*
 * Shows a list of WebVideo items as grid cells, each with its title in the app font and a preview
 * image loaded by Glide. onCreateViewHolder inflates a cell, gives it a click handler and caches
 * its child views in a ViewHolder. onBindViewHolder fills the cell and stores its position in the
 * view's tag. A click hands the view, the whole list and that stored position to the listener
 * given through setOnClickItemListener.
 */
package com.fenlalio.moefragmentex.drawer.networkanimesmodule.videochildlist;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fenlalio.moefragmentex.R;
import com.fenlalio.moefragmentex.app.App;
import com.fenlalio.moefragmentex.interfaces.OnClickItemListener;
import com.fenlalio.moefragmentex.type.WebVideo;

import java.util.List;

/**
 * 网络视频列表Adapter
 */
public class NetworkVideoAdapter extends RecyclerView.Adapter<NetworkVideoAdapter.ViewHolder>
{
    private Context context;

    /**
     * Held as given, not copied: getItemCount and onBindViewHolder read this list directly, so its
     * current size and contents are what the grid shows.
     */
    private List<WebVideo> infoList;
    /**
     * Read by every cell's click handler with no null check, so it must be set before the first
     * click on any cell.
     */
    private OnClickItemListener onClickItemListener;

    public NetworkVideoAdapter(Context context, List<WebVideo> infoList)
    {
        this.context = context;
        this.infoList = infoList;
    }

    public void setOnClickItemListener(OnClickItemListener onClickItemListener){
        this.onClickItemListener = onClickItemListener;
    }

    public OnClickItemListener getOnClickItemListener(){
        return onClickItemListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(context).inflate(R.layout.item_list_image_grid_layout,
                                                         parent,
                                                         false);
        // The handler is made once per created view, not once per bind. Because views are recycled
        // across positions, it reads the position from the tag rather than capturing one here.
        view.setOnClickListener(new View.OnClickListener()  {
                                    @Override
                                    public void onClick(final View v) {
                                        // 条目位置保存在 tag 中
                                        onClickItemListener.onClickItem(v, infoList, (Integer) v.getTag());
                                    }
                                }
                );
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position)
    {
        // Refreshed on every bind so the click handler reports the row the view shows now; for
        // example, a view created for position 0 and later rebound to position 7 reports 7.
        holder.itemView .setTag(new Integer(position));
        WebVideo video = infoList.get(position);
        holder.title_TextV.setText(video.getTitle());
        holder.title_TextV.setTypeface(App.getFontFace());
        // 加载预览图
        if (!TextUtils.isEmpty(video.getPreviewUrl())) {
            // The placeholder shows while loading and the off icon shows if the load fails; RESULT
            // caches the center-cropped output on disk.
            Glide.with(App.getContext())
                 .load(video.getPreviewUrl())
                 .diskCacheStrategy(DiskCacheStrategy.RESULT)
                 .placeholder(R.drawable.ic_image_filter_white)
                 .error(R.drawable.ic_image_off_white)
                 .animate(R.anim.anim_narrow)
                 .centerCrop()
                 .into(holder.image_ImageV);
        } else {
            // A recycled view would keep the previous item's preview.
            Glide.clear(holder.image_ImageV);
            holder.image_ImageV.setImageResource(R.drawable.ic_image_off_white);
        }
    }

    @Override
    public int getItemCount()
    {
        return infoList.size();
    }

    static
    class ViewHolder extends RecyclerView.ViewHolder
    {
        View itemView;
        ImageView image_ImageV;
        TextView title_TextV;

        public ViewHolder(View itemView)
        {
            super(itemView);
            this.itemView = itemView;
            // Looked up once per view, so later binds reuse these references instead of searching
            // the layout again.
            this.image_ImageV = (ImageView) itemView.findViewById(R.id.netImageViewerItemImage_ImageView);
            this.title_TextV = (TextView) itemView.findViewById(R.id.netImageViewerItemId_TextView);
        }
    }
}
