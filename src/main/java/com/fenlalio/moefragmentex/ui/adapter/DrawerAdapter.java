/*
 * Lists sites for a drawer, one row per entry of siteList, with at most one row highlighted at
 * selectPos. Taps reach ItemClickListener through the base adapter, and checked() makes a
 * selection in code through the same listener. Both paths repaint the old and new rows and forward
 * the position to the listener given to addOnItemClickListener. Rows take their names from
 * siteList, which setSiteList can swap, while the base adapter keeps the list passed to the
 * constructor.
 */
package com.fenlalio.moefragmentex.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.fenlalio.moefragmentex.R;
import com.fenlalio.moefragmentex.app.App;
import com.fenlalio.moefragmentex.core.rule.Site;
import com.fenlalio.moefragmentex.libraries.adapter.BaseAdapter;
import com.fenlalio.moefragmentex.libraries.adapter.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

public class DrawerAdapter extends BaseAdapter
{
    private OnItemClickListener onItemClickListener;
    private List<Site> siteList;
    /**
     * -1 means no row is selected.
     */
    private int selectPos = -1;
    private OnItemClickListener localItemClickListener = new ItemClickListener();
    private Context context;

    public void addOnItemClickListener(OnItemClickListener onItemClickListener)
    {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    protected void convert(Context context, BaseViewHolder holder, Object bean)
    {
        // The bound item is ignored; the name comes from siteList at the holder's position.
        final int pos = holder.getAdapterPosition();
        TextView titleTextView = (TextView) holder.getView(R.id.itemListSimple_TextView);
        if (pos == selectPos)
        {
            titleTextView.setBackgroundColor(context.getResources().getColor(R.color.color_grey_200));
            titleTextView.setTextColor(context.getResources().getColor(R.color.primary));
        }
        else
        {
            titleTextView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
            titleTextView.setTextColor(context.getResources().getColor(R.color.black));
        }
        titleTextView.setTypeface(App.getFontFace());
        titleTextView.setText(siteList.get(pos).getName());
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position)
    {
        // Tags the row container with its position before the base class binds it.
        holder.getContainer().setTag(Integer.valueOf(position));
        super.onBindViewHolder(holder, position);
    }

    public DrawerAdapter(Context context, List<Site> list)
    {
        super(context, list, R.layout.item_list_right_drawer_layout);
        this.context = context;
        this.siteList = list;
        this.setOnItemClickListener(localItemClickListener);
    }

    public void setSiteList(List<Site> siteList)
    {
        // Null becomes an empty list so getItemCount returns 0; the rows are not refreshed here.
        if (siteList == null) this.siteList = new ArrayList<>();
        else this.siteList = siteList;
    }

    @Override
    public int getItemCount()
    {
        return siteList.size();
    }

    public void checked(int pos)
    {
        // The old row is repainted too, before selectPos moves on.
        notifyItemChanged(selectPos);
        selectPos = pos;
        notifyItemChanged(pos);
        // Going through the listener repaints the row again and forwards a null view, so the outer
        // listener must handle v == null. From selectPos 2, checked(5) repaints rows 2 and 5 and
        // reports (null, 5).
        localItemClickListener.onItemClick(null, pos);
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
