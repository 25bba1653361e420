/*
 * Shows the picker's settings dialog and reports choices through SettingsListener. show builds a
 * new Dialog each time, presets the checks from the caller's values and colours the header for the
 * theme. Clicks on check rows only flip them locally until OK sends every value at once. The sort
 * row opens a SortDialog whose choice is forwarded at once as a separate onSettingsChanged call
 * and closes this dialog as well. The cache row clears TempFileCache and calls onCacheCleared
 * without closing. show must run before clicks arrive, because the handlers use the views and
 * listener it sets.
 */
package com.pelvino.triton.filepicker;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvino.triton.MainActivity;
import com.pelvino.triton.apputils.BitmapUtils;
import com.mursal.R;

public class SettingsDialog implements View.OnClickListener, SortDialog.SortListener {
	/**
	 * Read by show to preset the colour theme check, so setColorThemeEnabled must be called before
	 * show.
	 */
	private boolean colorThemeEnabled;
	private Activity activity;
	private TextView titleText;
	private ImageButton closeButton;
	private TempFileCache tempFileCache;
	private TextView sortByText;
	private TextView cacheText;
	private CheckedTextView showHiddenCheck;
	private CheckedTextView renderCheck;
	private CheckedTextView viewTypeCheck;
	private CheckedTextView colorThemeCheck;
	private TextView okText;
	private SettingsListener listener;
	private FilePickerDialog.ViewMode viewMode;
	/**
	 * Index into FileComparator.SortMode.values(), supplied to show and passed on unchanged to
	 * SortDialog.
	 */
	private int sortIndex;
	private SortDialog sortDialog;
	private Dialog dialog = null;

	/**
	 * Closes an open sort dialog along with this one, but only while this dialog is showing.
	 */
	protected void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			if (sortDialog != null)
				sortDialog.dismiss();

			dialog.dismiss();
		}
	}

	public void show(Activity activity, SettingsListener listener, boolean showHidden, boolean render, boolean ascending, FilePickerDialog.ViewMode viewMode, int sortId) {
		this.activity = activity;
		this.listener = listener;
		this.viewMode = viewMode;
		this.sortIndex = sortId;

		dialog = new Dialog(this.activity);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.xml_file_picker_setting_option);

		showHiddenCheck = (CheckedTextView) dialog.findViewById(R.id.xfpsdRlCtvShowHiddenFiles);
		renderCheck = (CheckedTextView) dialog.findViewById(R.id.xfpsdRlCtvRender);
		viewTypeCheck = (CheckedTextView) dialog.findViewById(R.id.xfpsdRlCtvViewType);
		colorThemeCheck = (CheckedTextView) dialog.findViewById(R.id.xfpsdRlCtvColorTheme);
		sortByText = (TextView) dialog.findViewById(R.id.xfpoTvSortBy);
		cacheText = (TextView) dialog.findViewById(R.id.xfpoTvCache);
		okText = (TextView) dialog.findViewById(R.id.xfpoLlTvOk);
		titleText = (TextView) dialog.findViewById(R.id.xfpoLlTvTitle);
		closeButton = (ImageButton) dialog.findViewById(R.id.xfpoLlIBtnClose);

		Drawable drawable = BitmapUtils.getTintedDrawable(R.drawable.filepicker_close, 18, 18, MainActivity.getThemeColor(true));
		closeButton.setBackgroundColor(MainActivity.getThemeColor(false));
		closeButton.setImageDrawable(drawable);
		closeButton.setOnClickListener(this);
		sortByText.setOnClickListener(this);
		cacheText.setOnClickListener(this);
		okText.setOnClickListener(this);

		showHiddenCheck.setOnClickListener(this);
		renderCheck.setOnClickListener(this);
		viewTypeCheck.setOnClickListener(this);
		colorThemeCheck.setOnClickListener(this);

		String sortDirectionDisplay = ascending ? " Ascending" : " Descending";
		// sortId must be a valid index into SortMode.values(). For example, sortId 1 with
		// ascending false shows "Sort By - ", then the second SortMode constant, then "
		// Descending".
		String texOptionSortBy = "Sort By - " + FileComparator.SortMode.values()[this.sortIndex] + sortDirectionDisplay;
		sortByText.setText(texOptionSortBy);
		showHiddenCheck.setChecked(showHidden);
		renderCheck.setChecked(render);

		if (viewMode == FilePickerDialog.ViewMode.ListView)
			viewTypeCheck.setText("List View");
		else
			viewTypeCheck.setText("Grid View");

		// Hidden rows cannot be clicked, so OK returns showHidden exactly as passed to show, and
		// the view-type check in whatever state the layout gives it.
		viewTypeCheck.setVisibility(View.GONE);
		colorThemeCheck.setChecked(colorThemeEnabled);
		colorThemeCheck.setVisibility(View.VISIBLE);

		showHiddenCheck.setVisibility(View.GONE);

		LinearLayout headerHolder = (LinearLayout) dialog.findViewById(R.id.xfpoLlHeaderHolder);
		// Requires FilePickerDialog.getInstance() to return an instance while this dialog is
		// built.
		headerHolder.setBackgroundColor(FilePickerDialog.getInstance().isDarkTheme() ? MainActivity.getThemeColor(false) : this.activity.getResources().getColor(R.color.colorPrimary));

		dialog.show();
	}

	@Override
	public void onClick(View view) {
		CheckedTextView targetView;

		switch (view.getId()) {

		case R.id.xfpoLlTvOk:
			boolean colorMode = colorThemeCheck.isChecked();
			// OK passes a null mode and ascending false, so the listener must accept a null mode.
			listener.onSettingsChanged(null, false, showHiddenCheck.isChecked(), renderCheck.isChecked(), viewTypeCheck.isChecked(), colorMode);
			dismissDialog();
			break;

		// Each check row flips only its own state; nothing reaches the listener until OK.
		case R.id.xfpsdRlCtvShowHiddenFiles:
			targetView = showHiddenCheck;
			targetView.setChecked(!showHiddenCheck.isChecked());
			break;

		case R.id.xfpsdRlCtvRender:
			targetView = renderCheck;
			targetView.setChecked(!renderCheck.isChecked());
			break;

		case R.id.xfpsdRlCtvViewType:
			targetView = viewTypeCheck;
			targetView.setChecked(!viewTypeCheck.isChecked());
			break;

		case R.id.xfpsdRlCtvColorTheme:
			targetView = colorThemeCheck;
			targetView.setChecked(!colorThemeCheck.isChecked());
			break;

		case R.id.xfpoTvSortBy:
			// One SortDialog is kept and reused, and it always opens with the index from show,
			// never with a sort picked earlier in this dialog.
			if (sortDialog == null) {
				sortDialog = new SortDialog();
			}

			sortDialog.show(activity, this, sortIndex);
			break;

		case R.id.xfpoTvCache:
			// Created on first use, with the activity from show.
			if (tempFileCache == null)
				tempFileCache = new TempFileCache(activity);

			tempFileCache.clearCache();

			listener.onCacheCleared();

			break;

		case R.id.xfpoLlIBtnClose:
			dismissDialog();
			break;
		}
	}

	@Override
	public void onSortSelected(FileComparator.SortMode mode, boolean ascending) {
		// A non-null mode separates this call from OK's call, which passes null. The four false
		// flags are not the dialog's check states.
		listener.onSettingsChanged(mode, ascending, false, false, false, false);
		dismissDialog();
	}

	public void setColorThemeEnabled(boolean enabled) {
		this.colorThemeEnabled = enabled;
	}

	public interface SettingsListener {
		public void onSettingsChanged(FileComparator.SortMode mode, boolean ascending, boolean showHidden, boolean render, boolean viewType, boolean colorTheme);

		public void onCacheCleared();
	}
}
