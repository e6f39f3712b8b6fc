package com.fenlalio.moefragmentex.ui.activitys.downloadviewer;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.fenlalio.moefragmentex.R;
import com.fenlalio.moefragmentex.dataholder.DownloadHolder;
import com.fenlalio.moefragmentex.libraries.adapter.BaseAdapter;
import com.fenlalio.moefragmentex.libraries.adapter.BaseViewHolder;
import com.fenlalio.moefragmentex.ui.fragments.TabFragment;
import com.fenlalio.moefragmentex.utils.FileUtil;

import java.util.List;

/**
 * class DownloadFragment
 * 下载中界面：列出正在下载的任务和进度
 */
public class DownloadFragment extends TabFragment implements DownloadHolder.OnDownloadListener {
	private RecyclerView listView;
	private BaseAdapter adapter;
	private OnDownloadFinishListener onDownloadFinishListener;

	/**
	 * Listens from construction on, so the finished tab built right after it misses nothing.
	 */
	public DownloadFragment() {
		super();
		DownloadHolder.getInstance().setOnDownloadListener(this);
	}

	@Override
	protected void onCreateView(View view) {
		// Listens again: when the framework restores this fragment, the activity builds a new one
		// after it, which took the holder's listener.
		DownloadHolder.getInstance().setOnDownloadListener(this);
		listView = (RecyclerView) view.findViewById(R.id.pageDownloadFragment_RecyclerView);
		// The adapter shows the holder's own list, which changes only on the UI thread.
		adapter = new DownloadAdapter(this.getContext(), DownloadHolder.getInstance().getDownloadList());
		listView.setAdapter(adapter);
		listView.setLayoutManager(new LinearLayoutManager(getContext()));
	}

	@Override
	public void onDestroy() {
		// From now on the holder records finished downloads by itself.
		DownloadHolder.getInstance().removeOnDownloadListener(this);
		super.onDestroy();
	}

	public void setOnDownloadFinishListener(OnDownloadFinishListener listener) {
		this.onDownloadFinishListener = listener;
	}

	@Override
	public void onChange(DownloadData data) {
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	@Override
	public void onFinish(DownloadData data) {
		onChange(data);
		if (onDownloadFinishListener != null)
			onDownloadFinishListener.onFinish(data);
	}

	@Override
	public int getLayoutId() {
		return R.layout.page_download_fragment;
	}

	@Override
	public CharSequence getTabTitle() {
		return "下载中";
	}

	public interface OnDownloadFinishListener {
		void onFinish(DownloadData data);
	}

	/**
	 * class DownloadAdapter
	 * 下载中任务列表适配器
	 */
	public static class DownloadAdapter extends BaseAdapter {
		public DownloadAdapter(Context context, List<DownloadData> downloadDatas) {
			super(context, downloadDatas, R.layout.item_list_download_layout);
		}

		protected void convert(Context context, BaseViewHolder holder, DownloadData data) {
			String title = data.getFileName() != null ? data.getFileName() : data.getInfo().getUrl();
			holder.setText(R.id.itemListDownloadLayoutTitle_TextView, title);
			ProgressBar progressBar = (ProgressBar) holder.getView(R.id.itemListDownloadLayout_ProgressBar);
			long total = data.getTotalLength(), now = data.getFinishedLength();
			// Without a length from the server only the bytes received are shown.
			progressBar.setIndeterminate(total <= 0);
			if (total > 0) {
				progressBar.setProgress((int) (100 * now / total));
				holder.setText(R.id.itemListDownloadLayoutProgress_TextView,
					FileUtil.formatFileSizeToString(now) + " / " + FileUtil.formatFileSizeToString(total));
			} else {
				holder.setText(R.id.itemListDownloadLayoutProgress_TextView, FileUtil.formatFileSizeToString(now));
			}
		}

		@Override
		protected void convert(Context context, BaseViewHolder holder, Object object) {
			this.convert(context, holder, (DownloadData) object);
		}
	}
}
