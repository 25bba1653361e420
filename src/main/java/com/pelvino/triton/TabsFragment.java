/*
 * Hosts a ViewPager with a SlidingTabLayout in one of two configurations, chosen by page when the
 * view is created. The profile gallery gets Media and Files tabs; any other page gets the main
 * tabs. For the main tabs, pager positions map to screens as 0 Conferences, 1 Calls, 2 Contacts
 * and 3 Chats. selectTab and showPage turn screens into positions, and the page change listener
 * turns positions back into MainActivity calls. setPage must be called before onCreateView, and
 * showPage needs the pager that onCreateView creates.
 */
package com.pelvino.triton;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.pelvino.triton.apputils.ProfilePagerAdapter;
import com.pelvino.triton.apputils.SlidingTabLayout;
import com.mursal.R;

public class TabsFragment extends PageFragment {

    private static final String TAG = "bh";

    private static Object sharedLock;

    private ViewPager pager;
    private ProfilePagerAdapter pagerAdapter;
    private SlidingTabLayout tabs;
    /**
     * Icons in pairs, normal then selected, in the same order as tabTitles.
     */
    private int[] tabIcons = new int[]{R.drawable.font_page_conf, R.drawable.font_page_conf_selected,
            R.drawable.font_page_recent, R.drawable.font_page_recent_seleted,
            R.drawable.font_page_contact, R.drawable.font_page_contact_selected,
            R.drawable.font_page_chat, R.drawable.font_page_chat_selected,
            R.drawable.font_page_map, R.drawable.font_page_map_selected};

    private CharSequence tabTitles[] = {"Conference", "Recent", "Contacts", "Chats", "Map"};
    private CharSequence profileTabTitles[] = {"Media", "Files"};

    /**
     * Passed to the adapter as the tab count along with tabTitles, which holds five titles.
     */
    private int Numboftabs = 4;
    private int ProfileNumOfTabs = 2;

    private static TabsFragment instance;

    public static TabsFragment getInstance() {
        return TabsFragment.instance;
    }

    private static void setInstance(TabsFragment fragment) {
        TabsFragment.instance = fragment;
    }

    private void showCurrentPage() {
        showPage(this.page);
    }

    /**
     * On the profile gallery, the index goes straight to the pager. Otherwise 0 maps to
     * Conferences, 1 to Calls and 3 to Chats, and any other index becomes Contacts. For example,
     * selectTab(4) lands on Contacts, pager item 2.
     */
    public void selectTab(int index) {

        // On the profile page the index selects a pager tab directly
        if (page == ChatData.Screen.ProfileGallery) {
            pager.setCurrentItem(index);
        }
        else {
            // Hide start menu
            MainActivity.getInstance().showStartMenu(false);

            // Showing Page
            ChatData.Screen dest;
            switch (index) {
                case 0:
                    dest = ChatData.Screen.Conferences;
                    break;

                case 1:
                    dest = ChatData.Screen.Calls;
                    break;

                case 3:
                    dest = ChatData.Screen.Chats;
                    break;

                default:
                    dest = ChatData.Screen.Contacts;
                    break;
            }

            showPage(dest);
        }
    }

    public void setPage(ChatData.Screen fragmentType) {
        this.page = fragmentType;
    }

    public void showPage(ChatData.Screen page) {

        int newPage = 0;

        // Conferences and ProfileGallery both use item 0; any screen not listed leaves the pager
        // where it is.
        switch (page) {
            case Contacts:
                newPage = 2;
                pager.setCurrentItem(newPage);
                break;
            case Chats:
                newPage = 3;
                pager.setCurrentItem(newPage);
                break;
            case Conferences:
                pager.setCurrentItem(newPage);
                break;
            case Calls:
                newPage = 1;
                pager.setCurrentItem(newPage);
                break;
            case ProfileGallery:
                pager.setCurrentItem(newPage);
                break;
            default:
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // Set before super.onAttach, so getInstance already returns this fragment while
        // PageFragment.onAttach notifies the activity.
        setInstance(this);
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.tabs_fragment, container, false);

        // Assigning ViewPager View and setting the adapter
        if (this.page == ChatData.Screen.ProfileGallery) {
            pagerAdapter = new ProfilePagerAdapter(getFragmentManager(),
                    page, profileTabTitles, ProfileNumOfTabs);
        } else {
            pagerAdapter = new ProfilePagerAdapter(getFragmentManager(),
                    page, tabTitles, Numboftabs);
        }

        pager = (ViewPager) view.findViewById(R.id.pager);
        tabs = (SlidingTabLayout) view.findViewById(R.id.tabs);

        pager.setAdapter(pagerAdapter);
        tabs.setBackgroundColor(MainActivity.getPrimaryColor());
        tabs.setDistributeEvenly(true);

        tabs.setViewPager(pager);

        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

        });

        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

                // Page changes drive navigation only outside the profile page
                if (page != ChatData.Screen.ProfileGallery){
                    // Position 0 opens the start menu instead of switching views, and positions 4
                    // and above do nothing.
                    switch(position) {
                        case 0:
                            MainActivity.getInstance().showStartMenu(true);
                            break;

                        case 1:
                            MainActivity.getInstance().setCurrentView(ChatData.Screen.Calls);
                            break;

                        case 2:
                            MainActivity.getInstance().setCurrentView(ChatData.Screen.Contacts);
                            break;

                        case 3:
                            MainActivity.getInstance().setCurrentView(ChatData.Screen.Chats);
                            break;

                        default:
                            break;
                    }
                }
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        // Runs after the adapter is set, so the pager can move to the page's tab.
        showCurrentPage();

        return view;
    }

    @Override
    public void onPause() {

        // Hide start menu
        MainActivity.getInstance().showStartMenu(false);

        super.onPause();

    }
}
