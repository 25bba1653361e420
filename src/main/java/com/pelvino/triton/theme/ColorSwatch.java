/*
 * Draws one selectable color square for the palette grid and turns a tap into a theme choice. The
 * constructor inflates the swatch layout, tints its image with a state-aware drawable, and shows
 * the checkmark only when the swatch was created as selected. A click looks up the swatch color
 * among the ColorTheme constants and reports the match to the listener passed in.
 */
package com.pelvino.triton.theme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mursal.R;

/**
 * A color swatch view.
 *
 **/
public class ColorSwatch extends FrameLayout implements
    View.OnClickListener {

  private static String LOG_TAG = "b";

  private int color;
  private ImageView swatchView;
  private ImageView checkmarkView;
  private OnColorSelectedListener listener;

  /**
   * isSelected only sets the checkmark at construction; setChecked is private and is called
   * nowhere else.
   */
  public ColorSwatch(Context context, int color, boolean isSelected,
      OnColorSelectedListener listener) {
    super(context);
    this.color = color;
    this.listener = listener;
    LayoutInflater.from(context).inflate(R.layout.color_picker_swatch, this);
    swatchView = (ImageView) findViewById(R.id.color_picker_swatch);
    checkmarkView = (ImageView) findViewById(R.id.color_picker_checkmark);

    setColor(color);
    setChecked(isSelected);
    setOnClickListener(this);
  }

  private void setChecked(boolean checked) {
    if (checked) {
      checkmarkView.setVisibility(View.VISIBLE);
    } else {
      checkmarkView.setVisibility(View.GONE);
    }
  }

  @Override
  public void onClick(View view) {
    if (listener != null) {

      // The first theme whose primary color equals this swatch's color is reported, with isSwatch
      // true and isDayNight false; if no theme matches, the listener is not called.
      for(int i=0;i<ThemeManager.ColorTheme.values().length;i++)
      {
        ThemeManager.ColorTheme th=ThemeManager.ColorTheme.values()[i];
        if(color==th.getPrimaryColor())
        {
          listener.onColorSelected(true, th, false);
          break;
        }
      }
    }
  }

  protected void setColor(int color) {
    Drawable[] layers = {getContext().getResources().getDrawable(R.drawable.color_picker_swatch)};
    swatchView.setImageDrawable(new ColorSwatchDrawable(layers, color));
  }

  /**
   * This {@link LayerDrawable} tints its layers with the swatch color, darker while pressed or
   * focused.
   */
  private class ColorSwatchDrawable extends LayerDrawable {

    private int color;

    ColorSwatchDrawable(Drawable[] layers, int color) {
      super(layers);
      this.color = color;
    }

    private int darkenColor(int color) {
      float[] hsv = new float[3];
      Color.colorToHSV(color, hsv);
      // Scaling only the HSV value keeps hue and saturation, so a color with value 1.0 drops to
      // 0.7, about 70% brightness.
      hsv[2] *= 0.7f; // Value component
      color = Color.HSVToColor(hsv);
      return color;
    }

    @Override
    public boolean isStateful() {
      return true;
    }

    @Override
    protected boolean onStateChange(int[] states) {
      boolean pressedOrFocused = false;
      for (int state : states) {
        if (state == android.R.attr.state_pressed || state == android.R.attr.state_focused) {
          pressedOrFocused = true;
          break;
        }
      }

      if (pressedOrFocused) {
        // SRC_ATOP paints the tint only over the layer's opaque pixels, so the swatch keeps its
        // shape.
        super.setColorFilter(darkenColor(color), PorterDuff.Mode.SRC_ATOP);
      } else {
        super.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
      }

      return super.onStateChange(states);
    }
  }

  public static interface OnColorSelectedListener {

    void onColorSelected(boolean isSwatch,ThemeManager.ColorTheme colorTheme, boolean isDayNight);

  }
}
