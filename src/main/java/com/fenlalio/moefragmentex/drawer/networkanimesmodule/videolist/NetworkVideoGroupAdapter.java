/*
 * Binds a list of WebVideo entries to grid cells, each showing a title in the app font and a
 * preview image loaded by Glide. The list is held by reference, so items appended through addList
 * are seen by whoever else holds it. Each cell's root view carries its adapter position as a tag,
 * written at bind time. The click listener, set once when the cell is created, reads that tag and
 * passes the whole list and the position to the registered OnClickItemListener.
 */
package com.fenlalio.moefragmentex.drawer.networkanimesmodule.videolist;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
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

public class NetworkVideoGroupAdapter extends RecyclerView.Adapter<NetworkVideoGroupAdapter.ViewHolder> {
    /**
     * Held by reference, not copied; addList appends to this same object and getItemCount reads
     * its size.
     */
    private List<WebVideo> infoList;
    private Context context;

    private OnClickItemListener onClickItemListener;

    public NetworkVideoGroupAdapter(Context context, List<WebVideo> infoList) {
        this.context = context;
        this.infoList = infoList;
    }

    public void setInfoList(List<WebVideo> infoList) {
        this.infoList = infoList;
    }

    public List<WebVideo> getInfoList() {
        return infoList;
    }

    public void setOnClickItemListener(OnClickItemListener onClickItemListener) {
        this.onClickItemListener = onClickItemListener;
    }

    public OnClickItemListener getOnClickItemListener() {
        return onClickItemListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View layout = LayoutInflater.from(context).inflate(R.layout.item_list_image_grid_layout, parent, false);
        // The listener is attached once per created cell and is kept across rebinding, so it
        // cannot capture a position; it reads the tag that onBindViewHolder last wrote instead.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener registered, clicks are ignored.
                if (onClickItemListener != null) onClickItemListener.onClickItem(view, infoList, (int) view.getTag());
            }
        });
        return new ViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The tag goes on the cell's root view, which is the view that receives the click, so this
        // is the position the click handler reads.
        holder.layout.setTag(new Integer(position));
        WebVideo video = infoList.get(position);
        holder.title_TextV.setText(video.getTitle());
        holder.title_TextV.setTypeface(App.getFontFace());
        // When there is no preview URL, no load is started and the image view is left as it was.
        if (video.getPreviewUrl() != null){
            Glide.with(App.getContext())
                    .load(video.getPreviewUrl())
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .placeholder(R.drawable.ic_image_filter_white)
                    .error(R.drawable.ic_image_off_white)
                    .animate(R.anim.anim_narrow)
                    .centerCrop()
                    .into(holder.image_ImageV);
        }
    }

    @Override
    public int getItemCount() {
        return infoList.size();
    }

    public void addList(List<WebVideo> list){
        // The inserted range starts at the old size: with 12 items and 6 appended, positions 12 to
        // 17 are reported as inserted.
        int start = infoList.size();
        infoList.addAll(list);
        this.notifyItemRangeInserted(start, list.size());
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        View layout = null;
        ImageView image_ImageV = null;
        TextView title_TextV = null;

        public ViewHolder(View itemView) {
            super(itemView);
            this.layout = itemView;
            image_ImageV = itemView.findViewById(R.id.netImageViewerItemImage_ImageView);
            title_TextV = itemView.findViewById(R.id.netImageViewerItemId_TextView);
        }
    }

}
