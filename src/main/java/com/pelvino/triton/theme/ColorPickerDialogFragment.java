package com.pelvino.triton.theme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.pelvino.triton.ChatData;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.theme.ColorSwatch.OnColorSelectedListener;
import com.mursal.R;

/**
 * Dialog fragment with a ColorPickerPalette and a brightness seek bar. It listens to its own
 * swatches and reports to colorSelectedListener when done is tapped, and again on every dismissal.
 */
public class ColorPickerDialogFragment extends androidx.fragment.app.DialogFragment implements
    OnColorSelectedListener {

  private static final String LOG_TAG = "a";

  /**
   * Number of columns of colors
   */
  protected int columnCount;

  /**
   * Size of the color swatches
   */
  protected int sizeMode;

  /**
   * Color pre-selected
   */
  protected int selectedColor;

  /**
   * Heading of the dialog box
   */
  protected String heading="Select a Theme";

  /**
   * This is the listener which should be notified when a color is selected.
   */
  protected OnColorSelectedListener colorSelectedListener;

  /**
   * Dialog instance
   */
  protected AlertDialog dialog;

  private LinearLayout dayNightContainer;
  private LinearLayout seekBarContainer;
  private ProgressBar progressBar;
  private ColorPickerPalette colorPalette;
  private SwitchCompat dayNightSwitch;
  private SeekBar seekBar;
  private Button dismissButton;
  private TextView percentageText;
  private EditText argbInput;

  private boolean dayNightEnabled;
  private int progressValue = 0;

  /**
   * Whether the last selection came from a color swatch
   */
  private boolean lastFromSwatch=false;

  /**
   * Color theme of the selected color
   */
  private ThemeManager.ColorTheme selectedTheme=null;

  /**
   * Update the palette view based on the current state.
   */
  private void refreshPalette() {
    // configure can run before the view exists. setSelectedColor then only stores the color, and
    // the grid is built later in onCreateDialog().
    if (colorPalette == null)
      return;
    colorPalette.populateSwatches(selectedColor);
  }

  private void updateSeekBarThumb() {

    ShapeDrawable thumb = new ShapeDrawable(new RectShape());
    // Rebuilt on every change because a swatch tap can change the current theme's accent. 60 is in
    // pixels, not dp.
    thumb.getPaint().setColor(ThemeManager.getInstance().getCurrentTheme().getAccentColor());
    thumb.setIntrinsicHeight(60);
    thumb.setIntrinsicWidth(60);
    seekBar.setThumb(thumb);
  }


  private void updatePercentage()
  {
    // Progress is halved with integer division before scaling: 50 gives 25, then 0.25, and 51
    // gives the same. Non-negative progress always takes blendColor's lightening branch.
    float multiplier=(float)((progressValue/2)*0.01);
    int color = ThemeManager.getInstance().blendColor(
        ThemeManager.getInstance().getCurrentTheme().getPrimaryDarkColor(), multiplier);
    seekBarContainer.setBackgroundColor(color);
    // This runs from onCreateDialog() as well, so just opening the dialog sets ThemeManager's base color.
    ThemeManager.getInstance().setBaseColor(color);
    percentageText.setText(LanguageUtils.formatString("V400","Percentage : %s",progressValue+"%"));
  }

  private void updateDayNightVisibility() {
    int visibility = dayNightEnabled ? View.VISIBLE : View.GONE;
    percentageText.setVisibility(visibility);
    seekBarContainer.setVisibility(visibility);
  }

  /**
   * Handle hiding the progress spinner and show color palette
   */
  private void showPalette() {
    if (progressBar == null || colorPalette == null)
      return;
    progressBar.setVisibility(View.GONE);
    refreshPalette();
    colorPalette.setVisibility(View.VISIBLE);
  }

  private void setPaletteConfig(int numColumns, int sizeMode) {
    this.columnCount = numColumns;
    this.sizeMode = sizeMode;
  }

  private void setSelectedColor(int color) {
    // If the selection changed, update the swatches.
    if (selectedColor != color) {
      selectedColor = color;
      refreshPalette();
    }
  }

  /**
   * Initialize the dialog, but do not show it yet.
   * @param selectedColor Pre-selected color
   * @param dayNightEnabled Whether the day night switcher should be enabled or not
   * @param numColumns Number of columns
   * @param size Size of the swatches
   * @param heading Heading of the dialog
   */
  public void configure(int selectedColor, boolean dayNightEnabled, int numColumns, int size,String heading) {
    // Must run before onCreateDialog(), which reads dayNightEnabled, columnCount and sizeMode while building
    // the views.
    this.dayNightEnabled=dayNightEnabled;
    setPaletteConfig(numColumns, size);
    this.heading=heading;
    setSelectedColor(selectedColor);
  }
  /**
   * Set a {@link OnColorSelectedListener} to get notified when a color is selected.
   */
  public void setOnColorSelectedListener(OnColorSelectedListener listener) {
    this.colorSelectedListener = listener;
  }


  /**
   * Handle on color selected listener from ColorSwatch
   * @param isColorSwatch whether the selection came from a color swatch
   * @param colorTheme the selected theme
   * @param isDayNight day night state reported by the caller
   */
  @Override
  public void onColorSelected(boolean isColorSwatch,ThemeManager.ColorTheme colorTheme,boolean isDayNight) {

    // Records whether the selection came from a swatch. The done button passes it back as the
    // first argument.
    this.lastFromSwatch=isColorSwatch;
    this.selectedTheme=colorTheme;

    // getTargetFragment() is also notified when it implements the listener. It receives the dialog's
    // dayNightEnabled, not isDayNight.
    if(getTargetFragment() instanceof OnColorSelectedListener) {
      ((OnColorSelectedListener)getTargetFragment()).onColorSelected(isColorSwatch,colorTheme,dayNightEnabled);
    }

    // The grid is rebuilt only when the primary color differs. colorTheme must be non-null here,
    // and ColorSwatch only ever passes a matched constant.
    if (colorTheme.getPrimaryColor() != this.selectedColor) {
      this.selectedColor = colorTheme.getPrimaryColor();
      colorPalette.populateSwatches(selectedColor);
    }
    updatePercentage();
    updateSeekBarThumb();

  }

  public boolean isDialogShowing()
  {
    return dialog != null && dialog.isShowing();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    View v = LayoutInflater.from(getActivity()).inflate(R.layout.color_picker_dialog, null);
    dayNightContainer=(LinearLayout)v.findViewById(R.id.cpdLlDayNightMode);
    seekBarContainer=(LinearLayout)v.findViewById(R.id.cpdLlSeekBarParent);
    progressBar = (ProgressBar)v.findViewById(android.R.id.progress);
    colorPalette = (ColorPickerPalette)v.findViewById(R.id.color_picker);
    dayNightSwitch=(SwitchCompat)v.findViewById(R.id.cpdScBtnDayNightMode);
    seekBar=(SeekBar)v.findViewById(R.id.cpdSbColorSeekBar);
    dismissButton=(Button)v.findViewById(R.id.cpdBtnDismiss);
    percentageText=(TextView)v.findViewById(R.id.cpdTvPercentage);
    argbInput = (EditText)v.findViewById(R.id.cpdEtArgbColor);


    argbInput.setVisibility(View.GONE);
    argbInput.setText("");

    dayNightContainer.setVisibility(View.GONE);
    // Restored here and written back under the same key in onDismiss.
    progressValue = AppPrefs.getInt(ChatData.Screen.Settings.ordinal(), "progress-val", 0);
    // The seek bar listener is attached later, so this does not reach onProgressChanged. The
    // explicit updates below apply the restored value.
    seekBar.setProgress(progressValue);

    updateDayNightVisibility();
    updatePercentage();
    updateSeekBarThumb();
    // Set before the change listener is attached, so it does not fire.
    dayNightSwitch.setChecked(dayNightEnabled);

    dayNightSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        dayNightEnabled=dayNightSwitch.isChecked();
        updateDayNightVisibility();
      }
    });

    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        progressValue=progress;
        updatePercentage();
        updateSeekBarThumb();
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

      }
    });

    dismissButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // dialog is assigned at the end of onCreateDialog(), before any click can arrive.
        if (dialog.isShowing()) {
          dialog.dismiss();
        }
      }
    });

    // Must precede showPalette, because populateSwatches needs the swatch size and column count
    // set here.
    colorPalette.configure(sizeMode, columnCount, this);
    showPalette();

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    RelativeLayout header=(RelativeLayout) v.findViewById(R.id.cpdRlHeadingHolder);
    TextView headingText=(TextView) v.findViewById(R.id.cpdTvHeading);
    TextView defaultText=(TextView) v.findViewById(R.id.cpdTvDefault);
    ImageView doneButton=(ImageView) v.findViewById(R.id.cpdIvDone);

    headingText.setText(heading);

    headingText.setTextColor(Color.WHITE);
    int pad= ScreenUtils.dpToPx(15);
    headingText.setPaddingRelative(pad,pad,pad,pad);

    headingText.setTypeface(Typeface.DEFAULT_BOLD);
    doneButton.setImageResource(R.drawable.tick_single);
    doneButton.setPaddingRelative(pad,pad,pad,pad);
    doneButton.setColorFilter(Color.WHITE);

    builder.setView(v);

    defaultText.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        ThemeManager.getInstance().applyDefaultTheme();
        // Backs out of the activity 100 ms later on its UI handler, not immediately.
        MainActivity.getInstance().uiHandler.postDelayed(new Runnable() {
          @Override public void run() {
            MainActivity.getInstance().onBackPressed();
          }
        },100);

      }
    });

    doneButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // When the 'done' button is clicked, call the callback, and dismiss the dialog, if it is
        // showing.
        if (colorSelectedListener != null) {
          // selectedTheme stays null until a swatch is tapped, so listeners must accept a null
          // theme.
          colorSelectedListener.onColorSelected(lastFromSwatch, selectedTheme, dayNightEnabled);
        }
        if (dialog.isShowing()) {
          dialog.dismiss();
        }
      }
    });

    int bgColor;
    // isDarkTheme always returns false, so the else branch is the one taken.
    if(ThemeManager.isDarkTheme())
    {
      header.setBackgroundColor(Color.BLACK);
      bgColor=Color.parseColor("#DDDDDD");
    }
    else
    {
      header.setBackgroundColor(MainActivity.getPrimaryColor());
      bgColor=MainActivity.getPageBackgroundColor();

    }
    v.setBackgroundColor(bgColor);
    dialog = builder.create();
    return dialog;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    // argbInput is hidden and emptied in onCreateDialog(), so this normally takes setCustomColor's empty-text
    // branch.
    ThemeManager.getInstance().setCustomColor(argbInput.getText().toString());

    // Runs on every dismissal, including after done. The listener is then called a second time,
    // with a null theme.
    if(this.colorSelectedListener!=null)
    {
      colorSelectedListener.onColorSelected(false,null,dayNightEnabled);
    }

    ChatData.Screen.Settings.ordinal();
    // Saved so that the next onCreateDialog() restores the seek bar position.
    AppPrefs.setInt(ChatData.Screen.Settings.ordinal(), "progress-val", progressValue);
    super.onDismiss(dialog);
  }
}
