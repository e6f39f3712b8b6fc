package com.fenlalio.moefragmentex.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A page of a tabbed ViewPager: inflates getLayoutId(), then hands the view to onCreateView(View).
 * getTabTitle() is the tab's text.
 */
public abstract class TabFragment extends Fragment {
	private View container;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		container = inflater.inflate(getLayoutId(), parent, false);
		onCreateView(container);
		return container;
	}

	/**
	 * Called with the inflated layout, before it is returned to the system.
	 */
	protected abstract void onCreateView(View container);

	public abstract int getLayoutId();

	public abstract CharSequence getTabTitle();

	public View getContainer() {
		return container;
	}
}
