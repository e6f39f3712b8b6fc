// Stand-in for the TagCloudView library (me.next.tagview.TagCloudView), written here because no
// package registry serves it. Only what the app calls: setTags and setOnTagClickListener. Tags are
// clickable TextViews laid out in rows that wrap.
package me.next.tagview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Lays tags out left to right and wraps to a new row when the next tag would overflow the width,
 * with a fixed spacing of 6dp between tags and between rows; onMeasure and onLayout use the same
 * wrapping rule. Tag text size, colours, padding and corner radius are fixed in code, and attrs go
 * only to the superclass, so XML attributes cannot change tag styling here.
 */
public class TagCloudView extends ViewGroup {
	private OnTagClickListener onTagClickListener;
	private final int spacing;

	public TagCloudView(Context context) {
		this(context, null);
	}

	public TagCloudView(Context context, AttributeSet attrs) {
		super(context, attrs);
		spacing = dp(6);
	}

	public void setTags(List<String> tags) {
		removeAllViews();
		for (int i = 0; i < tags.size(); i++) {
			TextView tag = new TextView(getContext());
			tag.setText(tags.get(i));
			tag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tag.setTextColor(Color.DKGRAY);
			tag.setPadding(dp(10), dp(4), dp(10), dp(4));
			GradientDrawable background = new GradientDrawable();
			background.setColor(0xFFEEEEEE);
			background.setCornerRadius(dp(12));
			tag.setBackground(background);
			final int position = i;
			tag.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (onTagClickListener != null)
						onTagClickListener.onTagClick(view, position);
				}
			});
			addView(tag);
		}
	}

	public void setOnTagClickListener(OnTagClickListener listener) {
		this.onTagClickListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int childWidthSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			maxWidth = Integer.MAX_VALUE;
			childWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		int x = 0, y = 0, rowHeight = 0, width = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			// A tag that does not fit starts a new row.
			if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
				x = 0;
				y += rowHeight + spacing;
				rowHeight = 0;
			}
			x += child.getMeasuredWidth() + spacing;
			width = Math.max(width, x - spacing);
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
		setMeasuredDimension(
				resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(y + rowHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
		int x = 0, y = 0, rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
				x = 0;
				y += rowHeight + spacing;
				rowHeight = 0;
			}
			child.layout(getPaddingLeft() + x, getPaddingTop() + y,
					getPaddingLeft() + x + child.getMeasuredWidth(), getPaddingTop() + y + child.getMeasuredHeight());
			x += child.getMeasuredWidth() + spacing;
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	public interface OnTagClickListener {
		void onTagClick(View view, int position);
	}
}
