/*
 * Shows one web image in a zoomable page, fetching it over HTTP on a background task and offering
 * to save it or browse its tags. onCreateView either calls loadPreview directly or first asks
 * DocumentParser to fill in the image. In that case ParseListener posts the result to the handler,
 * which calls loadPreview on the handler's thread. loadPreview takes the bitmap from
 * BitmapCacheHolder or starts ImageLoadTask, which keeps the raw bytes in bitmapCacheBytes so the
 * download dialog can write them straight to disk. onDestroyView cancels the task, puts the shown
 * bitmap into the cache under bitmapUrl and drops the bytes.
 */
package com.fenlalio.moefragmentex.ui.activitys.imageviewer;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlalio.moefragmentex.MainActivity;
import com.fenlalio.moefragmentex.R;
import com.fenlalio.moefragmentex.app.App;
import com.fenlalio.moefragmentex.app.Const;
import com.fenlalio.moefragmentex.core.DocumentParser;
import com.fenlalio.moefragmentex.core.rule.Rule;
import com.fenlalio.moefragmentex.dataholder.BitmapCacheHolder;
import com.fenlalio.moefragmentex.dataholder.CollectionsLabelHolder;
import com.fenlalio.moefragmentex.dataholder.DownloadHolder;
import com.fenlalio.moefragmentex.type.Label;
import com.fenlalio.moefragmentex.type.Mappable;
import com.fenlalio.moefragmentex.type.WebImage;
import com.fenlalio.moefragmentex.ui.activitys.downloadviewer.DownloadData;
import com.fenlalio.moefragmentex.ui.view.PinchImageView;
import com.fenlalio.moefragmentex.utils.FileUtil;
import com.fenlalio.moefragmentex.utils.ToastUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Map;

import me.next.tagview.TagCloudView;

/**
 * The view fields below are assigned only in onCreateView, so the handler, the task callbacks and
 * the dialogs all expect the view to exist when they run.
 */
public class ImageViewPageFragment extends Fragment
{
	/**
	 * Set by the two-argument constructor or read back from the arguments in onCreate; replaced by
	 * the parse result in the handler.
	 */
	private WebImage image;
	private Rule rule;
	private Context context;
	private View layout;
	private ProgressBar loadProgress;
	private TextView loadProgressText;
	private PinchImageView pinchImageView;
	private Bitmap bitmap;
	private ImageLoadTask imageLoadTask;
	/**
	 * The URL chosen by the last loadPreview call; it is the cache key in onDestroyView and is
	 * compared with the chosen URL in the download dialog.
	 */
	private String bitmapUrl;
	/**
	 * Raw bytes of the last successful load, reused when saving the same URL; cleared in
	 * onDestroyView.
	 */
	private byte[] bitmapCacheBytes;
	
	/**
	 * The MSG_ codes travel from doInBackground to onPostExecute, while the HANDLE_MSG_ codes go
	 * to MessageHandler, so equal values in the two groups never meet.
	 */
	public static final int MSG_OK = 100;
	public static final int MSG_OOM = 101;
	public static final int MSG_ERROR = 102;
	public static final int HANDLE_MSG_LOAD_OK = 10;
	public static final int HANDLE_MSG_DOWNLOAD_ERROR = 100;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the fragment, which is
	 * how parser callbacks reach the views.
	 */
	private Handler handler = new MessageHandler();
	
	/**
	 * These labels are both the dialog item texts and the keys of the URL map in
	 * showDownloadDialog.
	 */
	private static final String TYPE_SIMPLE = "下载预览图";
	private static final String TYPE_COMPRESS = "下载压缩图";
	private static final String TYPE_FILE = "下载原画";

	/**
	 * For the framework, which re-creates the page with the activity; onCreate then reads the
	 * image and the rule back from the arguments.
	 */
	public ImageViewPageFragment()
	{
	}

	/**
	 * Also stores both objects in the arguments so that a copy re-created through the empty
	 * constructor can restore them.
	 */
	public ImageViewPageFragment(WebImage image, Rule rule)
	{
		this.image = image;
		this.rule = rule;
		Bundle args = new Bundle();
		args.putSerializable("image", image);
		args.putSerializable("rule", rule);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// image is null only when the empty constructor was used, so a fragment built with the
		// two-argument constructor keeps its own fields.
		if (image == null)
		{
			image = (WebImage) getArguments().getSerializable("image");
			rule = (Rule) getArguments().getSerializable("rule");
		}
	}

	public WebImage getImage()
	{
		return image;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		layout = inflater.inflate(R.layout.page_image_viewer_layout,container,false);
		context = getActivity();
		pinchImageView = (PinchImageView) layout.findViewById(R.id.pageImageViewerLayout_PinchImageView);
		loadProgress = (ProgressBar) layout.findViewById(R.id.pageImageViewerLayout_ProgressBar);
		loadProgressText = (TextView) layout.findViewById(R.id.pageImageViewerLayout_TextView);
		// The progress stays up until the handler gets HANDLE_MSG_LOAD_OK from ParseListener.
		if(image.hasExtends()){
			DocumentParser.parseItemExtends(rule, WebImage.class, image, new ParseListener());
			displayProgress("连接中");
		}else{
			loadPreview(true);
		}		
		pinchImageView.setOnLongClickListener(new LongClickListener());
		return layout;
	}
	
	/**
	 * Runs on the handler's thread, so it may touch the views the parser callbacks cannot.
	 */
	class MessageHandler extends Handler{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case HANDLE_MSG_LOAD_OK:		
					hideProgress();
					// A null obj comes from ParseListener.onError: the progress is hidden but no
					// load starts.
					if (msg.obj != null)
					{
						image = (WebImage) msg.obj;
						loadPreview(true);
					}
					break;
				case HANDLE_MSG_DOWNLOAD_ERROR:
					if (msg.obj != null)
					{
						ToastUtil.makeText(msg.obj.toString(), Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					if (msg.obj != null)
					{
						ToastUtil.makeText(msg.obj.toString(), Toast.LENGTH_SHORT).show();
					}				
					break;
			}
		}
	}
	
	class ParseListener implements DocumentParser.OnParseSuccessListener {
		@Override
		public void onSuccess(Mappable mappable)
		{
			WebImage result = (WebImage) mappable;
			Message msg = Message.obtain();
			msg.what = HANDLE_MSG_LOAD_OK;
			msg.obj = result;
			handler.sendMessage(msg);
		}

		@Override
		public void onError()
		{
			// Posted like onSuccess: the progress is hidden and the failure shown.
			handler.sendEmptyMessage(HANDLE_MSG_LOAD_OK);
			handler.obtainMessage(HANDLE_MSG_DOWNLOAD_ERROR, "获取图片失败").sendToTarget();
		}
	}

	/**
	 * Picks the first non-null of simple, compress and file URL; with simple null and compress
	 * set, compress is used. Passing false skips the cache and always downloads.
	 */
	public void loadPreview(boolean fromCache)
	{
		if (image.getSimpleUrl() != null)
			this.bitmapUrl = image.getSimpleUrl();
		else if (image.getCompressUrl() != null)
			this.bitmapUrl = image.getCompressUrl();
		else if (image.getFileUrl() != null)
			this.bitmapUrl = image.getFileUrl();
		else
		{
			ToastUtil.makeText(context, "未获取到图片", Toast.LENGTH_SHORT).show();
			return;
		}
		if (bitmapUrl != null)
		{
			Bitmap cacheBitmap = BitmapCacheHolder.getInstance().get(bitmapUrl);
			// On a cache hit no task runs, so bitmapCacheBytes stays as it was and saving reuses
			// it only if it was filled earlier.
			if (fromCache && cacheBitmap != null)
			{
				bitmap = cacheBitmap;
				pinchImageView.setImageBitmap(bitmap);
			}
			else
			{
				imageLoadTask = new ImageLoadTask();
				imageLoadTask.execute(new String[]{bitmapUrl});
			}
		}
	}

	/**
	 * Returns a Message whose what is MSG_OK, MSG_OOM or MSG_ERROR, or null when cancelled or when
	 * the response is not 200.
	 */
	public class ImageLoadTask extends AsyncTask<String,Integer,Message>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			displayProgress("请求中");
		}

		@Override
		protected Message doInBackground(String[] urls)
		{
			HttpURLConnection conn = null;
			InputStream is = null;
			ByteArrayOutputStream out = null;
			Message msg = Message.obtain();
			try
			{
				// Opening the connection does not contact the server; the request is sent when the
				// response code is read.
				conn = getHttpURLConnection(urls[0]);
				if (isCancelled())
				{
					conn.disconnect();
					return null;
				}
				// Keep the raw bytes so the download dialog can save them without fetching again
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					is = conn.getInputStream();
					out = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int readLength = 0;
					int length = 0;
					int contentLen = conn.getContentLength();
					// Each chunk publishes the total length and the bytes read so far.
					while ((readLength = is.read(buffer)) != -1)
					{
						// Cancelling from onDestroyView is noticed between chunks; the streams are
						// closed and null is returned.
						if(isCancelled()) {
							conn.disconnect();
							is.close();
							out.close();
							cancel(true);
							return null;
						}
						out.write(buffer, 0, readLength);
						length += readLength;
						publishProgress(new Integer(contentLen), new Integer(length));
					}
					bitmapCacheBytes = out.toByteArray();
					// decodeByteArray gives null for bytes that are not an image, and
					// onPostExecute shows the failure toast for it.
					Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapCacheBytes, 0, bitmapCacheBytes.length);
					msg.what = MSG_OK;
					msg.obj = bitmap;
					return msg;
				}
			}
			catch (OutOfMemoryError e)
			{
				msg.what = MSG_OOM;
				return msg;
			}
			catch(IOException e){
				msg.what = MSG_ERROR;
				msg.obj = e;
				return msg;
			}
			finally
			{
				if (conn != null)
					conn.disconnect();
				try
				{
					if (is != null)
						is.close();
					if (out != null)
						out.close();
				}
				catch (IOException e)
				{ /* 没救了 Nothing To Do */ }
			}
			// Reached on a non-200 response, so onPostExecute returns without a message.
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer[] values)
		{
			super.onProgressUpdate(values);
			// With a known length of 2000000 and 500000 read, the text is 25.00%. When the length
			// is unknown the server gives -1, and the bytes read are shown as a size from
			// FileUtil.formatFileSize.
			float total = values[0].intValue(), now = values[1].intValue();
			if(total > 0)
				loadProgressText.setText(String.format("%.2f%%", new Float(100 * now / total))); 
			else {
				String[] s = FileUtil.formatFileSize((long) now);
				loadProgressText.setText(String.format("%.2f%s", Double.valueOf(s[0]), s[1]));
			}
		}
		
		@Override
		protected void onPostExecute(Message msg)
		{
			super.onPostExecute(msg);
			hideProgress();
			// A cancelled task only shows the cancelled toast and never touches the image.
			if (isCancelled())
			{
				ToastUtil.makeText(App.getContext(), "加载已取消", Toast.LENGTH_SHORT).show();
				return;
			}
			if (msg == null)
				return;
			switch (msg.what)
			{
				case MSG_OK:
					if(msg.obj == null){
						ToastUtil.makeText(App.getContext(), "获取图片失败", Toast.LENGTH_SHORT).show();
						return;
					}
					bitmap = (Bitmap) msg.obj;				
					AlphaAnimation anim = new AlphaAnimation(0f, 1f);
					anim.setDuration(1000);
					pinchImageView.setImageBitmap(bitmap);							
					pinchImageView.setAnimation(anim);
					anim.start();
					break;
				case MSG_OOM:
					ToastUtil.makeText(App.getContext(), "该图片过大，无法加载，请下载查看", Toast.LENGTH_SHORT).show();
					break;
				case MSG_ERROR:
					if (msg.obj != null)
					{
						// Timeouts and unknown hosts get their own texts; any other IOException
						// shows its toString.
						Exception e = (Exception)msg.obj;
						String errorText;
						if(e instanceof SocketTimeoutException)
							errorText = "连接超时，您可能需要VPN";
						else if(e instanceof UnknownHostException)
							errorText = "连接失败，无效的域名";
						else 
							errorText = "加载失败\n" + msg.obj.toString();
						ToastUtil.makeText(App.getContext(), errorText, Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Sends the rule's home URL as Referer with 10-second connect and read timeouts.
	 */
	private HttpURLConnection getHttpURLConnection(String urlString)
			throws ProtocolException, MalformedURLException, IOException
	{
		URL url = new URL(urlString);
		HttpURLConnection conn;
		conn = (HttpURLConnection) url.openConnection();
		conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 5.1; zh-CN) AppleWebKit/535.12 (KHTML, like Gecko) Chrome/22.0.1229.79 Safari/535.12");
		conn.addRequestProperty("Referer", rule.getHomeUrl());
		conn.addRequestProperty("Connection", "close");
		conn.setRequestMethod("GET");
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		return conn;
	}

	public void showDownloadDialog()
	{
		// Only non-empty URLs become items. The names array is built from this map and passed to
		// the listener, so the clicked index maps back to its URL.
		Map<String, String> items = new ArrayMap<>();
		if (!TextUtils.isEmpty(image.getSimpleUrl()))
			items.put(TYPE_SIMPLE, image.getSimpleUrl());
		if (!TextUtils.isEmpty(image.getCompressUrl()))
			items.put(TYPE_COMPRESS, image.getCompressUrl());
		if (!TextUtils.isEmpty(image.getFileUrl()))
			items.put(TYPE_FILE, image.getFileUrl());
		String[] names = items.keySet().toArray(new String[items.size()]);
		new AlertDialog.Builder(context)
				.setItems(names, new DownloadClickListener(items,names))
				.show();
		
	}
	
	class DownloadClickListener implements DialogInterface.OnClickListener {
		 private final Map<String, String> urls;
		 private final String[] keys;

		DownloadClickListener(Map<String, String> items,String[] names){
			urls = items;
			keys = names;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// which indexes the same names array the dialog was built from.
			String downloadUrl = urls.get(keys[which]);
			String downloadName = image.getDownloadFileName(downloadUrl);
			File file = new File(Const.IMAGE_DOWNLOAD_DIRECTORY, downloadName);
			// 检查下载的url是否是预览大图，是则复用缓存bytes
			if (downloadUrl.equals(bitmapUrl) && bitmapCacheBytes != null)
			{
				BufferedOutputStream bos = null;
				try
				{
					//创建文件流
					bos = new BufferedOutputStream(new FileOutputStream(file));
					bos.write(bitmapCacheBytes);
				}
				catch (FileNotFoundException e)
				{
					ToastUtil.showText("文件创建失败：" + e.toString());
					return;
				}
				catch (IOException e)
				{
					ToastUtil.showText("保存失败：" + e.toString());
					return;
				}
				finally
				{
					if(bos != null) {
						try
						{
							bos.close();
						}
						catch (IOException e)
						{}
					}
				}			
				ToastUtil.showText("保存成功");
				return;
			}
			// Any other URL is handed to the download service as a task with the title and preview
			// URL.
			DownloadData downloadInfo = new DownloadData(
				downloadUrl,
				file.getAbsolutePath(),
				image.getTitle(),
				image.getPreviewUrl()
				);
			DownloadHolder.getInstance().getBinder().start(downloadInfo);
			ToastUtil.showText("任务已添加");
			return;
		}		
	}

	public void showImageInfo()
	{
		View dialogLayout;
		TagCloudView tagCloudView;
		dialogLayout = LayoutInflater.from(context).inflate(R.layout.dialog_image_tags_layout,null);
		tagCloudView = (TagCloudView) dialogLayout.findViewById(R.id.booruTagsDialogLayout_TagCloudView);
		new AlertDialog.Builder(context)
				.setTitle(image.getTitle())
				.setView(dialogLayout)
				.show();
		// Splits on runs of whitespace or commas, so "a b,,c" gives the tags a, b and c.
		if (image.getLabel() != null && !"".equals(image.getLabel()))
		{
			String[] tags = image.getLabel().split("[\\s,]+"); 
			tagCloudView.setTags(Arrays.asList(tags));
			tagCloudView.setOnTagClickListener(new TagClickListener(tags));
		}
	}
	
	class TagClickListener implements TagCloudView.OnTagClickListener {
		private final String[] labels;
		
		TagClickListener(String[] tags)
		{
			labels = tags;
		}
		
		@Override
		public void onTagClick(View view, int position)
		{
			// Saves the tapped tag under the name of the site currently selected in MainActivity.
			CollectionsLabelHolder.getInstance().addLabel(new Label(MainActivity.getCurrentSite().getName(), labels[position]));
			ToastUtil.makeText(context, "已添加到收藏", Toast.LENGTH_SHORT).show();
		}
	}
	
	class LongClickListener implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View view)
		{
			showDownloadDialog();
			// Returning true consumes the long press.
			return true;
		}
	}

	@Override
	public void onDestroyView()
	{
		// Cancellation lets the task's read loop stop and makes onPostExecute skip the view
		// updates.
		if (imageLoadTask != null && !imageLoadTask.isCancelled()) {
			imageLoadTask.cancel(true);
			imageLoadTask = null;
		}
		if (pinchImageView != null)
			pinchImageView.setImageBitmap(null);
		// Caching the bitmap lets a later loadPreview(true) for this URL show it without a
		// request.
		if (bitmap != null && bitmapUrl != null)
		{
			BitmapCacheHolder.getInstance().put(bitmapUrl, bitmap);
			bitmap = null;
		}
		bitmapCacheBytes = null;
		context = null;
		System.gc();
		super.onDestroyView();
	}

	/**
	 * Swaps the progress views out for the image view; displayProgress does the reverse and sets
	 * the status text.
	 */
	private void hideProgress()
	{
		loadProgress.setVisibility(View.GONE);
		loadProgressText.setVisibility(View.GONE);
		pinchImageView.setVisibility(View.VISIBLE);
	}

	private void displayProgress(String text)
	{
		loadProgress.setVisibility(View.VISIBLE);
		loadProgressText.setVisibility(View.VISIBLE);
		pinchImageView.setVisibility(View.GONE);
		loadProgressText.setText(text);
	}
}
