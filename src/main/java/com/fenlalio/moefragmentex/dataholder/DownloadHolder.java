package com.fenlalio.moefragmentex.dataholder;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fenlalio.moefragmentex.download.DownloadTask;
import com.fenlalio.moefragmentex.ui.activitys.downloadviewer.DownloadData;
import com.fenlalio.moefragmentex.ui.activitys.downloadviewer.DownloadFinishFragment;
import com.fenlalio.moefragmentex.utils.FileUtil;
import com.fenlalio.moefragmentex.utils.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * class DownloadHolder
 * 下载管理：下载在应用自己的进程里运行，由线程池执行。
 * The running list and the listener are only touched on the UI thread; the download threads
 * report through the handler.
 */
public class DownloadHolder {
	private static final int MSG_PROGRESS = 1;
	private static final int MSG_FINISH = 2;
	private static final int MSG_ERROR = 3;
	private static DownloadHolder holder;
	private final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Handler handler = new DownloadHandler();
	private final List<DownloadData> downloadList = new ArrayList<DownloadData>();
	private final DownloadBinder binder = new DownloadBinder();
	private OnDownloadListener listener;

	/**
	 * Downloads run in this process, so binding only creates the holder when the app starts.
	 */
	public static void bind(Context context) {
		getInstance();
	}

	public static DownloadHolder getInstance() {
		if (holder == null) {
			holder = new DownloadHolder();
		}
		return holder;
	}

	public DownloadBinder getBinder() {
		return binder;
	}

	/**
	 * The running downloads, in start order. A download leaves the list when it ends.
	 */
	public List<DownloadData> getDownloadList() {
		return downloadList;
	}

	public void setOnDownloadListener(OnDownloadListener listener) {
		this.listener = listener;
	}

	public void removeOnDownloadListener(OnDownloadListener listener) {
		if (this.listener == listener)
			this.listener = null;
	}

	public class DownloadBinder {
		public void start(DownloadData data) {
			File file = new File(data.getInfo().getPath());
			// A folder (VideoPlayerActivity hands one) gets the data's file name, else the URL's.
			if (file.isDirectory() || file.getName().indexOf('.') < 0) {
				String name = data.getFileName();
				if (name == null)
					name = Uri.parse(data.getInfo().getUrl()).getLastPathSegment();
				if (name == null)
					name = String.valueOf(data.getInfo().getUrl().hashCode());
				data.getInfo().setPath(new File(file, name).getAbsolutePath());
			}
			downloadList.add(data);
			executor.execute(new DownloadRunnable(data));
			if (listener != null)
				listener.onChange(data);
		}
	}

	class DownloadRunnable implements Runnable, DownloadTask.OnProgressListener {
		private final DownloadData data;
		private long notifyTime;

		DownloadRunnable(DownloadData data) {
			this.data = data;
		}

		@Override
		public void run() {
			try {
				data.download(this);
				handler.obtainMessage(MSG_FINISH, data).sendToTarget();
			} catch (IOException e) {
				handler.obtainMessage(MSG_ERROR, data).sendToTarget();
			}
		}

		@Override
		public void onProgress(DownloadTask task) {
			// At most about three list updates a second per download.
			long now = System.currentTimeMillis();
			if (now - notifyTime >= 300) {
				notifyTime = now;
				handler.obtainMessage(MSG_PROGRESS, data).sendToTarget();
			}
		}
	}

	class DownloadHandler extends Handler {
		DownloadHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			DownloadData data = (DownloadData) msg.obj;
			switch (msg.what) {
				case MSG_FINISH:
					downloadList.remove(data);
					// Recorded here, so a download that ends while no screen listens still reaches
					// the finished list.
					saveFinished(data);
					if (listener != null)
						listener.onFinish(data);
					break;
				case MSG_ERROR:
					downloadList.remove(data);
					ToastUtil.showText("下载失败：" + new File(data.getInfo().getPath()).getName());
					if (listener != null)
						listener.onChange(data);
					break;
				default:
					if (listener != null)
						listener.onChange(data);
					break;
			}
		}
	}

	/**
	 * Appends to the file DownloadFinishFragment reads, in the same format it writes.
	 */
	@SuppressWarnings("unchecked")
	private void saveFinished(DownloadData data) {
		ArrayList<DownloadData> list = null;
		try {
			list = (ArrayList<DownloadData>) FileUtil.readSerializable(DownloadFinishFragment.DOWNLOAD_FINISH_INFO_PATH);
		} catch (Exception e) { }
		if (list == null)
			list = new ArrayList<DownloadData>();
		list.add(data);
		try {
			FileUtil.writeSerializable(DownloadFinishFragment.DOWNLOAD_FINISH_INFO_PATH, list);
		} catch (IOException e) { }
	}

	/**
	 * Called on the UI thread.
	 */
	public interface OnDownloadListener {
		// A download was added, progressed or failed.
		void onChange(DownloadData data);

		void onFinish(DownloadData data);
	}
}
