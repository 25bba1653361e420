package com.pelvino.triton.apputils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelvino.triton.ContactsFragment;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.TabsFragment;
import com.mursal.R;

/**
 * Horizontally scrolling strip of tabs that follows the pages of a ViewPager
 */
public class SlidingTabLayout extends HorizontalScrollView
{
    /** framework vars ---------------------------------------------------------------*/

    private String TAG = SlidingTabLayout.class.getSimpleName();

    /** data vars ---------------------------------------------------------------*/

    private int tabTitleResId;
    /**
     * Gap in pixels kept to the left of the selected tab while scrolling, so part of the previous
     * tab stays in view.
     */
    private int scrollOffset;
    private int tabLayoutResId;
    /**
     * -1 until a tab is selected; a long press compares its position against this value.
     */
    private int selectedPosition = -1;

    /**
     * Two entries per tab: index 2*position holds the normal icon and 2*position+1 the selected
     * one, e.g. tab 2 uses 4 and 5. The length must be at least twice the page count.
     */
    private int[] icons;

    private boolean distributeEvenly;

    /** data instances ---------------------------------------------------------------*/

    private ViewPager.OnPageChangeListener pageChangeListener;

    private Handler handler = new Handler();
    private SparseArray<String> tabDescriptions = new SparseArray<>();
    private Runnable refreshRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            tabStrip.removeAllViews();
            populateTabs(true);
        }
    };

    /** main instances ---------------------------------------------------------------*/

    private final SlidingTabStrip tabStrip; //container holding the tab views
    private ViewPager viewPager; //view pager whose pages are shown as tabs

    /** base methods ---------------------------------------------------------------*/

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Disable the Scroll Bar
        setHorizontalScrollBarEnabled(false);
        // Make sure that the Tab Strips fills this View
        setFillViewport(true);

        // 24 dp in pixels; at density 2 this is 48 px.
        this.scrollOffset = (int) (24 * getResources().getDisplayMetrics().density);

        // The strip is the only child, since HorizontalScrollView takes a single child.
        this.tabStrip = new SlidingTabStrip(context); //initialize the tab strip hosting the children tabs
        addView(this.tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /** setters && getters ---------------------------------------------------------------*/

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        this.tabStrip.setCustomTabColorizer(tabColorizer);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setIcons(int[] icons)
    {
        this.icons = icons;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    public void setSelectedIndicatorColors(int... colors) {
        this.tabStrip.setSelectedIndicatorColors(colors);
    }

    /** private helpers ---------------------------------------------------------------*/

    private int getIconResource(int position, boolean selected)
    {
        if(selected)
        {
            return this.icons[(position * 2) + 1]; //retrieve the selected icon
        }

        return this.icons[(position * 2)]; //retrieve the default icon
    }

    private LinearLayout createDefaultTabView(Context context, int tabIndex, String fragmentTitle, String fragmentLabel)
    {
        LinearLayout containerLayout = new LinearLayout(context);
        // Small and normal screens get a fixed 55 dp height and others fill the parent. dpToPx
        // needs ScreenUtils.init to have run first.
        int tabHeight = ScreenUtils.isNormalOrSmall ? ScreenUtils.dpToPx(55) : ViewGroup.LayoutParams.MATCH_PARENT;
        LinearLayout.LayoutParams containerParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, tabHeight);
        containerLayout.setLayoutParams(containerParam);

        containerLayout.setOrientation(LinearLayout.VERTICAL);
        containerLayout.setGravity(Gravity.CENTER);

        ImageView ivIcon = new ImageView(context);
        int dimens = ScreenUtils.dpToPx(28);
        LinearLayout.LayoutParams ivParam = new LinearLayout.LayoutParams(dimens, dimens);
        ivIcon.setLayoutParams(ivParam);
        // The icon is always child 0 and the text child 1, even when the icon is GONE;
        // setItemSelected relies on this order.
        containerLayout.addView(ivIcon);

        if(this.icons != null)
        {
            ivIcon.setVisibility(View.VISIBLE);
            ivIcon.setImageResource(getIconResource(tabIndex, false));
        }
        else
        {
            ivIcon.setVisibility(View.GONE);
        }

        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(params);
        textView.setText(fragmentTitle);

        if(this.icons == null)
        {
            // Without icons, 10 dp margins above and below the text fill the height.
            int textMargin = ScreenUtils.dpToPx(10);
            params.setMargins(0, textMargin, 0, textMargin);
        }
        containerLayout.addView(textView);

        // The counts are read only when the tab is built; showing new counts means rebuilding the
        // tabs.
        int recentCount = AppPrefs.getInt(-1, "RECENT_COUNT", 0);
        int unread =  AppPrefs.getInt(-1, "UNREAD_CHAT_COUNT", 0);

        // Tabs are matched by their title text, ignoring case.
        if(fragmentTitle.equalsIgnoreCase("Recent") && recentCount > 0)
        {
            textView.append(" ("+recentCount+")");
        }
        else if(fragmentTitle.equalsIgnoreCase("Chats") && unread > 0)
        {
            textView.append(" ("+unread+")");
        }

        return containerLayout;
    }

    /**
     * @param position          currently selected position of tab in viewpager
     * @param positionOffset    offset of view when scrolling between tabs
     */
    private void scrollToTab(int position, int positionOffset)
    {
        final int tabStripChildCount = this.tabStrip.getChildCount();

        if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount)
        {
            return;
        }

        View selectedChild = this.tabStrip.getChildAt(position);

        if (selectedChild != null)
        {
            // Example: tab left 300, offset 50 and scrollOffset 48 scroll to 302.
            int targetScrollX = selectedChild.getLeft() + positionOffset;

            // Only the first tab at rest scrolls flush to its left edge; every other position
            // keeps the scrollOffset gap.
            if (position > 0 || positionOffset > 0)
            {
                targetScrollX -= this.scrollOffset;
            }

            scrollTo(targetScrollX, 0); //scroll to the tab using target X
        }
    }
    /**
     * @param useDefaultTabView if no tab layout resource is set, the default tab view is built instead
     */
    private void populateTabs(boolean useDefaultTabView)
    {
        PagerAdapter adapter = this.viewPager.getAdapter();

        for (int i = 0; i < adapter.getCount(); i++)
        {
            TextView tabTitleView = null;

            View customView = null;

            if (this.tabLayoutResId != 0) //if a tab layout was given we inflate it
            {
                customView = LayoutInflater.from(getContext()).inflate(this.tabLayoutResId, this.tabStrip, false);

                tabTitleView = (TextView) customView.findViewById(this.tabTitleResId);
            }

            if (customView == null && useDefaultTabView)
            {
                // String concatenation turns a null page title into the text "null".
                String fragmentTitle = "" + adapter.getPageTitle(i);
                String fragmentLabel = "";
                customView = createDefaultTabView(getContext(), i, fragmentTitle, fragmentLabel);
            }

            if (this.distributeEvenly)
            {
                // Width 0 with weight 1 makes the tabs share the strip width equally; the tab view
                // must already hold LinearLayout.LayoutParams.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) customView.getLayoutParams();
                lp.width = 0;
                lp.weight = 1;
            }

            if(!useDefaultTabView)
            {
                tabTitleView.setText(adapter.getPageTitle(i));
                tabTitleView.setTextColor(MainActivity.getAccentColor());
            }

            // One listener object per tab handles both click and long click.
            customView.setOnClickListener(new TabClickListener(i, "" + adapter.getPageTitle(i)));
            customView.setOnLongClickListener(new TabClickListener(i, "" + adapter.getPageTitle(i)));

            String desc = this.tabDescriptions.get(i, null);

            if (desc != null)
            {
                customView.setContentDescription(desc);
            }

            this.tabStrip.addView(customView);

            // The page that is current while the tabs are built starts out selected and
            // highlighted.
            if (i == this.viewPager.getCurrentItem())
            {
                customView.setSelected(true);
                setItemSelected(i);
            }
        }
    }

    private void setItemSelected(int selectedPosition)
    {
        this.selectedPosition = selectedPosition;

        for (int i = 0; i < this.tabStrip.getChildCount(); i++)
        {
            // Every tab must be a LinearLayout with an ImageView at 0 and a TextView at 1, as
            // createDefaultTabView builds it.
            LinearLayout containerLayout = (LinearLayout) this.tabStrip.getChildAt(i);
            if(this.icons != null)
            {
                ((ImageView) containerLayout.getChildAt(0)).setImageResource(getIconResource(i, (selectedPosition == i)));
            }

            TextView tv = (TextView) containerLayout.getChildAt(1);
            tv.setTextColor((this.selectedPosition == i) ? MainActivity.getInstance().getTextColor() : Color.LTGRAY);
            //noinspection deprecation
            tv.setTextAppearance(getContext(), R.style.FontMedium);
            // Set after setTextAppearance, since a text appearance can replace the typeface.
            tv.setTypeface((selectedPosition == i) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
    }

    /** public helpers ---------------------------------------------------------------*/

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (this.viewPager != null) {
            // Brings the current tab into view once the strip is attached and can scroll.
            scrollToTab(this.viewPager.getCurrentItem(), 0);
        }
    }

    public void setViewPager(ViewPager viewPager)
    {
        // Old tabs are removed first so that switching pagers does not stack tab sets.
        this.tabStrip.removeAllViews();
        this.viewPager = viewPager;

        if (viewPager != null)
        {
            // Replaces any listener already on the pager; callers get the events forwarded through
            // setOnPageChangeListener instead.
            this.viewPager.setOnPageChangeListener(new PageChangeListener());
            populateTabs(true); //lets populate the default tab layout
        }
    }

    /** interfaces ---------------------------------------------------------------*/

    public interface TabColorizer
    {
    }

    /** classes ---------------------------------------------------------------*/

    private class PageChangeListener implements ViewPager.OnPageChangeListener
    {
        private int scrollState;

        @Override
        public void onPageSelected(int position) {
            // While dragging or settling, onPageScrolled already moves the strip, so jump straight
            // to the tab only when idle, e.g. after setCurrentItem without smooth scrolling.
            if (this.scrollState == ViewPager.SCROLL_STATE_IDLE)
            {
                tabStrip.setScrollPosition(position, 0f);
                scrollToTab(position, 0);
            }

            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setSelected(position == i);
            }

            if (pageChangeListener != null)
            {
                pageChangeListener.onPageSelected(position);
            }

            setItemSelected(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
            final int tabStripChildCount = tabStrip.getChildCount();

            if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount))
            {
                return;
            }

            tabStrip.setScrollPosition(position, positionOffset);

            View selectedTitle = tabStrip.getChildAt(position);
            // Follows the swipe partway; an offset of 0.5 on a 200 px tab scrolls 100 px further.
            int extraOffset = (selectedTitle != null) ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
            scrollToTab(position, extraOffset);

            if (pageChangeListener != null)
            {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

        }

        @Override
        public void onPageScrollStateChanged(int state)
        {
            this.scrollState = state;

            if (pageChangeListener != null)
            {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    private class TabClickListener implements View.OnClickListener, View.OnLongClickListener
    {
        private int position;
        private String title;

        public TabClickListener(int position, String title)
        {
            this.position = position;
            this.title = title;
        }

        @Override
        public void onClick(View v) {
            // Page selection is passed to TabsFragment, and the tab is highlighted here right
            // away.
            TabsFragment.getInstance().selectTab(position);
            setItemSelected(position);
        }

        @Override
        public boolean onLongClick(View v)
        {
            // A long press toggles the contacts sort only on the tab already selected; on other
            // tabs it returns false so the event is not consumed.
            if(selectedPosition == position)
            {
                ContactsFragment.toggleSort();
                return true;
            }

            return false;
        }
    }
}
