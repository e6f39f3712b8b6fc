/*
 * Shows a video site inside MainActivity: the view puts up a toolbar with a drawer toggle, then
 * loadContent fills the child frame with a NetworkVideoGroupFragment for the current site. The
 * constructor and replectContent both store the site in the static field first, and loadContent
 * then reads it. The rule of that home page is kept statically for other screens.
 */
package com.fenlalio.moefragmentex.drawer.networkanimesmodule;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlalio.moefragmentex.MainActivity;
import com.fenlalio.moefragmentex.R;
import com.fenlalio.moefragmentex.core.rule.Rule;
import com.fenlalio.moefragmentex.core.rule.Site;
import com.fenlalio.moefragmentex.drawer.networkanimesmodule.videolist.NetworkVideoGroupFragment;

/**
 * The video counterpart of NetImageViewerFragment: a toolbar and a content frame holding the
 * selected site's NetworkVideoGroupFragment. site and currentRule are static, as in the gallery, so
 * NetworkVideoListActivity reads the rule of the site shown last.
 */
public class NetVideoViewerFragment extends Fragment {
	private static Site site;
	private static Rule currentRule;

	/**
	 * Sets the shared site before onCreateView, whose loadContent call reads it.
	 */
	public NetVideoViewerFragment(Site site) {
		NetVideoViewerFragment.site = site;
	}

	public static Rule getCurrentRule() {
		return currentRule;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.content_network_gallery_fragment, null);
		Toolbar toolbar = (Toolbar) layout.findViewById(R.id.main_Toolbar);
		toolbar.setTitle("网络动画");
		MainActivity mainActivity = (MainActivity) getActivity();
		mainActivity.setSupportActionBar(toolbar);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(mainActivity, mainActivity.getDrawerLayout(), toolbar, 0, 0);
		// The toolbar is new on each created view, so the drawer's listener is swapped to this
		// toggle.
		mainActivity.getDrawerLayout().setDrawerListener(toggle);
		toggle.syncState();
		loadContent();
		return layout;
	}

	/**
	 * Switches site in place: only the child frame is replaced, not this fragment.
	 */
	public void replectContent(Site site) {
		NetVideoViewerFragment.site = site;
		loadContent();
	}

	/**
	 * Video sites are listed from their home page only.
	 */
	private void loadContent() {
		// Set before commit, which runs later, so currentRule already matches when the new list
		// fragment is created.
		currentRule = site.getHomePage().getRule();
		getChildFragmentManager().beginTransaction()
				.replace(R.id.contentNetworkAlertFragment_FrameLayout, new NetworkVideoGroupFragment(site))
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
				.commit();
	}

	/**
	 * The replace transaction also commits later, so onCreateView runs after this returns.
	 */
	public static NetVideoViewerFragment create(FragmentManager fragmentManager, int containerViewId, Site site) {
		NetVideoViewerFragment fragment = new NetVideoViewerFragment(site);
		fragmentManager.beginTransaction().replace(containerViewId, fragment).commit();
		return fragment;
	}
}
