/*
 * Shows a sort picker with four options and ascending and descending buttons, and reports the
 * choice through SortListener. show builds a new Dialog, checks the option at the given index and
 * colours the header for the theme. Clicking an option makes it the only checked one and records
 * its index: nameCheck 0, lastModCheck 1, sizeCheck 2, typeCheck 3. A direction button then
 * reports the SortMode constant at that index with the direction, and closes. Closing with the
 * close button reports nothing.
 */
package com.pelvino.triton.filepicker;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.pelvino.triton.MainActivity;
import com.mursal.R;

public class SortDialog implements View.OnClickListener {
	private Activity activity;
	private CheckedTextView nameCheck;
	private CheckedTextView lastModCheck;
	private CheckedTextView sizeCheck;
	private CheckedTextView typeCheck;
	private Button ascendingButton;
	private Button descendingButton;
	private ImageButton closeButton;
	private SortListener listener;
	/**
	 * Index into SortMode.values(): it starts from show's argument and changes as options are
	 * clicked, so option i reports SortMode constant i.
	 */
	private int sortIndex;
	private Dialog dialog = null;

	/**
	 * An index outside 0 to 3 leaves every option as the layout set it.
	 */
	private void checkOption(int index) {
		CheckedTextView toCheck = null;
		switch (index) {
		case 0:
			toCheck = nameCheck;
			break;
		case 1:
			toCheck = lastModCheck;
			break;
		case 2:
			toCheck = sizeCheck;
			break;
		case 3:
			toCheck = typeCheck;
			break;
		default:
			return;
		}
		toCheck.setChecked(true);
	}

	protected void dismiss() {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}

	public void show(Activity activity, SortListener listener, int indexPosition) {
		this.activity = activity;
		this.listener = listener;
		this.sortIndex = indexPosition;

		dialog = new Dialog(this.activity);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.xml_file_picker_sort_dialog);

		nameCheck = (CheckedTextView) dialog.findViewById(R.id.xfpsdRlCtvName);
		lastModCheck = (CheckedTextView) dialog.findViewById(R.id.xfpsdRlCtvLastMod);
		sizeCheck = (CheckedTextView) dialog.findViewById(R.id.xfpsdRlCtvSize);
		typeCheck = (CheckedTextView) dialog.findViewById(R.id.xfpsdRlCtvType);

		ascendingButton = (Button) dialog.findViewById(R.id.xfpspwAscenBtn);
		descendingButton = (Button) dialog.findViewById(R.id.xfpspwDesBtn);
		closeButton = (ImageButton) dialog.findViewById(R.id.xfpspwLlIBtnClose);

		nameCheck.setOnClickListener(this);
		lastModCheck.setOnClickListener(this);
		sizeCheck.setOnClickListener(this);
		typeCheck.setOnClickListener(this);
		ascendingButton.setOnClickListener(this);
		descendingButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);

		checkOption(indexPosition);

		LinearLayout headerHolder = (LinearLayout) dialog.findViewById(R.id.xfpspwLlHeaderHolder);
		headerHolder.setBackgroundColor(FilePickerDialog.getInstance().isDarkTheme() ? MainActivity.getPrimaryColor() : this.activity.getResources().getColor(R.color.colorPrimary));

		dialog.show();
	}

	/**
	 * Clears all four checks first so that exactly one is left checked; the cast relies on onClick
	 * calling this only for the four option views.
	 */
	void onOptionClicked(View view) {
		CheckedTextView sortView = (CheckedTextView) view;
		nameCheck.setChecked(false);
		lastModCheck.setChecked(false);
		sizeCheck.setChecked(false);
		typeCheck.setChecked(false);
		switch (view.getId()) {

		case R.id.xfpsdRlCtvName:
		case R.id.xfpsdRlCtvLastMod:
		case R.id.xfpsdRlCtvSize:
		case R.id.xfpsdRlCtvType:
			sortView.setChecked(true);
			break;
		}
	}

	public interface SortListener {
		public void onSortSelected(FileComparator.SortMode mode, boolean ascending);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {

		case R.id.xfpsdRlCtvName:
			sortIndex = 0;
			onOptionClicked(view);
			break;

		case R.id.xfpsdRlCtvLastMod:
			sortIndex = 1;
			onOptionClicked(view);
			break;

		case R.id.xfpsdRlCtvSize:
			sortIndex = 2;
			onOptionClicked(view);
			break;

		case R.id.xfpsdRlCtvType:
			sortIndex = 3;
			onOptionClicked(view);
			break;

		case R.id.xfpspwLlIBtnClose:
			dismiss();
			break;

		// Ascending reports true as the ascending argument, and descending reports false.
		case R.id.xfpspwAscenBtn:
			// If no option was clicked, the index from show is used; an index beyond the range of
			// SortMode throws here.
			listener.onSortSelected(FileComparator.SortMode.values()[sortIndex], true);
			dismiss();
			break;

		case R.id.xfpspwDesBtn:
			listener.onSortSelected(FileComparator.SortMode.values()[sortIndex], false);
			dismiss();
			break;
		}
	}
}
