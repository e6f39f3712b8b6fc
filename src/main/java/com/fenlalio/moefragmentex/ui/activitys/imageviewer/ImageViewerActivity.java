package com.fenlalio.moefragmentex.ui.activitys.imageviewer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.fenlalio.moefragmentex.R;
import com.fenlalio.moefragmentex.core.rule.Rule;
import com.fenlalio.moefragmentex.type.WebImage;

import java.util.List;

/**
 * Pages through the images of "info_list" (a Serializable List of WebImage), starting at "index".
 * Every page gets the "rule" of the list. The info button shows the current page's tags.
 */
public class ImageViewerActivity extends AppCompatActivity
{
	private List<WebImage> infoList;
	private Rule rule;
	private ImageViewPageFragment currentPage;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_viewer);
		infoList = (List<WebImage>) getIntent().getSerializableExtra("info_list");
		rule = (Rule) getIntent().getSerializableExtra("rule");
		ViewPager viewPager = (ViewPager) findViewById(R.id.activityImageViewer_ViewPager);
		viewPager.setAdapter(new ImagePagerAdapter());
		viewPager.setCurrentItem(getIntent().getIntExtra("index", 0));
		findViewById(R.id.activityImageViewerInfo_ImageButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					if (currentPage != null)
						currentPage.showImageInfo();
				}
			});
	}

	class ImagePagerAdapter extends FragmentStatePagerAdapter
	{
		ImagePagerAdapter()
		{
			super(getSupportFragmentManager());
		}

		@Override
		public Fragment getItem(int position)
		{
			return new ImageViewPageFragment(infoList.get(position), rule);
		}

		@Override
		public int getCount()
		{
			return infoList.size();
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object)
		{
			super.setPrimaryItem(container, position, object);
			// The page on screen, the one the info button works on
			currentPage = (ImageViewPageFragment) object;
		}
	}
}
