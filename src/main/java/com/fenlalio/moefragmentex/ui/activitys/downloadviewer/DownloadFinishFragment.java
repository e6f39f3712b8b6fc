/*
 * Lists finished downloads in the second download tab. The list is read from a serialized file
 * when the fragment is constructed. It grows when the downloading fragment reports a finish
 * through the listener, and it is written back in full after each addition. The adapter is given
 * this same list, so items added before or after the view exists both appear.
 */
package com.fenlalio.moefragmentex.ui.activitys.downloadviewer;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.fenlalio.moefragmentex.R;
import com.fenlalio.moefragmentex.app.App;
import com.fenlalio.moefragmentex.app.Const;
import com.fenlalio.moefragmentex.libraries.adapter.BaseAdapter;
import com.fenlalio.moefragmentex.libraries.adapter.BaseViewHolder;
import com.fenlalio.moefragmentex.ui.fragments.TabFragment;
import com.fenlalio.moefragmentex.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * class DownloadFinishFragment
 * 下载完成界面
 */
public class DownloadFinishFragment extends TabFragment {
	// 下载完成列表保存位置
	public static final String DOWNLOAD_FINISH_INFO_PATH = Const.APP_DATA_DIRECTORY + "/download_finish.inf";
	private RecyclerView listView;
	private BaseAdapter adapter;
	/**
	 * Field initializers run in order before any constructor body, so tasks is loaded and the
	 * listener below exists when the constructor registers it.
	 */
	private List<DownloadData> tasks = readDownloadList();
	private DownloadFragment.OnDownloadFinishListener onDownloadFinishListener = new DownloadFragment.OnDownloadFinishListener() {
		@Override
		public void onFinish(DownloadData downloadInfo) {
			// 下载完成，添加到显示列表中
			tasks.add(downloadInfo);
			// Before onCreateView the adapter is null; the item is still kept in tasks and shown
			// once the adapter is built over that list.
			if (adapter != null)
				adapter.notifyItemInserted(tasks.size() - 1);
			// Rewrites the whole list each time, so after a successful write the file matches
			// tasks.
			writeDownloadList((ArrayList<DownloadData>)tasks);
		}
	};

	/**
	 * For the framework, which re-creates the fragment with the activity; onCreate then listens
	 * to the restored downloading tab.
	 */
	public DownloadFinishFragment() {
		super();
	}
	
	/**
	 * 构造
	 * 需要传入下载界面的Fragment对象
	 * 从而监听下载完成的文件
	 * @param downloadFragment
	 */
	public DownloadFinishFragment(DownloadFragment downloadFragment) {
		super();
		// Registers the listener so that finishes from this downloading fragment land in tasks.
		downloadFragment.setOnDownloadFinishListener(onDownloadFinishListener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only a fragment the framework re-created has saved state.
		if (savedInstanceState != null) {
			// Finds the restored DownloadFragment among the manager's fragments and re-attaches
			// the listener to it.
			for (Fragment fragment : getFragmentManager().getFragments()) {
				if (fragment instanceof DownloadFragment)
					((DownloadFragment) fragment).setOnDownloadFinishListener(onDownloadFinishListener);
			}
		}
	}

	@Override
	protected void onCreateView(View view) {
		this.bindView(view);
		// The adapter is given tasks, the same list the listener appends to.
		adapter = new DownloadFinishAdapter(this.getContext(), tasks);
		listView.setAdapter(adapter);
		listView.setLayoutManager(new LinearLayoutManager(getContext()));
	}
	
	private void bindView(View view) {
		listView = (RecyclerView)view.findViewById(R.id.pageDownloadFinishFragment_RecyclerView);
	}

	/**
	 * 读取已完成的下载列表
	 * @return List<DownloadData>
	 */
	@SuppressWarnings("unchecked")
	private List<DownloadData> readDownloadList() {
		// A read failure or a null result yields an empty list, so callers never get null.
		List<DownloadData> infoList = null;
		try {
			infoList = (List<DownloadData>)FileUtil.readSerializable(DOWNLOAD_FINISH_INFO_PATH);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return infoList == null ? new ArrayList<DownloadData>():infoList;
	}
	/**
	 * 写已完成的下载列表
	 * @param list 已完成的下载列表
	 * @return 是否写入成功
	 */
	private boolean writeDownloadList(ArrayList<DownloadData> list) {
		// An IOException is swallowed and reported only through the false return.
		boolean isSuccess = false;
		try {
			FileUtil.writeSerializable(DOWNLOAD_FINISH_INFO_PATH, list);
			isSuccess = true;
		} catch (IOException e) { }
		return isSuccess;
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.page_download_finish_fragment;
	}

	@Override
	public CharSequence getTabTitle() {
		return "已完成";
	}


	/**
	 * class DownloadFinishAdapter
	 * 已完成任务列表适配器
	 *
	 */
	public static class DownloadFinishAdapter extends BaseAdapter {
		public DownloadFinishAdapter(Context context, List<DownloadData> downloadDatas) {
			super(context, downloadDatas, R.layout.item_list_download_finish_layout);
		}

		/**
		 * Shows the file name, then either the size of the file at the task's path or a red
		 * deleted notice when no file is there.
		 */
		protected void convert(Context context, BaseViewHolder holder, DownloadData data) {
			File file = new File(data.getInfo().getPath());
			holder.setText(R.id.itemListDownloadFinishLayoutTitle_TextView, data.getFileName());
			if(file != null && file.exists()) {
				holder.setText(R.id.itemListDownloadFinishLayoutDatetime_TextView, FileUtil.formatFileSizeToString(file.length()));
			} else {
				holder.setText(R.id.itemListDownloadFinishLayoutDatetime_TextView, "文件已被删除");
				holder.setTextColor(R.id.itemListDownloadFinishLayoutDatetime_TextView, context.getResources().getColor(android.R.color.holo_red_light));
			}
			ImageView coverImageView = (ImageView) holder.getView(R.id.itemListDownloadFinishLayoutCover_ImageView);
			// Glide is tied to the application object rather than the item's context, and the
			// generic image icon shows while loading and on error.
			Glide.with(App.getApp())
			.load(data.getCoverUrl())
			.placeholder(R.drawable.ic_image)
			.error(R.drawable.ic_image)
			.centerCrop()
			.into(coverImageView);
		}
		@Override
		protected void convert(Context context, BaseViewHolder holder, Object object) {
			// Overrides the base Object hook and forwards to the typed overload by casting.
			this.convert(context, holder, (DownloadData)object);
		}
	}
}
