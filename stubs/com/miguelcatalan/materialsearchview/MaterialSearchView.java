// Stand-in for the MaterialSearchView library (com.miguelcatalan.materialsearchview), written here
// because no package registry serves it. Only what the app calls: a search box hidden until its menu
// item is tapped, a suggestion list filtered by the typed text, and the query listener.
package com.miguelcatalan.materialsearchview;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MaterialSearchView extends FrameLayout {
	private final EditText searchText;
	private final ListView suggestionList;
	private final List<String> shownSuggestions = new ArrayList<String>();
	private final ArrayAdapter<String> suggestionAdapter;
	private String[] suggestions = new String[0];
	private boolean ellipsize;
	private OnQueryTextListener onQueryTextListener;

	public MaterialSearchView(Context context) {
		this(context, null);
	}

	public MaterialSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		LinearLayout bar = new LinearLayout(context);
		bar.setGravity(android.view.Gravity.CENTER_VERTICAL);
		ImageButton closeButton = new ImageButton(context);
		closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		closeButton.setBackgroundColor(Color.TRANSPARENT);
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				closeSearch();
			}
		});
		searchText = new EditText(context);
		searchText.setSingleLine(true);
		searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchText.setTextColor(Color.BLACK);
		searchText.setBackgroundColor(Color.TRANSPARENT);
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				// The enter key reports both its down and its up; only one submits.
				if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
					onSubmitQuery();
				return true;
			}
		});
		searchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (onQueryTextListener != null)
					onQueryTextListener.onQueryTextChange(s.toString());
				filterSuggestions(s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		bar.addView(closeButton);
		bar.addView(searchText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		suggestionAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, shownSuggestions) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				view.setTextColor(Color.BLACK);
				if (ellipsize) {
					view.setSingleLine(true);
					view.setEllipsize(TextUtils.TruncateAt.END);
				}
				return view;
			}
		};
		suggestionList = new ListView(context);
		suggestionList.setAdapter(suggestionAdapter);
		suggestionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tapped suggestion fills the box and is submitted.
				searchText.setText(shownSuggestions.get(position));
				onSubmitQuery();
			}
		});
		layout.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.addView(suggestionList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		addView(layout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setVisibility(GONE);
	}

	/**
	 * Tapping the item opens the search box.
	 */
	public void setMenuItem(MenuItem menuItem) {
		menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				showSearch();
				return true;
			}
		});
	}

	/**
	 * This stand-in has no voice button, so there is nothing to show or hide.
	 */
	public void setVoiceSearch(boolean voiceSearch) {
	}

	/**
	 * Below API 29 this stub ignores the drawable, while the library applies it on every version
	 * by setting the text field's cursor resource through reflection.
	 */
	public void setCursorDrawable(int drawable) {
		if (Build.VERSION.SDK_INT >= 29)
			searchText.setTextCursorDrawable(drawable);
	}

	public void setEllipsize(boolean ellipsize) {
		this.ellipsize = ellipsize;
	}

	public void setSuggestions(String[] suggestions) {
		this.suggestions = suggestions;
		filterSuggestions(searchText.getText().toString());
	}

	public void setOnQueryTextListener(OnQueryTextListener listener) {
		this.onQueryTextListener = listener;
	}

	public boolean isSearchOpen() {
		return getVisibility() == VISIBLE;
	}

	public void showSearch() {
		setVisibility(VISIBLE);
		filterSuggestions(searchText.getText().toString());
		searchText.requestFocus();
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(searchText, 0);
	}

	public void closeSearch() {
		hideKeyboard();
		searchText.setText(null);
		setVisibility(GONE);
	}

	/**
	 * A listener that returns true keeps the box open with its query; otherwise the box closes.
	 */
	private void onSubmitQuery() {
		String query = searchText.getText().toString();
		if (TextUtils.getTrimmedLength(query) == 0)
			return;
		if (onQueryTextListener == null || !onQueryTextListener.onQueryTextSubmit(query)) {
			closeSearch();
		} else {
			hideKeyboard();
			suggestionList.setVisibility(GONE);
		}
	}

	/**
	 * Shows the suggestions that contain the text, ignoring case; an empty text shows them all.
	 */
	private void filterSuggestions(String text) {
		shownSuggestions.clear();
		for (String suggestion : suggestions) {
			// This stub keeps a suggestion that holds the text anywhere, while the library's
			// adapter keeps only suggestions that start with the text.
			if (suggestion.toLowerCase().contains(text.toLowerCase()))
				shownSuggestions.add(suggestion);
		}
		suggestionAdapter.notifyDataSetChanged();
		suggestionList.setVisibility(shownSuggestions.isEmpty() ? GONE : VISIBLE);
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
	}

	public interface OnQueryTextListener {
		boolean onQueryTextSubmit(String query);

		boolean onQueryTextChange(String newText);
	}
}
