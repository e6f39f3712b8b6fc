/*
 * Drawer page that lists the collected tags, one row per tag with its site name. onCreateView
 * makes the toolbar the host activity's action bar, hooks the drawer toggle to it and fills the
 * list from CollectionsLabelHolder once; nothing here notifies the adapter of later changes.
 */
package com.fenlalio.moefragmentex.drawer.collectionsmodule;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlalio.moefragmentex.MainActivity;
import com.fenlalio.moefragmentex.R;
import com.fenlalio.moefragmentex.dataholder.CollectionsLabelHolder;
import com.fenlalio.moefragmentex.libraries.adapter.BaseAdapter;
import com.fenlalio.moefragmentex.libraries.adapter.BaseViewHolder;
import com.fenlalio.moefragmentex.type.Label;

/**
 * Lists the collected tags, each with the site it was collected from.
 */
public class CollectionsFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.content_collections_fragment, container, false);
		Toolbar toolbar = (Toolbar) layout.findViewById(R.id.contentCollectionsFragment_Toolbar);
		toolbar.setTitle("收藏");
		// The host activity must be MainActivity; its options menu and drawer toggle go on this toolbar.
		MainActivity mainActivity = (MainActivity) getActivity();
		mainActivity.setSupportActionBar(toolbar);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(mainActivity, mainActivity.getDrawerLayout(), toolbar, 0, 0);
		// Replaces the drawer listener set before, so the toggle of the page created last drives
		// the indicator.
		mainActivity.getDrawerLayout().setDrawerListener(toggle);
		// Matches the indicator to whether the drawer is open right now.
		toggle.syncState();
		RecyclerView labelListView = (RecyclerView) layout.findViewById(R.id.contentCollectionsFragment_RecyclerView);
		labelListView.setLayoutManager(new LinearLayoutManager(getContext()));
		labelListView.setAdapter(new LabelAdapter(getContext()));
		return layout;
	}

	static class LabelAdapter extends BaseAdapter<Label> {
		LabelAdapter(Context context) {
			// BaseAdapter keeps the label list as given, without a copy.
			super(context, CollectionsLabelHolder.getInstance().getAllLabels(), R.layout.item_list_collections_label_layout);
		}

		@Override
		protected void convert(Context context, BaseViewHolder holder, Label label) {
			// Each label fills two text views of the row: its tag and the name of its site.
			holder.setText(R.id.itemListCollectionsLabelLayoutTag_TextView, label.getTag());
			holder.setText(R.id.itemListCollectionsLabelLayoutSite_TextView, label.getSiteName());
		}
	}
}
