/*
 * Lists sites for the right drawer from the base adapter's own list, highlighting the row at
 * selectPos. Unselected sites with a non-empty state are tinted deep purple, while the selected
 * row always uses the highlight colors. Taps go through ItemClickListener, and checked() reuses it
 * for selection in code. Both paths repaint the old and new rows and pass the position on to the
 * listener set by addOnItemClickListener.
 */
package com.fenlalio.moefragmentex.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fenlalio.moefragmentex.R;
import com.fenlalio.moefragmentex.app.App;
import com.fenlalio.moefragmentex.core.rule.Site;
import com.fenlalio.moefragmentex.libraries.adapter.BaseAdapter;
import com.fenlalio.moefragmentex.libraries.adapter.BaseViewHolder;
import com.fenlalio.moefragmentex.utils.TextUtil;

import java.util.List;

public class DrawerRightListAdapter extends BaseAdapter
{
    private Context context;
    private OnItemClickListener onItemClickListener;
    /**
     * -1 means nothing is selected.
     */
    private int selectPos = -1;
    private OnItemClickListener localItemClickListener = new ItemClickListener();

    public DrawerRightListAdapter(Context context, List<Site> siteList)
    {
        super(context, siteList, R.layout.item_list_right_drawer_layout);
        this.context = context;
        this.setOnItemClickListener(localItemClickListener);
    }

    public void addOnItemClickListener(OnItemClickListener onItemClickListener)
    {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    protected void convert(Context context, BaseViewHolder holder, Object bean)
    {
        int pos = holder.getAdapterPosition();
        // The bound item supplies the state, while the name is read from getList() at the adapter
        // position.
        Site site = (Site) bean;
        TextView titleTV = (TextView) holder.getView(R.id.itemListSimple_TextView);
        if (pos == selectPos)
        {
            titleTV.setBackgroundColor(context.getResources().getColor(R.color.color_grey_200));
            titleTV.setTextColor(context.getResources().getColor(R.color.primary));
        }
        else
        {
            titleTV.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
            titleTV.setTextColor(context.getResources().getColor(R.color.black));

            // Only unselected rows are tinted, so a selected site's state color stays hidden until
            // another row is picked.
            if (!TextUtil.isEmpty(site.getState()))
            {
                titleTV.setTextColor(context.getResources().getColor(R.color.color_deep_purple_500));
            }
        }
        titleTV.setTypeface(App.getFontFace());
        titleTV.setText(((Site) getList().get(pos)).getName());
    }

    @Override
    public int getItemCount()
    {
        return getList().size();
    }
    public void checked(int pos)
    {
        // Positions at or past the end are ignored, e.g. checked(3) on a three-item list does
        // nothing.
        if(pos < getList().size())
        {
            // The old row is repainted too, before selectPos moves on.
            notifyItemChanged(selectPos);
            selectPos = pos;
            notifyItemChanged(pos);
            // Forwards a null view after repainting, so the outer listener sees v == null for
            // selections made in code.
            localItemClickListener.onItemClick(null, pos);
        }
    }
    /**
     * Holds the row root and its title view, found by the same id that convert uses.
     */
    static class ViewHolder extends RecyclerView.ViewHolder
    {
        View layout;
        TextView siteTitle_TextV;

        public ViewHolder(View itemView)
        {
            super(itemView);
            layout = itemView;
            siteTitle_TextV = (TextView) itemView.findViewById(R.id.itemListSimple_TextView);
        }
    }

    class ItemLongClickListener implements View.OnLongClickListener
    {

        @Override
        public boolean onLongClick(View view)
        {
            if (onItemClickListener != null)
            {
                // Expects the view's tag to hold an Integer position; passes the current selection
                // and the pressed position to onLongClickItem.
                int pos = (Integer) view.getTag();
                onItemClickListener.onLongClickItem(view, selectPos, pos);
            }
            // Always consumes the long press, even when no listener is set.
            return true;
        }
    }

    class ItemClickListener implements OnItemClickListener
    {

        @Override
        public void onItemClick(View v, int pos)
        {
            notifyItemChanged(selectPos);
            notifyItemChanged(pos);
            selectPos = pos;
            if (onItemClickListener != null) onItemClickListener.onItemClick(v, pos);
        }

    }
}
