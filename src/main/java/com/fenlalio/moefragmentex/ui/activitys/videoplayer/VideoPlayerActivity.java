/*
 * Plays a web video by loading the URL from the "video_url" intent extra into a WebView. If that
 * extra is empty, the activity closes at once with a toast. A loading dialog stays up until the
 * page finishes or the activity is destroyed. When the page asks for a full-screen view, the
 * chrome client swaps the WebView for a container holding that view, keeps the callback for the
 * exit, and flips orientation on both entry and exit. Load errors and titles containing 404 show a
 * Snackbar, back must be pressed twice to leave, and the menu key offers a download or opening the
 * URL elsewhere.
 */
package com.fenlalio.moefragmentex.ui.activitys.videoplayer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.fenlalio.moefragmentex.R;
import com.fenlalio.moefragmentex.app.Const;
import com.fenlalio.moefragmentex.dataholder.DownloadHolder;
import com.fenlalio.moefragmentex.ui.activitys.downloadviewer.DownloadData;
import com.fenlalio.moefragmentex.utils.ToastUtil;

public class VideoPlayerActivity extends Activity
{
    /**
     * Null when onCreate ended early on an empty URL, and again after onDestroy, which is why
     * onDestroy checks it.
     */
    private WebView webView;
    private FrameLayout videoContainer;
    /**
     * Supplied by the page when it enters full-screen, and told in onHideCustomView that the view
     * has been hidden.
     */
    private WebChromeClient.CustomViewCallback callback;
    private String videoUrl;
    private ProgressDialog waitDialog = null;
    /**
     * Time in ms of the last back press; starting at 0 means the first press only shows the hint.
     */
    private long doubleBackExitTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.videoUrl = getIntent().getStringExtra("video_url");

        // An empty or missing extra finishes the activity before any layout or dialog is created,
        // so webView and waitDialog stay null.
        if (TextUtils.isEmpty(this.videoUrl))
        {
            // 检测到视频链接无效时, 结束Activity
            ToastUtil.makeText(this, "链接无效", Toast.LENGTH_SHORT).show();
            this.finish();
        }
        else
        {
            System.out.println("WebVideo Url = " + this.videoUrl);

            setContentView(R.layout.webview_videoplayer);

            // 创建ProgressDialog显示加载的过程
            waitDialog = new ProgressDialog(VideoPlayerActivity.this);
            waitDialog.setTitle("提示");
            waitDialog.setMessage("视频正在加载中...");
            waitDialog.setIndeterminate(true);
            // Cancelable, so the user can dismiss the spinner with back while the page keeps
            // loading.
            waitDialog.setCancelable(true);
            waitDialog.show();

            this.webView = (WebView) findViewById(R.id.webviewVideoPlayer_WebView);
            this.videoContainer = (FrameLayout) findViewById(R.id.webviewVideopPayer_FrameLayout);

            WebSettings settings = webView.getSettings();
            settings.setPluginState(WebSettings.PluginState.ON);
            settings.setUseWideViewPort(true);
            settings.setAllowFileAccess(true);
            settings.setSupportZoom(true);
            // Together with the wide viewport, this lays the page out at its own width and zooms
            // out to fit the screen.
            settings.setLoadWithOverviewMode(true);
            // No cache, so every load fetches from the network.
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);

            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setWebChromeClient(new WebChromeClient());
            webView.setWebViewClient(new VideoWebViewClient());
            // This later call replaces the plain client set two lines above; this one handles
            // full-screen video and page titles.
            webView.setWebChromeClient(new VideoWebChromeClient());

            webView.loadUrl(this.videoUrl);
        }
    }

    /**
     * Only flips orientation: portrait requests landscape, and anything else requests portrait. It
     * is called on both entering and leaving full-screen, so a portrait start goes landscape for
     * the video and back to portrait afterwards.
     */
    private void fullScreen()
    {
        int orientation = getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Builds a retry hint followed by "code: description" on a second line, e.g. 404 with 页面不存在
     * gives "404: 页面不存在". It is shown as a long Snackbar anchored on videoContainer.
     */
    private void showErrorMessage(int errorCode, CharSequence description)
    {
        String message = "加载失败，考虑重试\n";
        message += "" + errorCode;
        message += ": ";
        message += description;
        Snackbar.make(videoContainer, message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // On each focus gain on KitKat or later, the status and navigation bars are hidden in
        // sticky immersive mode, so they are hidden again after a dialog closes.
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // 设置全屏展示
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        } // 设置状态栏透明
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // Without focus the bars show again, but content still lays out behind them; Lollipop
            // and later also make the status bar transparent.
            Window w = getWindow();
            w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                w.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    protected void onDestroy()
    {
        // The wait dialog is still up when the page never finished loading.
        if (this.waitDialog != null)
            this.waitDialog.dismiss();
        // Clears the page and its history, then detaches the WebView from its parent before
        // destroy(), since WebView must be out of the view hierarchy first; the field is nulled
        // afterwards.
        if (this.webView != null)
        {
            this.webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            this.webView.clearHistory();
            this.webView.removeAllViews();

            ((ViewGroup) this.webView.getParent()).removeView(this.webView);

            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // Two presses within 1500 ms exit. A press at 10000 and another at 11200 finishes the
        // activity; a second press at 11600 instead restarts the window and shows the hint again.
        if (System.currentTimeMillis() - doubleBackExitTime < 1500)
        {
            finish();
        }
        else
        {
            doubleBackExitTime = System.currentTimeMillis();
            ToastUtil.makeText(this, "再按一次退出播放", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Reads the code from event rather than keyCode; only the menu key is handled here, and
        // every other key goes to the default handling.
        switch (event.getKeyCode())
        {
        case KeyEvent.KEYCODE_MENU:
            new AlertDialog.Builder(this).setItems(
                    new String[] { "下载", "详情", "打开浏览器" },
                    new DownloadMenuClickListener()).show();
            return true;
        default:
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Item order matches the dialog array: 0 queues a download, 1 only shows a not-supported
     * toast, and 2 opens videoUrl in another app via ACTION_VIEW.
     */
    class DownloadMenuClickListener implements DialogInterface.OnClickListener
    {

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            switch (which)
            {
                case 0:
                    // Saves into the Video folder under the image download directory, named from
                    // the URL's hashCode. The same URL always yields the same file name, and a
                    // negative hash gives a name starting with a minus sign.
                    DownloadHolder.getInstance().getBinder()
                            .start(new DownloadData(videoUrl, Const.IMAGE_DOWNLOAD_DIRECTORY + "/Video", videoUrl.hashCode() + ".mp4",
                                                    null));
                    ToastUtil.showText("任务已添加");
                    break;
                case 1:
                    ToastUtil.showText("暂不支持");
                    break;
                case 2:
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(videoUrl);
                    intent.setData(content_url);
                    startActivity(intent);
                    break;
            }
        }

    }

    class VideoWebViewClient extends WebViewClient
    {
        /**
         * Returning true stops the WebView from following any navigation the page requests, so it
         * stays on videoUrl.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            return true;
        }

        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);

            // Closes the loading spinner once the page is done.
            if (waitDialog != null)
            {
                waitDialog.dismiss();
            }
        }

        /**
         * The older error callback, taking a plain code and description; newer platforms call the
         * overload below instead, and both end in showErrorMessage.
         */
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            super.onReceivedError(view, errorCode, description, failingUrl);
            showErrorMessage(errorCode, description);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            super.onReceivedError(view, request, error);
            showErrorMessage(error.getErrorCode(), error.getDescription());
        }
    }

    class VideoWebChromeClient extends WebChromeClient
    {
        /**
         * Hides the WebView, shows the container with the page's full-screen view, and keeps the
         * callback for the exit.
         */
        public void onShowCustomView(View view, CustomViewCallback customViewCallback)
        {
            fullScreen();
            webView.setVisibility(View.GONE);
            videoContainer.setVisibility(View.VISIBLE);
            videoContainer.addView(view);
            callback = customViewCallback;
        }

        public void onHideCustomView()
        {
            // Flips orientation back and tells the page its view is gone, then restores the
            // WebView and empties the container.
            fullScreen();
            if (callback != null)
            {
                callback.onCustomViewHidden();
            }

            webView.setVisibility(View.VISIBLE);
            videoContainer.removeAllViews();
            videoContainer.setVisibility(View.GONE);

            super.onHideCustomView();
        }

        public void onReceivedTitle(WebView view, String title)
        {
            // Any page title containing 404 is treated as a missing page.
            if (title.contains("404"))
            {
                showErrorMessage(404, "页面不存在");
            }
        }
    }
}
