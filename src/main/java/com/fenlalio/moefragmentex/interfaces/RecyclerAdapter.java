/*
 * Abstract RecyclerView adapter base that holds click and long-click listener fields and makes
 * subclasses implement bindListener. Its default bind does nothing, create returns null, and the
 * count is zero, so a subclass that overrides none of them shows no items.
 */
package com.fenlalio.moefragmentex.interfaces;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public abstract class RecyclerAdapter extends RecyclerView.Adapter {

    private OnLongClickItemListener onLongClickItemListener;
    private OnClickItemListener onClickItemListener;

    public abstract void bindListener(View v, List data);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public int getItemCount() {
        return 0;
    }
}
