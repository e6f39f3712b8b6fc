/*
 * Shows the settings screen: it sets up a toolbar whose back arrow acts like the back key, then
 * places a MainPreference into the layout's frame. Leaving by either path plays a fade animation.
 */
package com.fenlalio.moefragmentex.ui.activitys.preference;

import adrt.ADRTLogCatReader;

import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.fenlalio.moefragmentex.R;

public class PreferenceActivity extends FragmentActivity{
	private Toolbar toolbar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preference);
		// setStatusBarColor exists only from Lollipop, so older devices keep the theme's status
		// bar colour.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			getWindow().setStatusBarColor(getResources().getColor(R.color.primary));
		initToolbar();
		// MainPreference is a framework PreferenceFragment, so it must go through
		// getFragmentManager rather than the support manager this FragmentActivity also offers.
		getFragmentManager().beginTransaction()
			.replace(R.id.activityPreference_FrameLayout, new MainPreference())
			.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
			.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
			.commit();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after the superclass has finished the activity, so the fade replaces the default
		// exit animation.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * 初始化Toolbar
	 */
	private void initToolbar() {
		toolbar = (Toolbar) findViewById(R.id.layoutActionbar_Toolbar);
		toolbar.setTitleTextColor(Color.WHITE);
		toolbar.setTitle("首选项");
		toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_left_white));
		toolbar.setNavigationOnClickListener(new NavigationClickListener());
	}

	class NavigationClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Sends the toolbar arrow through onBackPressed so it also gets the fade animation.
			onBackPressed();
		}
	}

}
