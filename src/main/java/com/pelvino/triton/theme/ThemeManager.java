/*
 * Holds the app's color theme as a process-wide singleton. restoreTheme must run first: it creates
 * the instance and stores the application context, and the ColorTheme constants read their colors
 * through that context when the enum first initializes. The chosen theme name and the day-night
 * flag are kept as strings in AppPrefs under the Settings screen. restoreTheme, applyDefaultTheme
 * and saveTheme read or write them and route through applyTheme, which stores the static current
 * theme and sets the activity style unless night mode applies. A changed flag, raised by saveTheme
 * and by a new custom color, lets callers detect edits through isChanged.
 */
package com.pelvino.triton.theme;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.pelvino.triton.ChatData;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.mursal.R;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public class ThemeManager {

  /**
   * Null until restoreTheme runs, because getInstance does not create it.
   */
  private static ThemeManager instance;
  private static final String LOG_TAG = "c";
  /**
   * Static, so it is shared state read by getCurrentTheme and getOverlayColor; it stays null until
   * a theme is applied or restored.
   */
  private static ColorTheme currentTheme;
  private static Context appContext;
  /**
   * A weak reference, so the manager does not keep the activity alive; applyTheme skips setTheme
   * once the reference is cleared.
   */
  private static WeakReference<Activity> themedActivity;
  private int baseColor= MainActivity.getSurfaceColor();
  private boolean changed;

  private ThemeManager()
  {
  }

  public enum ColorTheme {

    Indigo(R.style.IndigoTheme, R.color.colorPrimaryIndigo,  R.color.colorPrimaryDarkIndigo,  R.color.colorMediumIndigo,  R.color.colorLightIndigo,  R.color.colorBgLightIndigo,  R.color.colorAccentIndigo),
    Red(R.style.RedTheme,  R.color.colorPrimaryRed,  R.color.colorPrimaryDarkRed,  R.color.colorMediumRed,  R.color.colorLightRed,  R.color.colorBgLightRed,  R.color.colorAccentRed),
    Pink(R.style.PinkTheme,  R.color.colorPrimaryPink,  R.color.colorPrimaryDarkPink,  R.color.colorMediumPink,  R.color.colorLightPink,  R.color.colorBgLightPink,  R.color.colorAccentPink),
    Purple(R.style.PurpleTheme,  R.color.colorPrimaryPurple,  R.color.colorPrimaryDarkPurple,  R.color.colorMediumPurple,  R.color.colorLightPurple,  R.color.colorBgLightPurple,  R.color.colorAccentPurple),
    Blue(R.style.BlueTheme, R.color.colorPrimaryBlue,  R.color.colorPrimaryDarkBlue,  R.color.colorMediumBlue,  R.color.colorLightBlue,  R.color.colorBgLightBlue,  R.color.colorAccentBlue),
    Cyan(R.style.CyanTheme,  R.color.colorPrimaryCyan,  R.color.colorPrimaryDarkCyan,  R.color.colorMediumCyan,  R.color.colorLightCyan,  R.color.colorBgLightCyan,  R.color.colorAccentCyan),
    Teal(R.style.TealTheme,  R.color.colorPrimaryTeal,  R.color.colorPrimaryDarkTeal,  R.color.colorMediumTeal,  R.color.colorLightTeal,  R.color.colorBgLightTeal,  R.color.colorAccentTeal),
    Green(R.style.GreenTheme,  R.color.colorPrimaryGreen,  R.color.colorPrimaryDarkGreen,  R.color.colorMediumGreen,  R.color.colorLightGreen,  R.color.colorBgLightGreen,  R.color.colorAccentGreen),
    Lime(R.style.LimeTheme,  R.color.colorPrimaryLime,  R.color.colorPrimaryDarkLime,  R.color.colorMediumLime,  R.color.colorLightLime,  R.color.colorBgLightLime,  R.color.colorAccentLime),
    Yellow(R.style.YellowTheme,  R.color.colorPrimaryYellow,  R.color.colorPrimaryDarkYellow,  R.color.colorMediumYellow,  R.color.colorLightYellow,  R.color.colorBgLightYellow,  R.color.colorAccentYellow),
    Amber(R.style.AmberTheme,  R.color.colorPrimaryAmber,  R.color.colorPrimaryDarkAmber,  R.color.colorMediumAmber,  R.color.colorLightAmber,  R.color.colorBgLightAmber,  R.color.colorAccentAmber),
    Orange(R.style.OrangeTheme,  R.color.colorPrimaryOrange,  R.color.colorPrimaryDarkOrange,  R.color.colorMediumOrange,  R.color.colorLightOrange,  R.color.colorBgLightOrange,  R.color.colorAccentOrange),
    Brown(R.style.BrownTheme,  R.color.colorPrimaryBrown,  R.color.colorPrimaryDarkBrown,  R.color.colorMediumBrown,  R.color.colorLightBrown,  R.color.colorBgLightBrown,  R.color.colorAccentBrown),
    Grey(R.style.GreyTheme,  R.color.colorPrimaryGrey,  R.color.colorPrimaryDarkGrey,  R.color.colorMediumGrey,  R.color.colorLightGrey,  R.color.colorBgLightGrey, R.color.colorAccentGrey);

    private int styleResId;
    private int primaryColor;
    private int primaryDarkColor;
    private int mediumColor;
    private int backgroundColor;
    private int lightColor;
    private int accentColor;
    private int overlayColor;

    /**
     * Colors are resolved only once, when the enum class initializes, through appContext;
     * appContext must already be set by restoreTheme, or the first access fails. overlayColor
     * reuses the light color's RGB at alpha 68 out of 255.
     */
    private ColorTheme(int styleId,int primary,int primaryDark,int medium,int light,int backgroundLight,int accent)
    {
      this.styleResId=styleId;
      this.primaryColor= appContext.getResources().getColor(primary);
      this.primaryDarkColor= appContext.getResources().getColor(primaryDark);
      this.mediumColor= appContext.getResources().getColor(medium);
      this.backgroundColor= appContext.getResources().getColor(backgroundLight);
      this.lightColor= appContext.getResources().getColor(light);
      this.accentColor= appContext.getResources().getColor(accent);
      this.overlayColor= Color.argb(68,Color.red(lightColor),Color.green(lightColor),Color.blue(lightColor));
    }

    int getStyleResId() {
      return styleResId;
    }

    public int getPrimaryColor() {
      return primaryColor;
    }

    public int getPrimaryDarkColor() {
      return primaryDarkColor;
    }

    public int getBackgroundColor() {
      return backgroundColor;
    }

    public int getMediumColor() {
      return mediumColor;
    }

    public int getLightColor() {
      return lightColor;
    }

    public int getAccentColor() {
      return accentColor;
    }

  }

  /**
   * Instantiates the ThemeManager class and restores the theme
   * according to saved preferences.
   * @param activity the activity the theme is applied to
   */
  public static void restoreTheme(Activity activity)
  {
    if(instance==null)
    {
      instance=new ThemeManager();
    }
    // Set before any ColorTheme use below, because the enum constants depend on it.
    appContext=activity.getApplicationContext();
    themedActivity=new WeakReference<>(activity);

    String settingTheme=AppPrefs.getString(ChatData.Screen.Settings.ordinal(),"setting-theme-type",null);

    // A saved theme type wins. Without one, the saved default type is used, and only the Grey
    // fallback is written back as the theme type. valueOf throws IllegalArgumentException for a
    // stored name that matches no constant.
    if(settingTheme==null)
    {
      String settingDefaultTheme = AppPrefs.getString(ChatData.Screen.Settings.ordinal(), "setting-default-theme-type", null);

      ColorTheme currentColorTheme;
      if(!TextUtils.isEmpty(settingDefaultTheme))
      {
        currentColorTheme=ColorTheme.valueOf(settingDefaultTheme);
      }
      else
      {
        currentColorTheme=ColorTheme.Grey;
        AppPrefs.setString(ChatData.Screen.Settings.ordinal(),"setting-theme-type",currentColorTheme.name());
      }

      getInstance().applyTheme(currentColorTheme);

    }
    else
    {
      getInstance().applyTheme(ColorTheme.valueOf(settingTheme));
    }
  }

  /**
   * Stores the theme and applies its style unless night mode applies.
   * @param colorTheme the theme to apply
   */
  private void applyTheme(ColorTheme colorTheme)
  {
    // Writes the static field through the instance.
    this.currentTheme=colorTheme;

    // During night hours with day-night enabled, the style is left as it is, but currentTheme
    // still changes.
    if(!shouldUseNightMode())
    {
      Activity activity=themedActivity.get();
      if(activity!=null)
      {
        activity.setTheme(currentTheme.getStyleResId());
      }
    }
  }

  public static ThemeManager getInstance()
  {
    return instance;
  }

  /**
   * Only light themes are supported
   */
  public static boolean isDarkTheme()
  {
    return false;
  }

  /**
   * Determines if the current hour is in night hours
   */
  private boolean isNightHours()
  {
    Calendar cal=Calendar.getInstance();
    int hourOfDay= cal.get(Calendar.HOUR_OF_DAY);

    // Hours 0 to 6 and 18 to 23 count as night: 6:59 is night, 7:00 is day, and 18:00 is night
    // again.
    if(hourOfDay<=6 || hourOfDay>=18)
    {
      return true;
    }

    return false;
  }

  /**
   * Determines if a night mode theme applies now.
   */
  private boolean shouldUseNightMode()
  {
    return instance.isNightModeEnabled();
  }

  private boolean isNightModeEnabled()
  {
    String settingDayNight=AppPrefs.getString(ChatData.Screen.Settings.ordinal(),"setting-theme-day-night",null);

    // The flag is stored as text; null, or any text other than "true" (ignoring case), means
    // disabled.
    boolean nightModeEnabled=   settingDayNight==null? false: Boolean.parseBoolean(settingDayNight);

    return nightModeEnabled && isNightHours();

  }


  /**
   * Darkens the color towards black for a negative percentage, otherwise lightens it
   * towards white.
   * @param baseColor color to blend
   * @param percentage blend factor
   * @return Blended color
   */
  public int blendColor(int baseColor, float percentage)
  {
    int R=Color.red(baseColor);
    int G=Color.green(baseColor);
    int B=Color.blue(baseColor);

    int rb,gb,bb;

    // Darkening scales each channel toward 0: R=200 with -0.25 gives 200-50=150. Lightening moves
    // it toward 255 by that share of the remaining gap: R=100 with 0.5 gives 100+77.5, cut to 177
    // by the int cast.
    if(percentage<0)
    {
      rb=(int)((float)R+(float)R*percentage);
      gb=(int)((float)G+(float)G*percentage);
      bb=(int)((float)B+(float)B*percentage);
    }
    else
    {
      rb=(int)((float)R+(float)(255-R)*percentage);
      gb=(int)((float)G+(float)(255-G)*percentage);
      bb=(int)((float)B+(float)(255-B)*percentage);
    }

    // Clamping matters only when the factor is outside -1..1; for example, 2.0 on R=100 gives 410,
    // which is stored as 255.
    if(rb>255)
    {
      rb=255;
    }
    if(gb>255)
    {
      gb=255;
    }
    if(bb>255)
    {
      bb=255;
    }

    if(rb<0)
    {
      rb=0;
    }

    if(gb<0)
    {
      gb=0;
    }

    if(bb<0)
    {
      bb=0;
    }

    // Color.rgb returns an opaque color, so the input's alpha is dropped.
    return Color.rgb(rb,gb,bb);
  }

  /**
   * Apply the default theme saved in preferences
   */
  public void applyDefaultTheme()
  {
    ColorTheme theme;
    String settingDefaultTheme = AppPrefs.getString(ChatData.Screen.Settings.ordinal(), "setting-default-theme-type", null);
    // A missing day-night value parses as false.
    String isDayNight=AppPrefs.getString(ChatData.Screen.Settings.ordinal(),"setting-theme-day-night",null);

    if(!TextUtils.isEmpty(settingDefaultTheme))
    {
      theme=ColorTheme.valueOf(settingDefaultTheme);
    }
    else
    {
      theme=ColorTheme.Grey;
      AppPrefs.setString(ChatData.Screen.Settings.ordinal(),"setting-theme-type",theme.name());
    }

    // Goes through saveTheme, so the default is applied, persisted and marked as a change.
    ThemeManager.getInstance().saveTheme(theme, Boolean.parseBoolean(isDayNight));
  }

  public void setBaseColor(int color)
  {
    this.baseColor=color;
  }

  public void saveTheme(ColorTheme theme,boolean dayNightEnabled)
  {
    // A null theme only re-reads currentTheme from the saved type, without calling setTheme, and
    // saves just the day-night flag; both paths set changed.
    if(theme!=null)
    {
      applyTheme(theme);

      AppPrefs.setString(ChatData.Screen.Settings.ordinal(), "setting-theme-type", theme.name());
      AppPrefs.setString(ChatData.Screen.Settings.ordinal(), "setting-theme-day-night", dayNightEnabled + "");
    }
    else
    {
      String settingTheme=AppPrefs.getString(ChatData.Screen.Settings.ordinal(),"setting-theme-type",null);

      if(settingTheme==null)
      {
        currentTheme=ColorTheme.Grey;
      }
      else
      {
        currentTheme=ColorTheme.valueOf(settingTheme);
      }

      AppPrefs.setString(ChatData.Screen.Settings.ordinal(), "setting-theme-day-night", dayNightEnabled + "");
    }
    changed=true;
  }

  /**
   * Sets custom user defined color
   * @param argbColor color text, with or without a leading '#'
   */
  public void setCustomColor(String argbColor)
  {
    try
    {
      int colorVal;
      if(!TextUtils.isEmpty(argbColor))
      {
        String argbStr=argbColor;
        // The '#' is added so that bare hex text parses, e.g. "FF3366CC" becomes "#FF3366CC".
        // Color.parseColor accepts #RRGGBB and #AARRGGBB and throws IllegalArgumentException
        // otherwise, which lands in the catch.
        if(!argbColor.startsWith("#"))
        {
          argbStr="#"+argbColor;
        }
        colorVal=Color.parseColor(argbStr);
        // changed is raised only when the parsed color differs from the current override, so
        // entering the same value again is not a change.
        if(MainActivity.themeOverrideColor!=colorVal)
        {
          MainActivity.themeOverrideColor=colorVal;
          changed=true;
        }
      }
      else
      {
        // Empty input sets the override to -2 without touching changed.
        MainActivity.themeOverrideColor=-2;
      }

    }catch (Exception e)
    {
      ToastHelper.showOnMainThread(LanguageUtils.passThrough("","Invalid color format. Please try as #AARRGGBB format"), -1);
      MainActivity.themeOverrideColor=-2;
    }
  }

  public void setChanged(boolean status)
  {
    this.changed=status;
  }

  public ColorTheme getCurrentTheme() {
    return currentTheme;
  }

  /**
   * Gets primary colors of all themes.
   */
  public int[] getPrimaryColors()
  {
    // One entry per constant, in declaration order, which is the order populateSwatches walks.
    int[] colors=new int[ColorTheme.values().length];
    for(int i=0;i<colors.length;i++)
    {
      colors[i]=ColorTheme.values()[i].getPrimaryColor();
    }
    return colors;
  }

  /**
   * Checks whether the theme has been changed
   */
  public boolean isChanged() {
    return changed;
  }

  public int getOverlayColor() {
    // Needs a current theme; with none applied, currentTheme is null and this throws
    // NullPointerException.
    return currentTheme.overlayColor;
  }
}
