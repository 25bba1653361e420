package com.pelvino.triton.theme;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.pelvino.triton.theme.ColorSwatch.OnColorSelectedListener;

/**
 * A color picker custom view which creates a grid of color squares.  The number of squares per
 * row (and the padding between the squares) is set through {@link #configure}.
 */
public class ColorPickerPalette extends TableLayout {

  private static final String LOG_TAG = ColorPickerDialogFragment.class.getSimpleName();

  private int swatchSize;
  private int swatchPadding;
  private int columnCount;
  private OnColorSelectedListener listener;
  private String colorDescriptionFormat;
  private String selectedDescriptionFormat;

  public ColorPickerPalette(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ColorPickerPalette(Context context) {
    super(context);
  }

  // Creates a placeholder ImageView to fill the table cell.
  private ImageView createBlankSwatch() {
    // Same size and margins as a real swatch, so a partly filled last row keeps its columns
    // aligned.
    ImageView view = new ImageView(getContext());
    TableRow.LayoutParams params = new TableRow.LayoutParams(swatchSize, swatchSize);
    params.setMargins(0, swatchPadding, 0, swatchPadding);
    params.setMarginEnd(swatchPadding);
    params.setMarginStart(swatchPadding);
    view.setLayoutParams(params);
    return view;
  }

  private ColorSwatch createSwatch(int color, int selectedColor) {
    // The checkmark shows only on an exact int match with selectedColor. Clicks go straight to the
    // listener set in configure.
    ColorSwatch swatch = new ColorSwatch(getContext(), color, (color == selectedColor), listener);
    TableRow.LayoutParams params = new TableRow.LayoutParams(swatchSize, swatchSize);
    params.setMargins(0, swatchPadding, 0, swatchPadding);
    params.setMarginEnd(swatchPadding);
    params.setMarginStart(swatchPadding);
    swatch.setLayoutParams(params);
    return swatch;
  }

  /**
   * Callers pass row number, 1-based color position and count already in the row. Even rows use
   * the position. Odd rows are filled right to left, so the label follows the on-screen slot: with
   * 4 columns, row 1's first swatch lands rightmost and gets 2*4-0 = 8, its last gets 5.
   */
  private void setSwatchDescription(int swatchIndex, int shadeIndex, int rowIndex, boolean hasFocus,
      View colorSwatch) {
    String description;
    if (swatchIndex % 2 == 0) {
      description = String.format(hasFocus ? selectedDescriptionFormat : colorDescriptionFormat,
          shadeIndex);
    } else {
      description =
          String.format(hasFocus ? selectedDescriptionFormat : colorDescriptionFormat,
              (swatchIndex + 1) * columnCount - rowIndex);
    }
    colorSwatch.setContentDescription(description);
  }

  /**
   * position is the row number. Appending on even rows and inserting at 0 on odd rows gives a
   * serpentine order.
   */
  private void addSwatchToRow(TableRow row, View swatch, int position) {
    // Add the color swatch to the end of the row.
    if (position % 2 == 0) {
      row.addView(swatch);
    } else {
      //If row number is odd then add the color swatch to the first position of the row
      row.addView(swatch, 0);
    }
  }

  private TableRow createRow() {
    TableRow row = new TableRow(getContext());
    ViewGroup.LayoutParams params =
        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    row.setLayoutParams(params);
    return row;
  }

  /**
   * Expects configure to have run first, with columnCount at least 1. An empty color array adds no
   * rows.
   */
  public void populateSwatches(int selectedColor) {
    // Replaces the whole grid on each call, so repeated calls do not stack rows.
    removeAllViews();

    TableRow row = createRow();
    int[] colors=ThemeManager.getInstance().getPrimaryColors();
    int swatchNumber = 0;
    int rowNumber = 0;
    int itemsInRow = 0;
    for (int color : colors) {
      swatchNumber++;
      ColorSwatch colorSwatch =
          createSwatch(color, selectedColor);
      setSwatchDescription(rowNumber, swatchNumber, itemsInRow, color == selectedColor, colorSwatch);
      addSwatchToRow(row, colorSwatch, rowNumber);
      itemsInRow++;
      if (itemsInRow == columnCount) {
        addView(row);
        // Create a new row for the next set of swatches.
        row = createRow();
        rowNumber++;
        itemsInRow = 0;
      }
    }

    // Create blank views to fill the row if the last row has not been filled.
    if (itemsInRow > 0) {
      // Blanks follow the row's direction, so on an odd row they end up on the left.
      for (; itemsInRow != columnCount; itemsInRow++) {
        addSwatchToRow(row, createBlankSwatch(), rowNumber);
      }

      addView(row);
    }
  }

  public void configure(int paletteSize, int columnCount, OnColorSelectedListener listener) {
    // 1 selects the large swatches
    if (paletteSize == 1) {
      // dp is converted to px and truncated: at density 2.0, 64 dp gives 128 px and 8 dp gives 16
      // px. Any paletteSize other than 1 gets 48 dp swatches with 4 dp padding.
      this.swatchSize =
          (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources()
              .getDisplayMetrics());
      this.swatchPadding =
          (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources()
              .getDisplayMetrics());
    } else {
      this.swatchSize =
          (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources()
              .getDisplayMetrics());
      this.swatchPadding =
          (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
              .getDisplayMetrics());
    }

    this.columnCount = columnCount;
    this.listener = listener;

    // Both formats take the swatch label as %1$d.
    this.colorDescriptionFormat = "Color %1$d";
    this.selectedDescriptionFormat = "Color %1$d selected";
  }
}
