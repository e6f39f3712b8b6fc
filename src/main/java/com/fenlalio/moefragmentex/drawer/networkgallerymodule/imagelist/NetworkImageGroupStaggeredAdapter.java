/*
 * Binds each WebImage into a staggered-grid cell. It sets a scrolling title, and shows a "no
 * image" icon when the item has no preview URL. Otherwise it loads the preview through Glide with
 * custom request headers. When the bitmap arrives, the cell's height is sized to the bitmap's
 * aspect ratio at one column's width, and that height is stored against the adapter position. A
 * position whose height is already stored is not loaded again. getItemViewType returns the
 * position itself, so every position is its own view type.
 */
package com.fenlalio.moefragmentex.drawer.networkgallerymodule.imagelist;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.fenlalio.moefragmentex.R;
import com.fenlalio.moefragmentex.app.App;
import com.fenlalio.moefragmentex.drawer.networkgallerymodule.NetImageViewerFragment;
import com.fenlalio.moefragmentex.libraries.adapter.BaseAdapter;
import com.fenlalio.moefragmentex.libraries.adapter.BaseViewHolder;
import com.fenlalio.moefragmentex.type.WebImage;
import com.fenlalio.moefragmentex.utils.DensityUtil;
import com.fenlalio.moefragmentex.utils.TextUtil;

import java.util.List;

public class NetworkImageGroupStaggeredAdapter extends BaseAdapter {
    /**
     * Cell heights in pixels, keyed by adapter position and written only by the load callback; an
     * entry's presence is the sole check that skips a new load.
     */
    private SparseArray<Integer> bitmepHeightDatas = new SparseArray<>();
    /**
     * Screen width is divided by this to get one cell's width; the constructor always replaces the
     * default.
     */
    private int column = 2;

    public NetworkImageGroupStaggeredAdapter(Context context, List<WebImage> webImageList, int layoutResId, int column) {
        super(context, webImageList, layoutResId);
        this.column = column;
    }

    protected void convert(final Context context, BaseViewHolder viewHolder, WebImage model) {
        // Captured as final so the async callback stores the height under the position that was
        // bound.
        final int position = viewHolder.getAdapterPosition();
        final ImageView imageView = (ImageView) viewHolder.getView(R.id.itemListImageStaggeredLayout_ImageView);
        TextView imageTitleScrollText = (TextView) viewHolder.getView(R.id.itemListImageStaggeredLayoutScroll_TextView);
        imageTitleScrollText.setText(model.getTitle());
        imageTitleScrollText.setTypeface(App.getFontFace());
        // A marquee-style TextView only scrolls while selected.
        imageTitleScrollText.setSelected(true);
        // No preview URL: show the centred "off" icon and stop; no height is stored, so this
        // branch runs again on every bind.
        if (TextUtil.isEmpty(model.getPreviewUrl())) {
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setImageResource(R.drawable.ic_image_off_white);
            return;
        }
        // Every preview request carries this User-Agent and a Referer set to the home URL of
        // NetImageViewerFragment's current rule.
        LazyHeaders headers = new LazyHeaders.Builder()
                .addHeader("User-Agent",
                        "Mozilla/5.0 (Windows NT 5.1; zh-CN) AppleWebKit/535.12 (KHTML, like Gecko) Chrome/22.0.1229.79 Safari/535.12")
                .addHeader("Referer", NetImageViewerFragment.getCurrentRule().getHomeUrl())
                .build();
        GlideUrl url = new GlideUrl(model.getPreviewUrl(), headers);
        // The filter icon stays centred as a placeholder until the bitmap arrives, and a failed
        // load falls back to the "off" icon.
        if (bitmepHeightDatas.get(position) == null) {
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setImageResource(R.drawable.ic_image_filter_white);
            Glide.with(App.getContext()).load(url)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .error(R.drawable.ic_image_off_white)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(final Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            if (resource != null && !resource.isRecycled()) {
                                // Scale the height so the image fills one column's width
                                float scaleRatio = (float) (DensityUtil.getScreenWidth(context) / column) / resource.getWidth();
                                float viewHeight = resource.getHeight() * scaleRatio;
                                ViewGroup.LayoutParams vp = imageView.getLayoutParams();
                                // The float height is truncated; the same LayoutParams object is
                                // changed in place.
                                vp.height = (int) viewHeight;
                                Animation anim = AnimationUtils.loadAnimation(context, R.anim.anim_narrow);
                                imageView.setImageBitmap(resource);
                                imageView.setAnimation(anim);
                                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                anim.start();
                                // Caching the height here is what makes later binds of this
                                // position skip the Glide request.
                                bitmepHeightDatas.put(position, new Integer(vp.height));
                            }
                        }
                    });
        }
    }


    /**
     * One view type per position, so holders are pooled per position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Entry point from BaseAdapter; the cast requires every list element to be a WebImage.
     */
    @Override
    protected void convert(Context context, BaseViewHolder viewHolder, Object object) {
        convert(context, viewHolder, (WebImage) object);
    }
}
